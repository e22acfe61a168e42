/*
 * Sends raw command frames through the driver's executeCommand and executeCommandStr and checks
 * the replies it reports, the journal's MAC numbers as receipts are added, and the errors for
 * malformed or refused commands.
 */
package test.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;

import org.junit.Test;

import testshtrih.ShtrihFiscalPrinter;

public class CommandsTest extends PrinterTest
{
    @Test
    public void executeCommand() throws Exception {
        run("caseExecuteCommand");
        // Five bytes go out: code 0x10 and operator 1's four-byte password, low byte first.
        // Fourteen come back, the short-status fields that the printer process puts after its code
        // and error byte, starting with operator 1 and two zero bytes.
        assertTrue(output, output.contains("Tx data length: 5\n10 01 00 00 00\nRx data length: 14\n01 00 00 0"));
    }

    @Test
    public void executeCommandStrGivesTheDaysMode() throws Exception {
        run("caseExecuteCommandStr");
        // The third field is the printer's mode byte: 2 while the day is open and 4 once a Z
        // report has closed it, so the expected text follows the day's state rather than being
        // fixed.
        String mode = app.fPrinter.getDayOpened() ? "2" : "4";
        assertTrue(output, output.contains("Out params: 30;0;" + mode + ";0;0;0;0;0;0;0;0;\n"));
    }

    /**
     * Returns the rest of the output from the label on, number and newline included; if the label
     * is missing, indexOf gives -1 and substring throws.
     */
    static String macNumber(String job) throws Exception {
        run(job);
        return output.substring(output.indexOf("MAC number: "));
    }

    @Test
    public void macNumberGrowsWithEachFiscalDocument() throws Exception {
        String mac = macNumber("caseEJReadLastMACNumber");
        assertEquals(mac, macNumber("caseEJReadLastMACNumberStr"));
        run("caseTicket2");
        // Offset 12 skips the text "MAC number: ". The ticket journals one more document, and a
        // document's MAC number is its place in the journal, so "MAC number: 7\n" must become 8
        // after it.
        int next = Integer.parseInt(mac.substring(12).trim()) + 1;
        assertEquals("MAC number: " + next + "\n", macNumber("caseEJReadLastMACNumber"));
        assertEquals("MAC number: " + next + "\n", macNumber("caseEJReadLastMACNumberStr"));
    }

    @Test
    public void strCommandB5() throws Exception {
        run("caseStrCommandB5");
        // (?s) lets .* cross line ends. The first and last two fields must be 0 and the two
        // between them any digits.
        assertTrue(output, output.matches("(?s).*Out params: 0;\\d+;\\d+;0;0;\n"));
    }

    @Test
    public void fieldsUnknownCodesAndDeviceErrors() throws Exception {
        ShtrihFiscalPrinter printer = app.fPrinter;
        assertError(JPOS_E_ILLEGAL, 0, () -> printer.executeCommandStr("30;", 0x11, 1000));
        assertError(JPOS_E_ILLEGAL, 0, () -> printer.executeCommandStr("30;1;", 0x10, 1000));
        // 4294967296 is 2^32, one more than the four-byte password field can hold.
        assertError(JPOS_E_ILLEGAL, 0, () -> printer.executeCommandStr("4294967296;", 0x10, 1000));
        // JPOS_E_ILLEGAL with extended code 0 marks input the driver refuses itself; the
        // JPOS_E_FAILURE cases below carry the printer's own error byte instead.
        assertError(JPOS_E_ILLEGAL, 0, () -> printer.executeCommandStr("30;256;", 0xAD, 1000));
        List<ErrorEvent> events = new ArrayList<>();
        ErrorListener listener = events::add;
        printer.addErrorListener(listener);
        // 0x7F is no command the printer answers (0x37). Password 99 matches no operator row
        // (0x4F), and MAC 999 lies past the end of the journal (0x33).
        assertError(JPOS_E_FAILURE, 0x37, () -> printer.executeCommand(new byte[] {0x7F, 30, 0, 0, 0}, 1000));
        assertError(JPOS_E_FAILURE, 0x4F, () -> printer.executeCommandStr("99;", 0x10, 1000));
        assertError(JPOS_E_FAILURE, 0x33, () -> printer.executeCommandStr("30;999;", 0xB5, 1000));
        printer.removeErrorListener(listener);
        // Only the three calls made while the listener was attached are counted, one event for
        // each, in call order.
        assertEquals(3, events.size());
        assertEquals(0x37, events.get(0).getErrorCodeExtended());
    }
}
