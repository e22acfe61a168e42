/*
 * Prints Z, fiscal-memory and journal reports through the driver and TestShtrih's cases, then
 * checks their contents on paper. It also checks the day-end warning as the printer's clock is
 * moved, and the date the device keeps. The tests share one printer, so several of them read the
 * Z-report count or the date first and compare relative to it.
 */
package test.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

import testshtrih.ShtrihFiscalPrinter;

public class ReportsTest extends PrinterTest
{
    /**
     * getDate writes the printer's date and time into slot 0 of the array.
     */
    static String date() throws Exception {
        String[] date = {null};
        app.fPrinter.getDate(date);
        return date[0];
    }

    /** Sets the device's clock that many minutes past the date given. */
    static void setDate(String date, int minutes) throws Exception {
        Calendar calendar = JposDate.valueOf(date);
        calendar.add(Calendar.MINUTE, minutes);
        app.fPrinter.setDate(JposDate.toString(calendar));
    }

    @Test
    public void setVatPrintsTheZReport() throws Exception {
        String[] data = {null};
        app.fPrinter.getData(FPTR_GD_Z_REPORT, null, data);
        int zReports = Integer.parseInt(data[0]);
        run("caseTicket2");
        String printed = run("caseSetVat");
        assertPrinted(printed, "Z REPORT", "SALES 299.70", "CASH 299.70");
        // The Z report closes the day, so its day number is one past the count read before it.
        assertTrue(printed, printed.contains("DAY " + (zReports + 1) + "  "));
        app.fPrinter.getData(FPTR_GD_Z_REPORT, null, data);
        assertEquals(zReports + 1, Integer.parseInt(data[0]));
        assertFalse(app.fPrinter.getDayOpened());
    }

    @Test
    public void printFMReport() throws Exception {
        String printed = run("casePrintFMReport");
        assertEquals(1, count(printed, "Z REPORT\n"));
        assertEquals(2, count(printed, "FISCAL MEMORY REPORT FULL\n"));
        assertEquals(2, count(printed, "FISCAL MEMORY REPORT SHORT\n"));
        assertEquals(2, count(printed, "DAYS 1 - 2\n"));
        // No document falls between these dates, so both reports over them total zero sales.
        assertEquals(2, count(printed, "DATES 2008-01-01 - 2010-12-30\nTOTAL SALES 0.00\n"));
    }

    @Test
    public void printEJReport() throws Exception {
        String printed = run("casePrintEJReport");
        assertEquals(2, count(printed, "JOURNAL REPORT FULL\n"));
        assertEquals(2, count(printed, "JOURNAL REPORT SHORT\n"));
    }

    @Test
    public void fiscalPeriodicReport() throws Exception {
        assertEquals(3, count(run("caseFiscalPeriodicReport"), "TOTAL RETURNS "));
        assertFalse(output, output.contains("Error"));
    }

    @Test
    public void dayRecordsReachTheReports() throws Exception {
        ShtrihFiscalPrinter printer = app.fPrinter;
        run("caseTicket2");
        String today = date();
        int mark = paper.length();
        printer.printZReport();
        // The Z report's second line reads "DAY n  date", so its second word is the day number
        // used for the reports below.
        String day = paperSince(mark).split("\n")[1].split(" ")[1];
        // A report type of 1 asks for full reports, which print one line per record. Report device
        // 1 uses the fiscal memory and 0 uses the journal.
        printer.setReportType(1);
        printer.setReportDevice(1);
        printer.printReport(FPTR_RT_ORDINAL, day, day);
        printer.printReport(FPTR_RT_DATE, today, today);
        printer.setReportDevice(0);
        printer.printReport(FPTR_RT_ORDINAL, day, day);
        String printed = paperSince(mark);
        // There are three such lines: the Z report's own, plus one record line from each of the
        // two fiscal-memory reports. The journal report lists its documents as "#mac KIND"
        // instead.
        assertEquals(printed, 3, count(printed, "\nDAY " + day + "  "));
        // Only the fiscal-memory report by day numbers prints its range heading directly followed
        // by the day record.
        assertEquals(printed, 1, count(printed, "DAYS " + day + " - " + day + "\nDAY " + day));
        assertEquals(printed, 2, count(printed, "TOTAL SALES 299.70\n"));
        assertTrue(printed, printed.contains(" SALE  "));
        // A range whose first day is past its last is refused, and so is a day that is not a
        // number.
        for (String[] range : new String[][] {{"2", "1"}, {"x", "1"}})
            assertError(JPOS_E_ILLEGAL, 0, () -> printer.printReport(FPTR_RT_ORDINAL, range[0], range[1]));
        // The dates are ddMMyyyyHHmm strings: the first pair runs backwards, and the second has
        // day 32.
        for (String[] range : new String[][] {{"020120100000", "010120100000"}, {"320120100000", "0"}})
            assertError(JPOS_E_ILLEGAL, 0, () -> printer.printReport(FPTR_RT_DATE, range[0], range[1]));
    }

    @Test
    public void dayEndAfterTwentyFourHours() throws Exception {
        app.fPrinter.printZReport();
        run("caseReadDayEnd");
        // Right after a Z report the day is closed, so no day end is due.
        assertTrue(output, output.contains("Day end not required! You can begin work."));
        run("caseTicket2");
        String opened = date();
        // The clock is set from the date read after the ticket opened the day, which is at minute
        // precision. 23 hours later is still inside the 24 hours, and one minute past 24 hours is
        // surely beyond them.
        setDate(opened, 23 * 60);
        run("caseReadDayEnd");
        assertTrue(output, output.contains("Day end not required!"));
        setDate(opened, 24 * 60 + 1);
        run("caseReadDayEnd");
        assertTrue(output, output.contains("Day end required! Print Z report."));
        // This closes the day again so that later tests do not find it past its 24 hours. The
        // clock stays moved forward.
        app.fPrinter.printZReport();
    }

    @Test
    public void setDateMovesTheClockBackOneDay() throws Exception {
        run("caseSetDate");
        // The split gives three parts: the text before the first date, the date before the change,
        // and the date after it.
        String[] dates = output.split("Printer date is: ");
        Calendar day = JposDate.valueOf(dates[1].trim());
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(JposDate.toString(day), dates[2].trim());
        // Only the first eight characters, the day, month and year, are compared, because the
        // minutes may have moved on since.
        assertEquals(dates[2].substring(0, 8), date().substring(0, 8));
    }
}
