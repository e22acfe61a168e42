/*
 * Drives a Shtrih fiscal printer through the JavaPOS FiscalPrinter interface as a console test
 * harness. main wraps System.out in a code-page stream and then constructs TestShtrih, whose
 * constructor opens and enables the device, runs one scenario (casePrintTime) and closes the
 * device again. Every scenario works on the one shared fPrinter field, so initPrinter must run
 * before any case method and closePrinter after the last. The instance registers itself as status
 * and error listener, so events raised while a scenario runs are logged between its own messages.
 * Most case methods wrap a sequence of receipt, report, table or raw-command calls and print a
 * failing JposException rather than letting it escape.
 */
package test.jpos;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;

import jpos.JposException;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import testshtrih.CommandInputStream;
import testshtrih.Hex;
import testshtrih.ShtrihFiscalPrinter;

/**
 * Implements SmFptrConst so that constants such as FPTR_S_RECEIPT, FPTR_RT_SALES and JPOS_PR_NONE
 * are used unqualified. The two listener interfaces let this same object receive the printer's
 * events in statusUpdateOccurred and errorOccurred.
 */
public class TestShtrih implements StatusUpdateListener, ErrorListener, SmFptrConst
{

    /**
     * Stays null until initPrinter assigns it. Every case method dereferences it without a check,
     * so calling one before initPrinter ends in a NullPointerException.
     */
    ShtrihFiscalPrinter fPrinter = null;

    /**
     * Any exception from initPrinter skips both the scenario and closePrinter and goes on to main.
     * casePrintTime catches its own JposException, so closePrinter still runs after a print
     * failure. To run a different scenario, change the call between initPrinter and closePrinter.
     */
    public TestShtrih() throws Exception
    {
        initPrinter();
        casePrintTime();
        closePrinter();
    }

    /**
     * Prints the standard error code, the extended code and the message on one line, separated by
     * slashes. Most case methods call it from their catch blocks instead of rethrowing.
     */
    public void printJposException(JposException je) {
        System.out.println("Error occured: errCode=" + je.getErrorCode()
                + "/extCode=" + je.getErrorCodeExtended()
                + "/msg=" + je.getMessage());
    }

    /**
     * Follows the JavaPOS life cycle in order: open, then claim, then enable. The listeners are
     * added before claim and enable, so events raised while the device comes up also reach the
     * log.
     */
    private void initPrinter() throws Exception {
        log("... init begin");

        fPrinter = new ShtrihFiscalPrinter();
        // The logical device name passed here must match the entry the JavaPOS configuration holds
        // for this printer. caseCancelReceipt2 opens the device again under the same name.
        fPrinter.open("SHTRIH-M-FR-K");
        log("Driver version: " + fPrinter.getDeviceServiceVersion());
        fPrinter.addStatusUpdateListener(this);
        fPrinter.addErrorListener(this);
        // Under JavaPOS the argument is the claim timeout in milliseconds. If the device cannot be
        // claimed in 2000 ms the call throws, and initPrinter stops here.
        fPrinter.claim(2000);
        // Power notification is requested only when the printer reports a power-reporting
        // capability. JavaPOS allows PowerNotify to be set only while the device is disabled, so
        // this step must come before setDeviceEnabled.
        if (fPrinter.getCapPowerReporting() != JPOS_PR_NONE)
            fPrinter.setPowerNotify(JPOS_PN_ENABLED);
        fPrinter.setDeviceEnabled(true);
        // Turns on the JavaPOS total check for every later receipt. The three cancel-receipt cases
        // switch it off, and nothing in this class switches it back on.
        fPrinter.setCheckTotal(true);
        // Each pause puts 2000 ms between steps. Any exception from sleep is swallowed and the
        // next step still runs.
        try {Thread.sleep(2000);} catch(Exception ex) {}
        fPrinter.setFlagWhenIdle(true);
        try {Thread.sleep(2000);} catch(Exception ex) {}

        // Logs the printer state once initialisation is done, the same state value the sale
        // scenario later prints inside a receipt.
        log("state : " + fPrinter.getPrinterState());

        log("... init done");
    }

    /**
     * Reverses initPrinter: the device is disabled before it is released, and close comes last.
     * The error listener is removed first, so errors raised during teardown do not pass through
     * errorOccurred.
     */
    private void closePrinter() throws Exception {
        log("... close begin");
        fPrinter.removeErrorListener(this);
        fPrinter.setDeviceEnabled(false);
        fPrinter.release();
        fPrinter.removeStatusUpdateListener(this);
        fPrinter.close();
        log("... close done");
    }

    /**
     * Logs only the raw status code; no branch here reacts to any particular value.
     */
    public void statusUpdateOccurred(StatusUpdateEvent event) {
        log("StatusUpdateEvent: " + event.getStatus());
    }

    /**
     * Logs the error code and extended code of each asynchronous error. The event is not changed,
     * so the driver's default error response applies.
     */
    public void errorOccurred(ErrorEvent event) {
        log("ErrorEvent: " + event.getErrorCode() + "/" + event.getErrorCodeExtended());
    }

