/*
 * Runs main in a JVM of its own without starting any printer process and expects it to report the
 * error and its cause, then exit normally.
 */
package test.jpos;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoDeviceTest
{
    @Test
    public void mainWithoutDeviceReportsTheOriginalError() throws Exception {
        String out = PrinterTest.runMain();
        assertTrue(out, out.contains("Error occured: "));
        assertTrue(out, out.contains("Original error: "));
        assertTrue(out, out.endsWith("Application exit\n"));
    }
}
