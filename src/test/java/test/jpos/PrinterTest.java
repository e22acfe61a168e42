package test.jpos;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import jpos.JposException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Starts the printer stand-in, keeps what it prints, and runs TestShtrih's case methods on the
 * printer that initPrinter opened, as the constructor would.
 */
public abstract class PrinterTest implements SmFptrConst
{
    static Process standIn;
    static final StringBuffer paper = new StringBuffer();
    static TestShtrih app;
    /** What the program printed during the last run. */
    static String output;

    @BeforeClass
    public static void startPrinter() throws Exception {
        paper.setLength(0);
        standIn = new ProcessBuilder(java(), "stubs/FiscalPrinterStandIn.java").start();
        // The stand-in names its address on its error stream once it listens.
        System.err.println(new BufferedReader(new InputStreamReader(standIn.getErrorStream())).readLine());
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine())
                    paper.append(line).append('\n');
            } catch (Exception e) {
                // the stand-in has stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        app = new TestShtrih();
        run("initPrinter");
    }

    @AfterClass
    public static void stopPrinter() throws Exception {
        run("closePrinter");
        standIn.destroy();
        standIn.waitFor();
    }

    /** Each case starts as initPrinter leaves it, whatever the case before it turned off. */
    @Before
    public void checkTotal() throws Exception {
        app.fPrinter.setCheckTotal(true);
    }

    static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /** Waits until the stand-in has printed all it was sent, and returns what it printed since mark. */
    static String paperSince(int mark) throws Exception {
        int length;
        do {
            length = paper.length();
            Thread.sleep(200);
        } while (paper.length() != length);
        return paper.substring(mark);
    }

    /** Runs one of TestShtrih's methods and returns what the stand-in printed meanwhile. */
    static String run(String name, Object... args) throws Exception {
        int mark = paper.length();
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        System.setErr(System.out);
        try {
            for (Method method : TestShtrih.class.getDeclaredMethods())
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    method.invoke(app, args);
                }
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        } finally {
            System.setOut(out);
            System.setErr(err);
            output = captured.toString("UTF-8");
            out.print(output);
        }
        return paperSince(mark);
    }

    /** Runs the program's main in a JVM of its own and returns what it printed. */
    static String runMain() throws Exception {
        Process process = new ProcessBuilder(java(), "-Dconsole.encoding=UTF-8", "-cp",
                System.getProperty("java.class.path"), "test.jpos.TestShtrih")
                .redirectErrorStream(true).start();
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return text;
    }

    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    static void assertPrinted(String printed, String... parts) {
        for (String part : parts)
            assertTrue(printed, printed.contains(part + "\n"));
    }

    static JposException assertError(int errorCode, int errorCodeExtended, ThrowingRunnable call) {
        JposException e = assertThrows(JposException.class, call);
        assertEquals(errorCode, e.getErrorCode());
        assertEquals(errorCodeExtended, e.getErrorCodeExtended());
        return e;
    }
}
