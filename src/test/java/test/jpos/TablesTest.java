/*
 * Reads and writes the printer's settings through the driver: its capabilities, header and trailer
 * lines, tax rates, tables and payment names. It checks each value against what the device holds
 * afterwards. It also covers the limits on fields and ids, which the driver refuses itself or the
 * printer rejects with error 0x33.
 */
package test.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import testshtrih.ShtrihFiscalPrinter;

public class TablesTest extends PrinterTest
{
    @Test
    public void listPrinterCaps() throws Exception {
        int[] rate = {0};
        // Rate 2 is read first, because other tests may already have changed the tax table.
        app.fPrinter.getVatEntry(2, 0, rate);
        run("listPrinterCaps");
        // Ids 0 and 5 fall outside the printer's four tax rows, so the capability list shows -1
        // for them.
        for (String line : new String[] {"CapPowerReporting         : 1", "CapSetVatTable            : true",
                "VatRate[0]                : -1", "VatRate[2]                : " + rate[0],
                "VatRate[5]                : -1", "PredefinedPaymentLines    : 0,10,20,30"})
            assertTrue(output, output.contains(line + "\n"));
    }

    @Test
    public void headerFooterStayOnTheDevice() throws Exception {
        run("caseHeaderFooter");
        // Closing and reopening means the lines checked below come from the device's tables and
        // not from what the driver kept in memory.
        app.fPrinter.close();
        app.fPrinter.open("SHTRIH-M-FR-K");
        app.fPrinter.claim(2000);
        // The POS and operator line comes from the settings and operator tables, so it shows what
        // caseHeaderFooter wrote there.
        assertPrinted(run("caseEmptyFiscalReceipt"), "Header line 1", "POS 503  Иванова И.И.",
                "Additional header line 3", "Trailer line 1", "Additional trailer line 3");
        assertPrinted(run("caseNonFiscalTicket"), "Header line 1", "Trailer line 1");
    }

    @Test
    public void headerFooter2() throws Exception {
        assertPrinted(run("caseHeaderFooter2"), "Header line 4\nHeader line 5\nNON fiscal line 1",
                "NON fiscal line 3\nTrailer line 1\nTrailer line 2\nTrailer line 3");
    }

    @Test
    public void setVatWritesTheTaxTable() throws Exception {
        run("caseSetVat");
        int[] rate = {0};
        // caseSetVat writes rows 1 and 2, and rows 3 and 4 must read 0.
        int[] expected = {1600, 700, 0, 0};
        for (int vatId = 1; vatId <= 4; vatId++) {
            app.fPrinter.getVatEntry(vatId, 0, rate);
            assertEquals(expected[vatId - 1], rate[0]);
        }
    }

    @Test
    public void readWriteTable() throws Exception {
        run("caseReadWriteTable");
        // The case prints only its own name, so any error text would break the equality.
        assertEquals("caseReadTable\n", output);
        assertEquals("1", app.fPrinter.readTable(1, 1, 1));
    }

    @Test
    public void writeTablesThenReadTables() throws Exception {
        run("caseWriteTables");
        assertEquals("caseWriteTables\n", output);
        run("caseReadTables");
        String read = new String(Files.readAllBytes(Paths.get("ReadTables.csv")), "UTF-8");
        for (String line : Files.readAllLines(Paths.get("WriteTables.csv"))) {
            // Each line is table, row, field, value. The limit of 4 keeps any commas inside the
            // value.
            String[] field = line.split(",", 4);
            assertEquals(field[3], app.fPrinter.readTable(Integer.parseInt(field[0]),
                    Integer.parseInt(field[1]), Integer.parseInt(field[2])));
            assertTrue(read, read.contains(line + "\n"));
        }
        // The dump must also hold fields the file never wrote, such as operator 30's password. It
        // must end with the last field of the last tax row.
        assertTrue(read, read.contains("\n2,30,1,30\n") && read.endsWith("\n6,4,2,VAT D\n"));
    }

    @Test
    public void paymentNames() throws Exception {
        run("casePaymentNames");
        assertTrue(output, output.contains("2: Payment name 2\n3: Payment name 3\n4: Payment name 4\n"));
    }

    @Test
    public void propertyResourceBundle() throws Exception {
        run("casePropertyResourceBundle");
        assertEquals("casePropertyResourceBundle\n", output);
    }

    @Test
    public void fieldsCountsAndIds() throws Exception {
        ShtrihFiscalPrinter printer = app.fPrinter;
        // Text in a numeric field is refused by the driver. The values 9 for header lines, 65536
        // for the POS number and a 21-byte payment name are refused by the printer as out of
        // range.
        assertError(JPOS_E_ILLEGAL, 0, () -> printer.writeTable(1, 1, 2, "two"));
        assertError(JPOS_E_FAILURE, 0x33, () -> printer.writeTable(1, 1, 2, "9"));
        assertError(JPOS_E_FAILURE, 0x33, () -> printer.writeTable(1, 1, 1, "65536"));
        assertError(JPOS_E_FAILURE, 0x33, () -> printer.writeTable(5, 1, 1, "A NAME LONGER THAN 20"));
        // Table 7 does not exist, and the payment-name table has only four rows, so both reads
        // fail on the printer.
        assertError(JPOS_E_FAILURE, 0x33, () -> printer.readTable(7, 1, 1));
        assertError(JPOS_E_FAILURE, 0x33, () -> printer.readTable(5, 5, 1));
        assertError(JPOS_E_NOEXIST, 0, () -> printer.writeTables("NoSuchFile.csv"));
        printer.setNumHeaderLines(8);
        assertEquals(8, printer.getNumHeaderLines());
        // Eight header lines are accepted and nine are not. A negative trailer count and tax id 5
        // are refused by the driver.
        assertError(JPOS_E_ILLEGAL, 0, () -> printer.setNumHeaderLines(9));
        assertError(JPOS_E_ILLEGAL, 0, () -> printer.setNumTrailerLines(-1));
        assertError(JPOS_E_ILLEGAL, 0, () -> printer.getVatEntry(5, 0, new int[1]));
        printer.writeTable(4, 8, 1, "Строка 8");
        // The Cyrillic text travels as Windows-1251, one byte per character, so its eight bytes
        // fit the 40-byte field and read back unchanged.
        assertEquals("Строка 8", printer.readTable(4, 8, 1));
    }
}
