/*
 * STAND-IN for the fiscal printer, which these machines lack. It is not the device nor its
 * firmware: a plain program that answers the driver's command frames over TCP on the host and port
 * that shtrihjavapos.properties names, keeps the device's state in memory while it runs, and prints
 * every line that the printer would put on paper to its standard output.
 *
 * Run it from the project root: java stubs/FiscalPrinterStandIn.java
 *
 * A frame is a length byte, then the command code and its fields, the operator password first; the
 * reply is a length byte, the code, the error code (0 for none) and the reply fields. Numbers go
 * low byte first, dates as day, month, year of the century, text in Windows-1251.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FiscalPrinterStandIn
{
    static final String LOGICAL_NAME = "SHTRIH-M-FR-K";
    static final Charset CP1251 = Charset.forName("windows-1251");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    // Error codes
    static final int E_PARAMETERS = 0x33;
    static final int E_UNKNOWN_COMMAND = 0x37;
    static final int E_NOT_ENOUGH_MONEY = 0x45;
    static final int E_NON_CASH_OVER_TOTAL = 0x46;
    static final int E_PASSWORD = 0x4F;
    static final int E_MODE = 0x73;
    // Kinds of journal documents: the code of the command that made them
    static final int DOC_SALE = 0x80;
    static final int DOC_RETURN = 0x82;
    static final int DOC_CASH_IN = 0x50;
    static final int DOC_CASH_OUT = 0x51;
    static final int DOC_Z_REPORT = 0x41;
    static final Map<Integer, String> NAMES = Map.of(DOC_SALE, "SALE", DOC_RETURN, "RETURN",
            DOC_CASH_IN, "CASH IN", DOC_CASH_OUT, "CASH OUT", DOC_Z_REPORT, "Z REPORT");

    static final PrintStream paper = new PrintStream(new FileOutputStream(FileDescriptor.out), true,
            StandardCharsets.UTF_8);

    static class Refused extends RuntimeException
    {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    /** A table field: a number of size bytes within min..max, or text of at most size bytes. */
    record Field(String name, boolean text, int size, long min, long max) {}

    static class Table
    {
        final String name;
        final Field[] fields;
        final String[][] values;

        Table(String name, int rows, Field... fields) {
            this.name = name;
            this.fields = fields;
            values = new String[rows][fields.length];
            for (int row = 0; row < rows; row++)
                for (int field = 0; field < fields.length; field++)
                    values[row][field] = fields[field].text() ? "" : String.valueOf(fields[field].min());
        }
    }

    /** A document in the electronic journal; a Z report's is also the fiscal memory's day record. */
    record Document(int mac, int kind, int day, LocalDateTime date, long amount, long sales, long returns) {}

    /** Journals a fiscal document; its MAC number is its place in the journal. */
    static void journal(int kind, int day, long amount, long sales, long returns) {
        journal.add(new Document(journal.size(), kind, day, now(), amount, sales, returns));
    }

    static final Map<Integer, Table> tables = new HashMap<>();
    static final List<Document> journal = new ArrayList<>();
    static long clockOffset = 0;
    static LocalDateTime dayOpened = null;
    static int zReports = 0;
    static int receiptNumber = 0;
    static int fiscalReceipts = 0;
    static int receiptKind = 0;
    static long receiptTotal = 0;
    static long daySales = 0;
    static long dayReturns = 0;
    static long dayCashIn = 0;
    static long dayCashOut = 0;
    static long[] dayPayments = new long[4];
    static long cashInDrawer = 0;
    // The frame being answered, the reply being built and the operator who sent the frame
    static byte[] rx;
    static int position;
    static ByteArrayOutputStream tx;
    static int operator;

    public static void main(String[] args) throws IOException {
        tables.put(1, new Table("Settings", 1, new Field("POS number", false, 2, 1, 9999),
                new Field("Header lines", false, 1, 0, 8), new Field("Trailer lines", false, 1, 0, 8)));
        tables.put(2, new Table("Operators", 30, new Field("Password", false, 4, 0, 99999999),
                new Field("Name", true, 21, 0, 0)));
        tables.put(3, new Table("Trailer", 8, new Field("Text", true, 40, 0, 0)));
        tables.put(4, new Table("Header", 8, new Field("Text", true, 40, 0, 0)));
        tables.put(5, new Table("Payment names", 4, new Field("Name", true, 20, 0, 0)));
        tables.put(6, new Table("Tax rates", 4, new Field("Rate", false, 2, 0, 9999),
                new Field("Name", true, 20, 0, 0)));
        tables.get(1).values[0] = new String[] {"1", "2", "1"};
        for (int row = 1; row <= 30; row++)
            tables.get(2).values[row - 1] = new String[] {String.valueOf(row), "Operator " + row};
        String[] paymentNames = {"CASH", "CREDIT", "CONTAINER", "CARD"};
        for (int row = 1; row <= 4; row++) {
            tables.get(5).values[row - 1][0] = paymentNames[row - 1];
            tables.get(6).values[row - 1][1] = "VAT " + (char) ('A' + row - 1);
        }
        journal(0, 0, 0, 0, 0);

        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("shtrihjavapos.properties")) {
            settings.load(in);
        }
        String host = settings.getProperty(LOGICAL_NAME + ".host", "localhost");
        int port = Integer.parseInt(settings.getProperty(LOGICAL_NAME + ".port").trim());
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        System.err.println("Fiscal printer stand-in on " + host + ":" + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] frame = new byte[in.readUnsignedByte()];
                in.readFully(frame);
                byte[] reply = answer(frame);
                out.write(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // the driver has gone
        }
    }

    static synchronized byte[] answer(byte[] frame) {
        rx = frame;
        position = 1;
        tx = new ByteArrayOutputStream();
        int code = frame[0] & 0xFF;
        int error = 0;
        try {
            operator = operator(get(4));
            execute(code);
        } catch (Refused e) {
            error = e.code;
        } catch (RuntimeException e) {
            error = E_PARAMETERS;
        }
        byte[] fields = error == 0 ? tx.toByteArray() : new byte[0];
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(code);
        reply.write(error);
        reply.writeBytes(fields);
        return reply.toByteArray();
    }

    static int operator(long password) {
        for (int row = 1; row <= 30; row++)
            if (Long.parseLong(value(2, row, 1)) == password)
                return row;
        throw new Refused(E_PASSWORD);
    }

    // ---------------------------------------------------------------- frame fields

    static long get(int size) {
        if (position + size > rx.length)
            throw new Refused(E_PARAMETERS);
        long value = 0;
        for (int i = size - 1; i >= 0; i--)
            value = (value << 8) | (rx[position + i] & 0xFF);
        position += size;
        return value;
    }

    static String getText() {
        String text = new String(rx, position, rx.length - position, CP1251).replace("\0", "");
        position = rx.length;
        return text;
    }

    static LocalDate getDate() {
        int day = (int) get(1);
        int month = (int) get(1);
        return LocalDate.of(2000 + (int) get(1), month, day);
    }

    static void put(long value, int size) {
        for (int i = 0; i < size; i++)
            tx.write((int) (value >>> (8 * i)));
    }

    static void putDate(LocalDateTime date) {
        put(date.getDayOfMonth(), 1);
        put(date.getMonthValue(), 1);
        put(date.getYear() % 100, 1);
    }

    /** A document's date, its time in hours and minutes, and its MAC number. */
    static void putStamp(Document document) {
        putDate(document.date());
        put(document.date().getHour(), 1);
        put(document.date().getMinute(), 1);
        put(document.mac(), 4);
    }

    static void putName(String name) {
        tx.writeBytes(Arrays.copyOf(name.getBytes(CP1251), 40));
    }

    // ---------------------------------------------------------------- state

    static LocalDateTime now() {
        return LocalDateTime.now().plus(Duration.ofMillis(clockOffset));
    }

    static void setClock(LocalDateTime time) {
        clockOffset += Duration.between(now(), time).toMillis();
    }

    /** 2 day open, 3 day open longer than 24 hours, 4 day closed, 8 receipt open. */
    static int mode() {
        if (receiptKind != 0)
            return 8;
        if (dayOpened == null)
            return 4;
        return now().isAfter(dayOpened.plusHours(24)) ? 3 : 2;
    }

    static Table table(long number) {
        Table table = tables.get((int) number);
        if (table == null)
            throw new Refused(E_PARAMETERS);
        return table;
    }

    static String value(int table, int row, int field) {
        return tables.get(table).values[row - 1][field - 1];
    }

    static String amount(long value) {
        return BigDecimal.valueOf(value, 2).toPlainString();
    }

    static void print(String... lines) {
        for (String line : lines)
            paper.println(line);
    }

    /** Prints the lines of table 3 or 4 that the count in the settings table says. */
    static void printLines(int table, int countField) {
        for (int row = 1; row <= Integer.parseInt(value(1, 1, countField)); row++)
            print(value(table, row, 1));
    }

    /** A fiscal document opens the day if it is closed and takes the next receipt number. */
    static void beginFiscalDocument(String title) {
        if (dayOpened == null)
            dayOpened = now();
        printLines(4, 2);
        print("POS " + value(1, 1, 1) + "  " + value(2, operator, 2),
                title + " #" + ++receiptNumber + "  " + now().format(DATE_TIME));
    }

    static void requireReceipt(boolean open) {
        if ((receiptKind != 0) != open)
            throw new Refused(E_MODE);
    }

    // ---------------------------------------------------------------- commands

    static void execute(int code) {
        switch (code) {
            case 0x10: // short status
                put(operator, 1);
                put(0, 2);
                put(mode(), 1);
                put(0, 10);
                break;
            case 0x11: // full status: counters and clock
                put(operator, 1);
                put(mode(), 1);
                put(receiptNumber, 2);
                put(fiscalReceipts, 2);
                put(zReports, 2);
                putDate(now());
                put(now().getHour(), 1);
                put(now().getMinute(), 1);
                put(now().getSecond(), 1);
                break;
            // On the device, the flags byte picks the receipt or control tape. This stub reads it
            // and ignores it, so every line goes to the one paper output.
            case 0x17: // print a line
                get(1);
                print(getText());
                break;
            case 0x1E: // write table
            case 0x1F: // read table
                tableField(code == 0x1E);
                break;
            case 0x21: // set time
                setClock(now().toLocalDate().atTime((int) get(1), (int) get(1), (int) get(1)));
                break;
            case 0x22: // set date
                setClock(getDate().atTime(now().toLocalTime()));
                break;
            case 0x2D: { // table structure
                Table table = table(get(1));
                putName(table.name);
                put(table.values.length, 2);
                put(table.fields.length, 1);
                break;
            }
            case 0x2E: { // field structure
                Table table = table(get(1));
                Field field = table.fields[(int) get(1) - 1];
                putName(field.name());
                put(field.text() ? 1 : 0, 1);
                put(field.size(), 1);
                put(field.min(), field.size());
                put(field.max(), field.size());
                break;
            }
            case 0x41:
                zReport();
                break;
            case 0x50: // cash in
            case 0x51: { // cash out
                requireReceipt(false);
                long amount = get(5);
                beginFiscalDocument(NAMES.get(code));
                print("AMOUNT " + amount(amount));
                if (code == 0x50)
                    dayCashIn += amount;
                else
                    dayCashOut += amount;
                cashInDrawer += code == 0x50 ? amount : -amount;
                fiscalReceipts++;
                journal(code, zReports + 1, amount, 0, 0);
                printLines(3, 3);
                break;
            }
            case 0x52: // print the header
                printLines(4, 2);
                break;
            case 0x53: // end a document with its trailer
                printLines(3, 3);
                break;
            case 0x80: // sale
            case 0x82: // return
            case 0x84: // void
                receiptLine(code);
                break;
            case 0x85:
                closeReceipt();
                break;
            case 0x86: // discount
            case 0x87: { // surcharge
                requireReceipt(true);
                long amount = code == 0x86 ? -get(5) : get(5);
                get(4);
                print((code == 0x86 ? "DISCOUNT " : "SURCHARGE ") + getText() + "  " + amount(amount));
                receiptTotal += amount;
                break;
            }
            case 0x88: // cancel the receipt
                requireReceipt(true);
                print("RECEIPT CANCELLED");
                receiptKind = 0;
                break;
            case 0x89: // subtotal
                requireReceipt(true);
                put(operator, 1);
                put(receiptTotal, 5);
                break;
            case 0x8D: { // open a receipt: 0 sale, 2 return
                requireReceipt(false);
                long type = get(1);
                if (type != 0 && type != 2)
                    throw new Refused(E_PARAMETERS);
                receiptKind = DOC_SALE + (int) type;
                beginFiscalDocument(NAMES.get(receiptKind));
                receiptTotal = 0;
                break;
            }
            case 0x66: // fiscal memory report by dates
            case 0x67: // fiscal memory report by days
            case 0xA2: // journal report by dates
            case 0xA3: // journal report by days
                report(code == 0x66 || code == 0x67, code == 0x66 || code == 0xA2);
                break;
            case 0xAD: { // journal state: the last document
                Document last = journal.get(journal.size() - 1);
                put(last.amount(), 5);
                putStamp(last);
                put(1234567890L, 5);
                put(0, 1);
                break;
            }
            case 0xB5: { // journal document by its MAC number
                long mac = get(4);
                if (mac >= journal.size())
                    throw new Refused(E_PARAMETERS);
                Document document = journal.get((int) mac);
                put(document.kind(), 1);
                putStamp(document);
                put(document.amount(), 5);
                break;
            }
            default:
                throw new Refused(E_UNKNOWN_COMMAND);
        }
    }

    static void tableField(boolean write) {
        Table table = table(get(1));
        int row = (int) get(2);
        int index = (int) get(1) - 1;
        Field field = table.fields[index];
        String[] values = table.values[row - 1];
        if (!write) {
            if (field.text())
                tx.writeBytes(values[index].getBytes(CP1251));
            else
                put(Long.parseLong(values[index]), field.size());
            return;
        }
        if (field.text()) {
            String text = getText();
            if (text.getBytes(CP1251).length > field.size())
                throw new Refused(E_PARAMETERS);
            values[index] = text;
        } else {
            long value = get(rx.length - position);
            if (value < field.min() || value > field.max())
                throw new Refused(E_PARAMETERS);
            values[index] = String.valueOf(value);
        }
    }

    /** A line of the receipt's own kind adds to it; a void, or a line of the other kind, takes off. */
    static void receiptLine(int code) {
        requireReceipt(true);
        long quantity = get(5);
        long price = get(5);
        get(5);
        String text = getText();
        long amount = (price * quantity + 500) / 1000;
        if (code != receiptKind)
            amount = -amount;
        print((code == 0x84 ? "VOID " : code != receiptKind ? "REFUND " : "") + text,
                "  " + BigDecimal.valueOf(quantity, 3) + " x " + amount(price) + " = " + amount(amount));
        receiptTotal += amount;
    }

    static void closeReceipt() {
        requireReceipt(true);
        long paid = 0;
        long[] payments = new long[4];
        for (int i = 0; i < 4; i++)
            paid += payments[i] = get(5);
        if (paid < receiptTotal)
            throw new Refused(E_NOT_ENOUGH_MONEY);
        long change = paid - receiptTotal;
        if (change > payments[0]) // change is given in cash only
            throw new Refused(E_NON_CASH_OVER_TOTAL);
        print("TOTAL " + amount(receiptTotal));
        for (int i = 0; i < 4; i++)
            if (payments[i] != 0)
                print(value(5, i + 1, 1) + " " + amount(payments[i]));
        if (change > 0)
            print("CHANGE " + amount(change));
        payments[0] -= change;
        int sign = receiptKind == DOC_SALE ? 1 : -1;
        for (int i = 0; i < 4; i++)
            dayPayments[i] += sign * payments[i];
        cashInDrawer += sign * payments[0];
        if (receiptKind == DOC_SALE)
            daySales += receiptTotal;
        else
            dayReturns += receiptTotal;
        fiscalReceipts++;
        journal(receiptKind, zReports + 1, receiptTotal,
                sign > 0 ? receiptTotal : 0, sign > 0 ? 0 : receiptTotal);
        receiptKind = 0;
        printLines(3, 3);
        put(operator, 1);
        put(change, 5);
    }

    /** Closes the day: prints its totals and keeps its record in the fiscal memory. */
    static void zReport() {
        requireReceipt(false);
        int day = ++zReports;
        print(NAMES.get(DOC_Z_REPORT), "DAY " + day + "  " + now().format(DATE_TIME),
                "SALES " + amount(daySales), "RETURNS " + amount(dayReturns), "CASH IN " + amount(dayCashIn),
                "CASH OUT " + amount(dayCashOut));
        for (int i = 0; i < 4; i++)
            print(value(5, i + 1, 1) + " " + amount(dayPayments[i]));
        print("CASH IN DRAWER " + amount(cashInDrawer));
        journal(DOC_Z_REPORT, day, daySales, daySales, dayReturns);
        dayOpened = null;
        receiptNumber = 0;
        daySales = dayReturns = dayCashIn = dayCashOut = 0;
        dayPayments = new long[4];
    }

    /**
     * The fiscal memory holds the day records, the journal every document. A full report prints
     * each record in the range, a short one only the totals of the range.
     */
    static void report(boolean fiscalMemory, boolean byDates) {
        boolean full = get(1) == 1;
        LocalDate firstDate = null;
        LocalDate lastDate = null;
        long first;
        long last;
        if (byDates) {
            firstDate = getDate();
            lastDate = getDate();
            first = firstDate.toEpochDay();
            last = lastDate.toEpochDay();
        } else {
            first = get(2);
            last = get(2);
        }
        if (first > last)
            throw new Refused(E_PARAMETERS);
        print((fiscalMemory ? "FISCAL MEMORY REPORT" : "JOURNAL REPORT") + (full ? " FULL" : " SHORT"),
                byDates ? "DATES " + firstDate + " - " + lastDate : "DAYS " + first + " - " + last);
        long sales = 0;
        long returns = 0;
        for (Document document : journal) {
            long key = byDates ? document.date().toLocalDate().toEpochDay() : document.day();
            if (document.day() == 0 || key < first || key > last
                    || (fiscalMemory && document.kind() != DOC_Z_REPORT))
                continue;
            if (full)
                print((fiscalMemory ? "DAY " + document.day()
                        : "#" + document.mac() + " " + NAMES.get(document.kind())) + "  " + document.date().format(DATE_TIME) + "  " + amount(document.amount()));
            if (fiscalMemory == (document.kind() == DOC_Z_REPORT)) {
                sales += document.sales();
                returns += document.returns();
            }
        }
        print("TOTAL SALES " + amount(sales), "TOTAL RETURNS " + amount(returns));
    }
}