    /**
     * Dumps the printer's capabilities and related properties to the log in groups separated by
     * dashed lines. It changes no printer state, apart from whatever the getters themselves do.
     */
    private void listPrinterCaps() throws Exception {
        log("------------------------------------");
        log("CapRecPresent             : " + fPrinter.getCapRecPresent());
        log("CapRecEmptySensor         : " + fPrinter.getCapRecEmptySensor());
        log("CapRecNearEndSensor       : " + fPrinter.getCapRecNearEndSensor());
        log("CapJrnPresent             : " + fPrinter.getCapJrnPresent());
        log("CapJrnEmptySensor         : " + fPrinter.getCapJrnEmptySensor());
        log("CapJrnNearEndSensor       : " + fPrinter.getCapJrnNearEndSensor());
        log("CapSlpPresent             : " + fPrinter.getCapSlpPresent());
        log("CapSlpEmptySensor         : " + fPrinter.getCapSlpEmptySensor());
        log("CapSlpNearEndSensor       : " + fPrinter.getCapSlpNearEndSensor());
        log("CapPowerReporting         : " + fPrinter.getCapPowerReporting());
        log("CapCoverSensor            : " + fPrinter.getCapCoverSensor());
        log("CapSlpFullSlip            : " + fPrinter.getCapSlpFullSlip());
        log("------------------------------------");
        log("AmountDecPlaces           : " + fPrinter.getAmountDecimalPlace());
        log("QuantityDecPlaces         : " + fPrinter.getQuantityDecimalPlaces());
        log("CapSetPOSID               : " + fPrinter.getCapSetPOSID());
        log("CapSetHeader              : " + fPrinter.getCapSetHeader());
        log("CapSetTrailer             : " + fPrinter.getCapSetTrailer());
        log("CapAdditionalHeader       : " + fPrinter.getCapAdditionalHeader());
        log("CapAdditionalTrailer      : " + fPrinter.getCapAdditionalTrailer());
        log("CapAdditionalLines        : " + fPrinter.getCapAdditionalLines());
        log("------------------------------------");
        log("CapHasVatTable            : " + fPrinter.getCapHasVatTable());
        // The VAT section is read only when the printer says it has a VAT table, which keeps the
        // getters below from running on printers without one.
        if(fPrinter.getCapHasVatTable())
        {
            log("CapSetVatTable            : " + fPrinter.getCapSetVatTable());
            log("NumVatRates               : " + fPrinter.getNumVatRates());
            // One-element array used as an output parameter: getVatEntry writes the rate into
            // array[0]. The same array is reused for every index.
            int[] array = {0};
            int vatRate = 0;
            // Probes ten entries, indexes 0 to 9, whatever NumVatRates says. vatRate is reset to
            // -1 on each pass, so when getVatEntry throws for an index, that index is logged as -1
            // instead of repeating the previous rate.
            for(int i=0; i<10; i++)
            {
                vatRate = -1;
                try {
                    fPrinter.getVatEntry(i, 0, array);
                    vatRate = array[0];
                } catch(Exception ex){}
                log("VatRate[" + i + "]                : " + vatRate);
            }
        }
        log("------------------------------------");
        log("CapAmountAdjustment       : " + fPrinter.getCapAmountAdjustment());
        log("CapPercentAdjustment      : " + fPrinter.getCapPercentAdjustment());
        log("CapSubAmountAdjustment    : " + fPrinter.getCapSubAmountAdjustment());
        log("CapSubPercentAdjustment   : " + fPrinter.getCapSubPercentAdjustment());
        log("CapPositiveAdjustment     : " + fPrinter.getCapPositiveAdjustment());
        log("CapOrderAdjustmentFirst   : " + fPrinter.getCapOrderAdjustmentFirst());
        log("------------------------------------");
        log("CapAmountNotPaid          : " + fPrinter.getCapAmountNotPaid());
        log("CapCheckTotal             : " + fPrinter.getCapCheckTotal());
        log("CapEmptyReceiptIsVoidable : " + fPrinter.getCapEmptyReceiptIsVoidable());
        log("CapFiscalReceiptStation   : " + fPrinter.getCapFiscalReceiptStation());
        log("CapFiscalReceiptType      : " + fPrinter.getCapFiscalReceiptType());
        log("CapOnlyVoidLastItem       : " + fPrinter.getCapOnlyVoidLastItem());
        log("CapPackageAdjustment      : " + fPrinter.getCapPackageAdjustment());
        log("CapPostPreLine            : " + fPrinter.getCapPostPreLine());
        log("CapReceiptNotPaid         : " + fPrinter.getCapReceiptNotPaid());
        log("CapSubtotal               : " + fPrinter.getCapSubtotal());
        log("------------------------------------");
        log("CapChangeDue              : " + fPrinter.getCapChangeDue());
        log("CapDoubleWidth            : " + fPrinter.getCapDoubleWidth());
        log("CapDuplicateReceipt       : " + fPrinter.getCapDuplicateReceipt());
        log("CapFixedOutput            : " + fPrinter.getCapFixedOutput());
        log("CapIndependentHeader      : " + fPrinter.getCapIndependentHeader());
        log("CapItemList               : " + fPrinter.getCapItemList());
        log("CapMultiContractor        : " + fPrinter.getCapMultiContractor());
        log("CapNonFiscalMode          : " + fPrinter.getCapNonFiscalMode());
        log("CapPowerLossReport        : " + fPrinter.getCapPowerLossReport());
        log("CapPredefinedPaymentLines : " + fPrinter.getCapPredefinedPaymentLines());
        // The predefined payment lines are fetched only when the matching capability is true.
        if(fPrinter.getCapPredefinedPaymentLines())
        {
            fPrinter.getPredefinedPaymentLines();
            log("PredefinedPaymentLines    : " + fPrinter.getPredefinedPaymentLines());
        }
        log("CapRemainingFiscalMemory  : " + fPrinter.getCapRemainingFiscalMemory());
        log("CapReservedWord           : " + fPrinter.getCapReservedWord());
        log("CapSetCurrency            : " + fPrinter.getCapSetCurrency());
        log("ActualCurrency            : " + fPrinter.getActualCurrency());
        log("CapSetStoreFiscalID       : " + fPrinter.getCapSetStoreFiscalID());
        log("CapSlpFiscalDocument      : " + fPrinter.getCapSlpFiscalDocument());
        log("CapSlpValidation          : " + fPrinter.getCapSlpValidation());
        log("CapTotalizerType          : " + fPrinter.getCapTotalizerType());
        log("CapTrainingMode           : " + fPrinter.getCapTrainingMode());
        log("CapValidateJournal        : " + fPrinter.getCapValidateJournal());
        log("CapXReport                : " + fPrinter.getCapXReport());
        log("------------------------------------");
    }

