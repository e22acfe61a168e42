package testshtrih;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads the fields of a device reply: numbers low byte first, text in the given charset.
 */
public class CommandInputStream
{
    private final String charsetName;
    private byte[] data = new byte[0];
    private int position = 0;

    public CommandInputStream(String charsetName)
    {
        this.charsetName = charsetName;
    }

    public void setData(byte[] data)
    {
        this.data = data;
        position = 0;
    }

    public int available()
    {
        return data.length - position;
    }

    public byte[] readBytes(int count)
    {
        if (count > available())
            throw new IndexOutOfBoundsException("Reply has " + available() + " bytes, " + count + " wanted");
        position += count;
        return Arrays.copyOfRange(data, position - count, position);
    }

    public long readLong(int size)
    {
        byte[] bytes = readBytes(size);
        long value = 0;
        for (int i = size - 1; i >= 0; i--)
            value = (value << 8) | (bytes[i] & 0xFF);
        return value;
    }

    public int readInt()
    {
        return (int) readLong(4);
    }

    public int readByte()
    {
        return (int) readLong(1);
    }

    /** The rest of the data as text, without the zero bytes that pad it. */
    public String readString()
    {
        return new String(readBytes(available()), Charset.forName(charsetName)).replace("\0", "");
    }
}
