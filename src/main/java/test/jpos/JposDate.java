package test.jpos;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * JavaPOS date text, ddMMyyyyHHmm.
 */
public class JposDate
{
    static SimpleDateFormat format()
    {
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyyHHmm");
        format.setLenient(false);
        return format;
    }

    public static Calendar valueOf(String text) throws ParseException
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format().parse(text));
        return calendar;
    }

    public static String toString(Calendar calendar)
    {
        return format().format(calendar.getTime());
    }
}
