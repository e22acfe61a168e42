package testshtrih;

/**
 * Prints bytes as hex.
 */
public class Hex
{
    public static void printHex(byte[] data)
    {
        StringBuilder text = new StringBuilder();
        for (byte b : data)
            text.append(String.format("%02X ", b & 0xFF));
        System.out.println(text.toString().trim());
    }
}
