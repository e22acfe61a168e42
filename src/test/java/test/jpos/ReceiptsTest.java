/*
 * Runs TestShtrih's receipt cases against the printer that PrinterTest shares across the whole
 * class, then checks the lines on paper, the totals, payments and change, and the counters read
 * back through getData. Every test here uses the same printer and its open day. Receipt numbers
 * and counters therefore carry over from test to test, so they are read at run time rather than
 * fixed.
 */
package test.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testshtrih.ShtrihFiscalPrinter;

public class ReceiptsTest extends PrinterTest
{
    /**
     * getData writes its answer into slot 0 of the one-element array, which this helper then
     * returns as text.
     */
    static String data(int item) throws Exception {
        String[] data = {null};
        app.fPrinter.getData(item, null, data);
        return data[0];
    }

    @Test
    public void fiscalTicket2() throws Exception {
        // The item line is traced through the printer's rounding: 12345 thousandths times 123
        // cents is 1518435, plus 500 is 1518935, and integer division by 1000 gives 1518, printed
        // as 15.18.
        assertPrinted(run("caseFiscalTicket2"), "AdditionalHeader",
                "PreLine\nprintRecItem\n  12.345 x 1.23 = 15.18\nPostLine\nprintRecItem",
                "PERCENTAGE_DISCOUNT  -0.88", "SUBTOTAL 23.96", "CREDIT 0.01", "CHANGE 76.08", "AdditionalTrailer");
    }

    @Test
    public void fiscalTicketSell() throws Exception {
        String printed = run("caseFiscalTicketSell");
        // The change is what was paid minus the total: 80400.00 plus 400.00 is 80800.00, less
        // 6000.00 gives 74800.00. It stays within the cash paid, because change can only come out
        // of cash.
        assertPrinted(printed, "pre subtotal : 2\nSUBTOTAL 6000.00\npost subtotal: 2",
                "post payment : 3\npost payment : 3\neuro 256,20\npost payment : 4",
                "CASH 80400.00\nCREDIT 400.00\nCHANGE 74800.00", "post closing : 1");
        // The number is read after the receipt has closed, so it is that receipt's own number. The
        // trailing space stops, for example, #1 from matching inside #12.
        assertTrue(printed, printed.contains("SALE #" + data(FPTR_GD_RECEIPT_NUMBER) + " "));
        assertTrue(output, output.contains("FISCAL_REC     " + data(FPTR_GD_FISCAL_REC)));
    }

    @Test
    public void fiscalTicketMix() throws Exception {
        // Inside a sale receipt, a return line prints as REFUND and takes its amount off the
        // total.
        assertPrinted(run("caseFiscalTicketMix"), "REFUND Book1", "TOTAL 2000.00", "CHANGE 200.00");
    }

    @Test
    public void fiscalTicketRefund() throws Exception {
        assertPrinted(run("caseFiscalTicketRefund"), "VOID Book2", "TOTAL 4000.00", "CHANGE 200.00");
    }

    @Test
    public void fiscalTicketPayments() throws Exception {
        assertPrinted(run("caseFiscalTicketPayments"), "CARD 0.10", "CHANGE 78000.10");
    }

    @Test
    public void ticket2() throws Exception {
        String printed = run("caseTicket2");
        // A 10% discount on 333.00 is 33.30, leaving 299.70, and paying exactly that leaves no
        // change, so no CHANGE line is printed.
        assertPrinted(printed, "DISCOUNT Bonrabatt 10%  -33.30", "TOTAL 299.70\nCASH 299.70");
        assertTrue(printed, !printed.contains("CHANGE"));
    }

    @Test
    public void ticketVoidItem() throws Exception {
        // The voided item takes 21.60 off, so the subtotal drops from 58.20 to 36.60 and the total
        // stays there.
        assertPrinted(run("caseTicketVoidItem"), "SUBTOTAL 58.20", "SUBTOTAL 36.60", "TOTAL 36.60");
    }