    /**
     * Fills each header and trailer line the printer offers, the additional header and trailer,
     * and the POS ID. Each step is guarded by its capability flag. The first JposException skips
     * every step after it.
     */
    private void caseHeaderFooter() throws JposException {
        log("caseHeaderFooter");
        try {
            if(fPrinter.getCapSetHeader())
            {
                for(int i=1; i<=fPrinter.getNumHeaderLines(); i++)
                    fPrinter.setHeaderLine(i, "Header line " + i, false);
            }
            if(fPrinter.getCapSetTrailer())
            {
                for(int i=1; i<=fPrinter.getNumTrailerLines(); i++)
                    fPrinter.setTrailerLine(i, "Trailer line " + i, false);
            }
            if(fPrinter.getCapAdditionalHeader())
            {
                // The three additional header lines are given as one string, split at each '\n'.
                String additionalHeader = "Additional header line 1\nAdditional header line 2\nAdditional header line 3";
                fPrinter.setAdditionalHeader(additionalHeader);
            }
            if(fPrinter.getCapAdditionalTrailer())
            {
                String additionalTrailer = "Additional trailer line 1\nAdditional trailer line 2\nAdditional trailer line 3";
                fPrinter.setAdditionalTrailer(additionalTrailer);
            }
            if(fPrinter.getCapSetPOSID())
            {
                fPrinter.setPOSID("503", "Иванова И.И.");
            }
        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Prints a Z report first and then loads four VAT values. If the Z report throws, the VAT
     * steps are skipped, because both share one try block.
     */
    private void caseSetVat() throws JposException {
        log("caseSetVat");
        try {
            fPrinter.printZReport();
            if(fPrinter.getCapSetVatTable())
            {
                // The values are passed as strings. Under JavaPOS, setVatValue only stages a
                // value, and setVatTable below sends all four to the printer together.
                fPrinter.setVatValue(1, "1600");
                fPrinter.setVatValue(2, "700");
                fPrinter.setVatValue(3, "0");
                fPrinter.setVatValue(4, "0");
                fPrinter.setVatTable();
            }
        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Prints pairs of lines inside one non-fiscal document to compare how printNormal handles
     * them. In each pair, one string holds a literal backslash followed by a letter and the other
     * holds the real control character. An empty string is printed as well.
     */
    private void caseNonFiscalTicket() throws JposException {
        log("caseNonFiscalTicket");
        try {
            fPrinter.beginNonFiscal();
            fPrinter.printNormal(FPTR_S_RECEIPT, "Empty line");
            fPrinter.printNormal(FPTR_S_RECEIPT, "");
            fPrinter.printNormal(FPTR_S_RECEIPT, "\\r");
            fPrinter.printNormal(FPTR_S_RECEIPT, "\r");
            fPrinter.printNormal(FPTR_S_RECEIPT, "\\n");
            fPrinter.printNormal(FPTR_S_RECEIPT, "\n");
            fPrinter.printNormal(FPTR_S_RECEIPT, "\\r\\n");
            fPrinter.printNormal(FPTR_S_RECEIPT, "\r\n");
            fPrinter.printNormal(FPTR_S_RECEIPT, "line1\\r\\nline2");
            fPrinter.printNormal(FPTR_S_RECEIPT, "line1\r\nline2");
            fPrinter.printNormal(FPTR_S_RECEIPT, "NON line1\n");
            fPrinter.endNonFiscal();
        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Measures the wall-clock time of a 100-line non-fiscal document, from just before
     * beginNonFiscal to just after endNonFiscal. If any call throws, the elapsed time is never
     * printed and only the exception is reported.
     */
    private void casePrintTime() throws JposException {
        log("casePrintTime");
        try {
            long time = System.currentTimeMillis();
            fPrinter.beginNonFiscal();
            for(int i=1; i<=100; i++)
                fPrinter.printNormal(FPTR_S_RECEIPT, "Line " + i);
            fPrinter.endNonFiscal();
            time = System.currentTimeMillis() - time;
            System.out.println("Print time, ms: "+ time);
        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Opens a receipt that holds only a message, then passes zero to both subtotal and total, to
     * test how the printer treats a receipt with no items.
     */
    public void caseEmptyFiscalReceipt() throws Exception {
        log("caseEmptyFiscalReceipt");
        try {
            fPrinter.beginFiscalReceipt(true);
            fPrinter.printRecMessage("Item 1");
            fPrinter.printRecSubtotal(0);
            fPrinter.printRecTotal(0, 0, "1");
            fPrinter.endFiscalReceipt(true);
        } catch (JposException je) {
            printJposException(je);
        }
    }


    /**
     * Runs most receipt-line operations through one sales receipt: pre and post lines, items, each
     * of the four item adjustment types, a voided item, messages and several payments. The
     * additional header and trailer are set here without checking the capability flags.
     */
    public void caseFiscalTicket2() throws Exception {
        log("caseFiscalTicket2");
        try {
            fPrinter.setAdditionalHeader("AdditionalHeader");
            fPrinter.setAdditionalTrailer("AdditionalTrailer");
            fPrinter.setFiscalReceiptType(FPTR_RT_SALES);
            fPrinter.beginFiscalReceipt(true);
            fPrinter.printRecMessage("printRecMessage 1");
            fPrinter.printRecSubtotal(0);
            fPrinter.setPreLine("PreLine");
            fPrinter.setPostLine("PostLine");
            // The first item has price 0, with quantity 12345 and unit price 123. The next one has
            // price 878 and quantity 0. Together they show how the driver treats an item given
            // only by price and one given only by quantity and unit price.
            fPrinter.printRecItem("printRecItem", 0, 12345, 0, 123, "\u0420\u0454\u0420\u0456.");
            fPrinter.printRecItem("printRecItem", 878, 0, 0, 0, "");
            fPrinter.printRecItemAdjustment(FPTR_AT_AMOUNT_DISCOUNT, "FPTR_AT_AMOUNT_DISCOUNT", 123, 0);
            fPrinter.printRecItemAdjustment(FPTR_AT_AMOUNT_SURCHARGE, "FPTR_AT_AMOUNT_SURCHARGE", 123, 0);
            fPrinter.printRecItemAdjustment(FPTR_AT_PERCENTAGE_DISCOUNT, "FPTR_AT_PERCENTAGE_DISCOUNT", 1000, 0);
            fPrinter.printRecItemAdjustment(FPTR_AT_PERCENTAGE_SURCHARGE, "FPTR_AT_PERCENTAGE_SURCHARGE", 1000, 0);
            fPrinter.printRecVoidItem("printRecVoidItem", 123, 12345, 1, 0, 0);
            fPrinter.printRecItem("printRecItem 1", 0, 12345, 0, 123, "Unit name");
            fPrinter.printRecMessage("printRecMessage 1");
            fPrinter.printRecMessage("printRecMessage 2");
            fPrinter.printRecMessage("printRecMessage 3");
            fPrinter.printRecSubtotal(2396);
            // Four payments of 1 are made under different descriptions. The closing call with
            // 10000 then covers what is left of the 2396 total.
            fPrinter.printRecTotal(2396, 1, "1");
            fPrinter.printRecTotal(2396, 1, "10");
            fPrinter.printRecTotal(2396, 1, "20");
            fPrinter.printRecTotal(2396, 1, "30");
            fPrinter.printRecTotal(2396, 10000, "1");
            fPrinter.printRecMessage("printRecMessage 4");
            fPrinter.endFiscalReceipt(true);
        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Runs a full sales receipt with three items, three payments and state messages, then reads
     * receipt and report counters through getData.
     */
    private void caseFiscalTicketSell() throws JposException {
        log("caseFiscalTicketSell");
        try {
            // resetPrinter runs first, so the sequence starts from the printer's base state and
            // not from a receipt an earlier case left open.
            fPrinter.resetPrinter();
            // The POS ID is set only when the fiscal day is not yet open and the printer can take
            // a POS ID.
            if (!fPrinter.getDayOpened() && fPrinter.getCapSetPOSID()) {
                fPrinter.setPOSID("503", "Operator 505");
            }

            if(fPrinter.getCapAdditionalHeader())
                fPrinter.setAdditionalHeader("Additional header line");

            if(fPrinter.getCapAdditionalTrailer())
                fPrinter.setAdditionalTrailer("Additional trailer line");

            fPrinter.setFiscalReceiptType(FPTR_RT_SALES);

            fPrinter.beginFiscalReceipt(true);

            // Three items at 200000 each add up to the 600000 passed to printRecSubtotal and to
            // every printRecTotal below.
            fPrinter.printRecItem("Book1", 200000, 1000, 0, 200000, "");
            fPrinter.printRecItem("Book2", 200000, 1000, 0, 200000, "");
            fPrinter.printRecItem("Book3", 200000, 1000, 0, 200000, "");

            // Each message prints the current printer state into the receipt itself, so the paper
            // shows how the state changes after the subtotal and after each payment.
            fPrinter.printRecMessage("pre subtotal : " + fPrinter.getPrinterState());
            fPrinter.printRecSubtotal(600000);
            fPrinter.printRecMessage("post subtotal: " + fPrinter.getPrinterState());
            // The payments add up to 40000 + 40000 + 8000000 = 8080000. The first two stay below
            // the 600000 total, and the third goes past it.
            fPrinter.printRecTotal(600000, 40000, "1");
            fPrinter.printRecMessage("post payment : " + fPrinter.getPrinterState());
            fPrinter.printRecTotal(600000, 40000, "10");
            fPrinter.printRecMessage("post payment : " + fPrinter.getPrinterState());
            fPrinter.setPreLine("euro 256,20");
            fPrinter.printRecTotal(600000, 8000000, "1");
            fPrinter.printRecMessage("post payment : " + fPrinter.getPrinterState());
            fPrinter.endFiscalReceipt(true);
            fPrinter.printRecMessage("post closing : " + fPrinter.getPrinterState());

            // Single-element output array shared by the three getData calls. Each call overwrites
            // data[0], so each value must be logged before the next call.
            String[] data = {null};
            fPrinter.getData(FPTR_GD_RECEIPT_NUMBER, null, data);
            log("RECEIPT_NUMBER " + data[0]);
            fPrinter.getData(FPTR_GD_FISCAL_REC, null, data);
            log("FISCAL_REC     " + data[0]);
            fPrinter.getData(FPTR_GD_Z_REPORT, null, data);
            log("Z_REPORT       " + data[0]);
        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Mixes sales and a refund in one receipt: 100000 + 200000 − 100000 = 200000. That is the
     * subtotal and total, and the payment of 220000 is larger.
     */
    private void caseFiscalTicketMix() throws JposException {
        log("caseFiscalTicketMix");

        try {
            fPrinter.resetPrinter();
            if (!fPrinter.getDayOpened() && fPrinter.getCapSetPOSID()) {
                fPrinter.setPOSID("503", "505");
            }

            fPrinter.setFiscalReceiptType(FPTR_RT_SALES);

            fPrinter.beginFiscalReceipt(true);
            fPrinter.printRecItem("Book1", 100000, 1000, 0, 100000, "");
            fPrinter.printRecItem("Book2", 200000, 1000, 0, 200000, "");
            fPrinter.printRecRefund("Book1", 100000, 0);
            fPrinter.printRecSubtotal(200000);
            fPrinter.printRecTotal(200000, 220000, "1");
            fPrinter.endFiscalReceipt(true);

            String[] data = {null};
            fPrinter.getData(FPTR_GD_RECEIPT_NUMBER, null, data);
            log("ticket Nr. " + data[0]);

        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Refunds 100000, 200000 and 300000, then voids the 200000 refund: 600000 − 200000 = 400000.
     * That is the subtotal and total, and the payment is 420000.
     */
    private void caseFiscalTicketRefund() throws JposException {
        log("caseFiscalTicketRefund");

        try {
            fPrinter.resetPrinter();
            if (!fPrinter.getDayOpened() && fPrinter.getCapSetPOSID()) {
                fPrinter.setPOSID("503", "505");
            }

            fPrinter.setFiscalReceiptType(FPTR_RT_SALES);

            fPrinter.beginFiscalReceipt(true);
            fPrinter.printRecRefund("Book1", 100000, 0);
            fPrinter.printRecRefund("Book2", 200000, 1);
            fPrinter.printRecRefund("Book3", 300000, 2);
            fPrinter.printRecRefundVoid("Book2", 200000, 1);

            fPrinter.printRecSubtotal(400000);
            fPrinter.printRecTotal(400000, 420000, "1");
            fPrinter.endFiscalReceipt(true);

            String[] data = {null};
            fPrinter.getData(FPTR_GD_RECEIPT_NUMBER, null, data);
            log("ticket Nr. " + data[0]);

        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Unlike the other receipt cases there is no try block here, so any JposException goes to the
     * caller. Ten payments of 1 under descriptions "30" to "39" are followed by one of 8000000
     * that covers the 200000 total.
     */
    private void caseFiscalTicketPayments() throws JposException {
        System.out.println("caseFiscalTicketPayments");

        fPrinter.resetPrinter();
        if (!fPrinter.getDayOpened() && fPrinter.getCapSetPOSID()) {
            fPrinter.setPOSID("503", "505");
        }

        fPrinter.setFiscalReceiptType(FPTR_RT_SALES);

        fPrinter.beginFiscalReceipt(true);
        fPrinter.printRecItem("Book1", 200000, 1000, 0, 200000, "");
        fPrinter.printRecSubtotal(200000);
        fPrinter.printRecTotal(200000, 1, "30");
        fPrinter.printRecTotal(200000, 1, "31");
        fPrinter.printRecTotal(200000, 1, "32");
        fPrinter.printRecTotal(200000, 1, "33");
        fPrinter.printRecTotal(200000, 1, "34");
        fPrinter.printRecTotal(200000, 1, "35");
        fPrinter.printRecTotal(200000, 1, "36");
        fPrinter.printRecTotal(200000, 1, "37");
        fPrinter.printRecTotal(200000, 1, "38");
        fPrinter.printRecTotal(200000, 1, "39");
        fPrinter.printRecTotal(200000, 8000000, "1");
        fPrinter.endFiscalReceipt(true);

        String[] data = {null};
        fPrinter.getData(FPTR_GD_RECEIPT_NUMBER, null, data);
        log("ticket Nr. " + data[0]);

    }

    /**
     * Each report has its own try block, so a failure in one report does not stop the other two.
     */
    private void caseFiscalPeriodicReport() throws JposException
    {
        System.out.println("caseFiscalPeriodicReport");
        try {
            // The start and end arguments use the twelve-digit JavaPOS date format DDMMYYYYHHMM.
            fPrinter.printPeriodicTotalsReport("010120080000", "111120082359");
        } catch (JposException je) {
            printJposException(je);
        }
        try {
            fPrinter.printReport(FPTR_RT_DATE, "010120080000", "111120082359");
        } catch (JposException je) {
            printJposException(je);
        }
        try {
            // With FPTR_RT_ORDINAL the two strings are read as a range of ordinal numbers, here 1
            // to 2, not as dates.
            fPrinter.printReport(FPTR_RT_ORDINAL, "1", "2");
        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * A cash-in receipt with messages placed between the steps, so the printed receipt shows where
     * each call's output appears. printRecTotal passes total 0 and a payment of 100, matching the
     * 100 given to printRecCash.
     */
    public void caseCashInReceipt() throws JposException
    {
        log("caseCashInReceipt");

        try {
            fPrinter.setFiscalReceiptType(FPTR_RT_CASH_IN);
            fPrinter.beginFiscalReceipt(true);
            fPrinter.printRecMessage("printRecMessage: beginFiscalReceipt");
            fPrinter.printRecCash(100);
            fPrinter.printRecMessage("printRecMessage: printRecCash");
            fPrinter.printRecTotal(0, 100, "0");
            fPrinter.printRecMessage("printRecMessage: printRecTotal 1");
            fPrinter.printRecMessage("printRecMessage: printRecTotal 2");
            fPrinter.endFiscalReceipt(true);

            String[] data = {null};
            fPrinter.getData(FPTR_GD_RECEIPT_NUMBER, null, data);
            log("ticket Nr. " + data[0]);

        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * The cash-out counterpart of caseCashInReceipt, without the marker messages.
     */
    public void caseCashOutReceipt() throws JposException
    {
        log("caseCashOutReceipt");

        try {
            fPrinter.setFiscalReceiptType(FPTR_RT_CASH_OUT);
            fPrinter.beginFiscalReceipt(true);
            fPrinter.printRecCash(100);
            fPrinter.printRecTotal(0, 100, "0");
            fPrinter.endFiscalReceipt(true);

            String[] data = {null};
            fPrinter.getData(FPTR_GD_RECEIPT_NUMBER, null, data);
            log("ticket Nr. " + data[0]);

        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Has no catch of its own: a failing call leaves the receipt as it is and throws to the
     * caller. The same amount is passed as cash, as total and as payment.
     */
    public void printCashIn(long amount) throws JposException
    {
        fPrinter.setFiscalReceiptType(FPTR_RT_CASH_IN);
        fPrinter.beginFiscalReceipt(true);
        fPrinter.printRecCash(amount);
        fPrinter.printRecTotal(amount, amount, "0");

        fPrinter.endFiscalReceipt(true);
    }

    /**
     * Mirrors printCashIn with the cash-out receipt type. It has no catch either.
     */
    public void printCashOut(long amount) throws JposException
    {
        fPrinter.setFiscalReceiptType(FPTR_RT_CASH_OUT);
        fPrinter.beginFiscalReceipt(true);
        fPrinter.printRecCash(amount);
        fPrinter.printRecTotal(amount, amount, "0");
        fPrinter.endFiscalReceipt(true);
    }

    /**
     * Deposits 7000000 and then withdraws the same amount, so the drawer balance ends where it
     * started. If the cash-in throws, the cash-out is never attempted.
     */
    public void caseCashInOut() throws JposException
    {
        log("caseCashInOut");

        try {
            printCashIn(7000000);
            printCashOut(7000000);
        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Checks only that the driver's properties file, found relative to the working directory,
     * parses as a PropertyResourceBundle. The bundle is discarded. try-with-resources closes the
     * stream. Any exception, including a missing file, is printed as a stack trace.
     */
    public void casePropertyResourceBundle() throws JposException
    {
        log("casePropertyResourceBundle");

        try {
            String fileName = "shtrihjavapos.properties";
            try (InputStream stream = new FileInputStream(fileName)) {
                new PropertyResourceBundle(stream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first attempt pays with description "20". caseTicket rethrows after printing, so a
     * JposException triggers a second attempt with "0". An exception from the retry goes to the
     * caller.
     */
    public void caseRecMessage() throws Exception {
        System.out.println("caseRecMessage");
        try {
            caseTicket("20");
        } catch (JposException e) {
            // retry on error
            caseTicket("0");
        }
    }

    /**
     * The payment of 400000 is twice the 200000 total. The false arguments are the JavaPOS
     * printHeader flags for the beginning and end of the receipt.
     */
    public void caseTicket(String payment) throws Exception {
        log("caseTicket");

        try {
            fPrinter.setFiscalReceiptType(FPTR_RT_SALES);
            fPrinter.beginFiscalReceipt(false);
            fPrinter.printRecItem("Item description", 200000, 1000, 0, 200000, "");
            fPrinter.printRecSubtotal(200000);
            fPrinter.printRecMessage("post subtotal");
            fPrinter.printRecTotal(200000, 400000, payment);
            fPrinter.printRecMessage("post payment " + payment);
            fPrinter.endFiscalReceipt(false);
        } catch (JposException je) {
            printJposException(je);
            // Rethrows after printing, so that caseRecMessage can tell the attempt failed and
            // retry.
            throw je;
        }
    }


    /**
     * Prints ordinal and date-range reports with ReportDevice set to 0. Each ReportType setting,
     * first 1 and then 0, applies to the two printReport calls that follow it.
     */
    public void casePrintEJReport() throws Exception {
        log("casePrintEJReport");

        try {
            fPrinter.resetPrinter();
            fPrinter.setReportDevice(0);

            fPrinter.setReportType(1);
            fPrinter.printReport(FPTR_RT_ORDINAL, "1", "2");
            fPrinter.printReport(FPTR_RT_DATE, "010120080000", "301220100000");

            fPrinter.setReportType(0);
            fPrinter.printReport(FPTR_RT_ORDINAL, "1", "2");
            fPrinter.printReport(FPTR_RT_DATE, "010120080000", "301220100000");

        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Does the same as casePrintEJReport with ReportDevice set to 1, after a Z report. A failing Z
     * report skips all four reports.
     */
    public void casePrintFMReport() throws Exception {
        log("casePrintFMReport");

        try {
            fPrinter.resetPrinter();
            fPrinter.printZReport();

            fPrinter.setReportDevice(1);

            fPrinter.setReportType(1);
            fPrinter.printReport(FPTR_RT_ORDINAL, "1", "2");
            fPrinter.printReport(FPTR_RT_DATE, "010120080000", "301220100000");

            fPrinter.setReportType(0);
            fPrinter.printReport(FPTR_RT_ORDINAL, "1", "2");
            fPrinter.printReport(FPTR_RT_DATE, "010120080000", "301220100000");

        } catch (JposException je) {
            printJposException(je);
        }
    }

    public void caseTicket2() throws Exception {
        log("caseTicket2");

        try {
            fPrinter.setFiscalReceiptType(FPTR_RT_SALES);
            fPrinter.beginFiscalReceipt(false);
            // The subtotal passed below, 33300, equals the item price given here.
            fPrinter.printRecItem("DIVERSES", 33300, 10000, 2, 3330, "");
            fPrinter.printRecSubtotal(33300);
            // An amount discount: 33300 - 3330 = 29970, which is both the total and the payment.
            fPrinter.printRecSubtotalAdjustment(FPTR_AT_AMOUNT_DISCOUNT, "Bonrabatt 10%", 3330);
            fPrinter.printRecTotal(29970, 29970, "00");
            fPrinter.endFiscalReceipt(false);
        } catch (JposException je) {
            printJposException(je);
        }
    }


    /**
     * Calls writeTables with a CSV file name that is resolved relative to the working directory.
     */
    public void caseWriteTables() throws Exception {
        log("caseWriteTables");

        try {
            fPrinter.writeTables("WriteTables.csv");
        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Calls readTables with a CSV file name that is resolved relative to the working directory.
     */
    public void caseReadTables() throws Exception {
        log("caseReadTables");

        try {
            fPrinter.readTables("ReadTables.csv");
        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Does not set the receipt type, so it uses whatever type an earlier case left set. Two items
     * of 2160 and 3660 give a subtotal of 5820. Voiding the 2160 item leaves 3660, which is passed
     * as the second subtotal, the total and the payment.
     */
    public void caseTicketVoidItem() throws Exception {
        log("caseTicketVoidItem");

        try {
            fPrinter.beginFiscalReceipt(false);
            fPrinter.printRecItem("  default", 2160, 1000, 0, 2160, "");
            fPrinter.printRecItem("  default", 3660, 1000, 0, 3660, "");
            fPrinter.printRecSubtotal(5820);
            fPrinter.printRecVoidItem("  default", 2160, 1000, 0, 0, 0);
            fPrinter.printRecSubtotal(3660);
            fPrinter.printRecTotal(3660, 3660, "0");
            fPrinter.endFiscalReceipt(false);
        } catch (JposException je) {
            printJposException(je);
        }
    }

    private void caseHeaderFooter2() throws JposException {
        log("caseHeaderFooter");
        try {
            int numHeaderLines = 5;
            int numTrailerLines = 3;
            fPrinter.setNumHeaderLines(numHeaderLines);
            // Each count is read back, and a mismatch is turned into a JposException with
            // JPOS_E_FAILURE that is caught and printed by the catch below.
            if(fPrinter.getNumHeaderLines() != numHeaderLines)
                throw new JposException(JPOS_E_FAILURE, "Failed to set numHeaderLines");
            fPrinter.setNumTrailerLines(numTrailerLines);
            if(fPrinter.getNumTrailerLines() != numTrailerLines)
                throw new JposException(JPOS_E_FAILURE, "Failed to set numTrailerLines");

            if(fPrinter.getCapSetHeader())
            {
                for(int i=1; i<=fPrinter.getNumHeaderLines(); i++)
                    fPrinter.setHeaderLine(i, "Header line " + i, false);
            }
            if(fPrinter.getCapSetTrailer())
            {
                for(int i=1; i<=fPrinter.getNumTrailerLines(); i++)
                    fPrinter.setTrailerLine(i, "Trailer line " + i, false);
            }

            fPrinter.beginNonFiscal();
            fPrinter.printNormal(FPTR_S_RECEIPT, "NON fiscal line 1");
            fPrinter.printNormal(FPTR_S_RECEIPT, "NON fiscal line 2");
            fPrinter.printNormal(FPTR_S_RECEIPT, "NON fiscal line 3");
            fPrinter.endNonFiscal();

        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Writes "99" to table 1, row 1, field 1 and reads it back, then writes "1" and reads that
     * back. The comparisons ignore case. A mismatch on the first check throws before the second
     * write, so the field is left holding whatever the first write put there.
     */
    private void caseReadWriteTable() throws JposException {
        log("caseReadTable");
        try {
            fPrinter.writeTable(1, 1, 1, "99");
            String storeNumber = fPrinter.readTable(1, 1, 1);
            if(!storeNumber.equalsIgnoreCase("99"))
                throw new JposException(JPOS_E_FAILURE, "Failed to write table");
            fPrinter.writeTable(1, 1, 1, "1");
            storeNumber = fPrinter.readTable(1, 1, 1);
            if(!storeNumber.equalsIgnoreCase("1"))
                throw new JposException(JPOS_E_FAILURE, "Failed to write table");
        } catch (JposException je) {
            printJposException(je);
        }
    }

    private void casePaymentNames() throws JposException {
        log("casePaymentNames");
        try {
            log("writePaymentNames");
            // Only payment names 2 to 4 are written. The read loop also reads name 1, so the log
            // shows it beside the three new names.
            for(int i=2; i<=4; i++)
            {
                String paymentName = "Payment name " + i;
                fPrinter.writePaymentName(i, paymentName);
            }
            log("readPaymentNames");
            for(int i=1; i<=4; i++)
            {
                String paymentName = fPrinter.readPaymentName(i);
                log(String.valueOf(i) + ": " + paymentName);
            }

        } catch (JposException je) {
            printJposException(je);
        }
    }


    private void caseReadDayEnd() throws JposException {
        log("caseReadDayEnd");
try {
    // readDayEnd returns a boolean, and the message only reports it: true means a Z report is
    // required before work goes on.
    if(fPrinter.readDayEnd())
        log("Day end required! Print Z report.");
    else
        log("Day end not required! You can begin work.");        
} catch (JposException je) {
    printJposException(je);
        }
    }

    private void caseCancelReceipt() throws JposException {
        log("caseCancelReceipt");

        try
        {
            // CheckTotal is switched off for the rest of the session, which under JavaPOS stops
            // the driver comparing the totals passed in with the printer's own. That is why the
            // later receipt can pass a subtotal of 0 with a total of 100000.
            fPrinter.setCheckTotal(false);
            fPrinter.setFiscalReceiptType(FPTR_RT_SALES);
            fPrinter.beginFiscalReceipt(true);
            fPrinter.printRecRefund("Book1", 100000, 0);
            fPrinter.printRecRefund("Book2", 200000, 1);
            // resetPrinter is called while the receipt holding the two refunds is still open. A
            // second receipt is then started to see whether the printer accepts new work.
            fPrinter.resetPrinter();

            fPrinter.beginFiscalReceipt(true);
            fPrinter.printRecItem("printRecItem", 0, 12345, 0, 123, "\u0420\u0454\u0420\u0456.");
            fPrinter.printRecItem("printRecItem", 878, 0, 0, 0, "");
            fPrinter.printRecSubtotal(0);
            fPrinter.printRecTotal(100000, 100000, "1");
            fPrinter.endFiscalReceipt(true);
        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Works like caseCancelReceipt, but the device is closed and opened, claimed and enabled again
     * while the refund receipt is open, instead of calling resetPrinter.
     */
    private void caseCancelReceipt2() throws JposException {
        log("caseCancelReceipt2");

        try
        {
            fPrinter.setCheckTotal(false);
            fPrinter.setFiscalReceiptType(FPTR_RT_SALES);
            fPrinter.beginFiscalReceipt(true);
            fPrinter.printRecRefund("Book1", 100000, 0);
            fPrinter.printRecRefund("Book2", 200000, 1);
            fPrinter.close();
            fPrinter.open("SHTRIH-M-FR-K");
            fPrinter.claim(2000);
            fPrinter.setDeviceEnabled(true);

            fPrinter.beginFiscalReceipt(true);
            fPrinter.printRecItem("printRecItem", 0, 12345, 0, 123, "\u0420\u0454\u0420\u0456.");
            fPrinter.printRecItem("printRecItem", 878, 0, 0, 0, "");
            fPrinter.printRecSubtotal(0);
            fPrinter.printRecTotal(100000, 100000, "1");
            fPrinter.endFiscalReceipt(true);
        } catch (JposException je) {
            printJposException(je);
        }
    }

    /**
     * Calls beginFiscalReceipt a second time while the first receipt, holding one refund, is still
     * open. No reset or reopen comes between the two calls.
     */
    private void caseCancelReceipt3() throws JposException {
        log("caseCancelReceipt3");

        try
        {
            fPrinter.setCheckTotal(false);
            fPrinter.setFiscalReceiptType(FPTR_RT_SALES);
            fPrinter.beginFiscalReceipt(true);
            fPrinter.printRecRefund("Book1", 100000, 0);

            fPrinter.beginFiscalReceipt(true);
            fPrinter.printRecItem("printRecItem", 0, 12345, 0, 123, "\u0420\u0454\u0420\u0456.");
            fPrinter.printRecItem("printRecItem", 878, 0, 0, 0, "");
            fPrinter.printRecSubtotal(0);
            fPrinter.printRecTotal(100000, 100000, "1");
            fPrinter.endFiscalReceipt(true);
        } catch (JposException je) {
            printJposException(je);
        }
    }

    private void caseSetDate() throws JposException {
        log("caseSetDate");
        try {
            String[] date = new String[1];
            // getDate fills date[0] with the printer's date string. JposDate parses it into a
            // Calendar, one day is subtracted, and the formatted result is written back to the
            // printer. For example, the last day of a month becomes the day before it, and the
            // first of a month becomes the last day of the previous month.
            fPrinter.getDate(date);
            log("Printer date is: " + date[0]);
            Calendar calendar = JposDate.valueOf(date[0]);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            date[0] = JposDate.toString(calendar);
            log("Printer date is: " + date[0]);
            fPrinter.setDate(date[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void caseExecuteCommand() throws JposException {
        log("caseExecuteCommand");
        try {
            // The raw bytes are sent unchanged through executeCommand, and both the sent and
            // received frames are hex-dumped with Hex.printHex.
            byte[] tx = {0x10, 0x01, 0, 0, 0};
            log("Tx data length: " + String.valueOf(tx.length));
            Hex.printHex(tx);
            byte[] rx = fPrinter.executeCommand(tx, 1000);
            log("Rx data length: " + String.valueOf(rx.length));
            Hex.printHex(rx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void caseExecuteCommandStr() throws JposException {
        log("caseExecuteCommandStr");
        try {
            // Parameters are given as semicolon-terminated fields. The integer argument 0x10 is
            // the same value that begins the raw frame in caseExecuteCommand, and 0xAD and 0xB5
            // are used the same way in the cases below.
            String params = "30;";
            log("In params: " + params);
            String result = fPrinter.executeCommandStr(params, 0x10, 1000);
            log("Out params: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the field at a zero-based index of a semicolon-separated string. For "a;b;c;d" with
     * index 3 it returns "d". With fewer fields it returns the last one: "a;b" with index 3
     * returns "b". Text with no fields returns "". StringTokenizer skips empty fields, so "a;;b"
     * counts as two fields, and later positions move down by one.
     */
    private String getParameter(String text, int index) {
        String result = "";
        StringTokenizer tokenizer = new StringTokenizer(text, ";");
        for(int i=0; i<=index && tokenizer.hasMoreTokens(); i++)
        {
            result = tokenizer.nextToken();
        }
        return result;
    }

    private void caseEJReadLastMACNumber() throws JposException {
        log("caseEJReadLastMACNumber");
        try {
            byte[] tx = {(byte)0xAD, 0x1E, 0x00, 0, 0};
            byte[] rx = fPrinter.executeCommand(tx, 1000);
            log("Rx data:");
            Hex.printHex(rx);
            // The length check makes sure the reads below have at least 14 bytes. The first 10
            // bytes are read and dropped, and the integer that follows is logged.
            if (rx.length >= 14) {
                CommandInputStream in = new CommandInputStream("");
                in.setData(rx);
                in.readBytes(10);
                int MacNumber = in.readInt();
                log("MAC number: " + String.valueOf(MacNumber));
            } else {
                log("Invalid rx data length: " + String.valueOf(rx.length));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void caseEJReadLastMACNumberStr() throws JposException {
        log("caseEJReadLastMACNumber");
        try {
            String params = "30;1;";
            log("In params: " + params);
            String result = fPrinter.executeCommandStr(params, 0xAD, 1000);
            log("Out params: " + result);
            // Takes the fourth field, at index 3, of the semicolon-separated result as the number
            // to log.
            log("MAC number: " + getParameter(result, 3));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void caseStrCommandB5() throws JposException {
        log("caseStrCommandB5");
        try {
            String params = "30;0;";
            log("In params: " + params);
            String result = fPrinter.executeCommandStr(params, 0xB5, 1000);
            log("Out params: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    static SimpleDateFormat formatterLog = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");

    /**
     * Writes to whatever System.out is at the time of the call. After main replaces the stream,
     * every message goes through the code-page wrapper.
     */
    static void log(String msg) {
        System.out.println(msg);
    }
    
    public static void main(String[] args) {
        // This first message is logged before System.out is replaced, so it goes through the
        // original stream.
        log("Application start");
        try {
            // The console encoding comes from the console.encoding system property and defaults to
            // Cp866. If that encoding is not supported, the original stream stays in place and the
            // failure is printed.
            System.setOut(new CodepagePrintStream(System.out, System.getProperty("console.encoding", "Cp866")));
        } catch (UnsupportedEncodingException e) {
            System.out.println("Unable to setup console codepage: " + e);
        }
        try {
            new TestShtrih();
        } catch (JposException ex) {
            // For a JposException, the codes are logged, and so is the wrapped exception when
            // getOrigException returns one. Any other Throwable logs only its message, with no
            // stack trace.
            log("Error occured: " + ex.getMessage() + " - " + ex.getErrorCode() + "/" + ex.getErrorCodeExtended());
            ex.printStackTrace();
            Throwable t2 = ex.getOrigException();
            if (t2 != null) {
                log("Original error: " + t2.getMessage());
                t2.printStackTrace();
            }
        } catch (Throwable t2) {
            log("Error occured: " + t2.getMessage());
        }
        log("Application exit");
        // The process exits with status 0 whether the run succeeded or failed.
        System.exit(0);
    }
}
