/*
 * Checks that main, run in its own JVM against the shared printer, goes through its cases and
 * prints its hundred lines, and checks how the non-fiscal ticket breaks its text into lines.
 */
package test.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends PrinterTest
{
    @Test
    public void mainPrintsOneHundredLines() throws Exception {
        int mark = paper.length();
        String out = runMain();
        // paperSince waits until the printer's output stops growing, so the hundred lines from the
        // other JVM are all in.
        String printed = paperSince(mark);
        for (String line : new String[] {"Application start", "Driver version: ",
                "StatusUpdateEvent: 2001", "StatusUpdateEvent: 1001", "state : 1", "casePrintTime",
                "Print time, ms: ", "... close done", "Application exit"})
            assertTrue(line, out.contains(line));
        assertTrue(printed, printed.contains("\nLine 1\nLine 2\n"));
        assertTrue(printed, printed.contains("\nLine 99\nLine 100\n"));
    }

    @Test
    public void nonFiscalTicketEndsLinesAtEachBreak() throws Exception {
        String printed = run("caseNonFiscalTicket");
        // Escaped breaks reach the paper as literal text, while each real break ends a printed
        // line.
        assertTrue(printed, printed.contains("Empty line\n\n\\r\n\n\\n\n\n\\r\\n\n\n"
                + "line1\\r\\nline2\nline1\nline2\nNON line1\n"));
        // The ticket leaves the printer back in the monitor state.
        assertEquals(FPTR_PS_MONITOR, app.fPrinter.getPrinterState());
    }
}