    @Test
    public void recMessage() throws Exception {
        // The first receipt is cancelled after its payment line. The second receipt pays 4000.00
        // against a total of 2000.00, which leaves 2000.00 in change.
        assertPrinted(run("caseRecMessage"), "post payment 20\nRECEIPT CANCELLED",
                "post payment 0\nTOTAL 2000.00\nCASH 4000.00\nCHANGE 2000.00");
    }

    @Test
    public void emptyFiscalReceipt() throws Exception {
        assertPrinted(run("caseEmptyFiscalReceipt"), "Item 1", "TOTAL 0.00");
    }

    @Test
    public void cashReceipts() throws Exception {
        assertTrue(run("caseCashInReceipt").contains("AMOUNT 1.00"));
        // The program's own output must name the number of the cash-in receipt just printed.
        assertTrue(output.contains("ticket Nr. " + data(FPTR_GD_RECEIPT_NUMBER)));
        assertTrue(run("caseCashOutReceipt").contains("CASH OUT #" + data(FPTR_GD_RECEIPT_NUMBER) + " "));
        String printed = run("caseCashInOut");
        // (?s) lets .* span lines, so the order is checked: first a cash-in of 70000.00, then a
        // cash-out of the same amount.
        assertTrue(printed, printed.matches("(?s).*CASH IN #.*AMOUNT 70000.00.*CASH OUT #.*AMOUNT 70000.00.*"));
    }

    @Test
    public void cancelReceipts() throws Exception {
        for (String job : new String[] {"caseCancelReceipt", "caseCancelReceipt2", "caseCancelReceipt3"}) {
            String printed = run(job);
            // count splits with limit -1, so a match at the very end still counts. Each job must
            // cancel exactly one receipt and then complete one that pays 1000.00 for 23.96, giving
            // 976.04 in change.
            assertEquals(printed, 1, count(printed, "RECEIPT CANCELLED"));
            assertPrinted(printed, "TOTAL 23.96\nCASH 1000.00\nCHANGE 976.04");
        }
    }

    @Test
    public void checkTotalPaymentTypesAndStates() throws Exception {
        ShtrihFiscalPrinter printer = app.fPrinter;
        int fiscalReceipts = Integer.parseInt(data(FPTR_GD_FISCAL_REC));
        int mark = paper.length();
        printer.setFiscalReceiptType(FPTR_RT_SALES);
        printer.beginFiscalReceipt(true);
        printer.printRecItem("Item", 100, 0, 0, 0, "");
        // The item costs 1.00, so with checkTotal on, a subtotal or total of 0.99 is refused as a
        // bad amount before anything is paid.
        assertError(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT, () -> printer.printRecSubtotal(99));
        assertError(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT, () -> printer.printRecTotal(99, 99, "0"));
        for (String description : new String[] {"40", "-1", "cash"})
            assertError(JPOS_E_ILLEGAL, 0, () -> printer.printRecTotal(100, 100, description));
        printer.printRecTotal(100, 60, "19");
        // 0.60 of the 1.00 has been paid, so the receipt waits in the total state. The remaining
        // 0.40 below moves it to ending.
        assertEquals(FPTR_PS_FISCAL_RECEIPT_TOTAL, printer.getPrinterState());
        printer.printRecTotal(100, 40, "9");
        assertEquals(FPTR_PS_FISCAL_RECEIPT_ENDING, printer.getPrinterState());
        printer.endFiscalReceipt(true);
        assertEquals(FPTR_PS_MONITOR, printer.getPrinterState());
        // CASH comes before CREDIT on paper although it was paid second, because the printer lists
        // payments in the order of its payment-name table.
        assertPrinted(paperSince(mark), "TOTAL 1.00\nCASH 0.40\nCREDIT 0.60");
        assertEquals(String.valueOf(fiscalReceipts + 1), data(FPTR_GD_FISCAL_REC));
    }
}
