package test.jpos;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * A PrintStream that writes its text into the given code page.
 */
public class CodepagePrintStream extends PrintStream
{
    public CodepagePrintStream(PrintStream out, String encoding) throws UnsupportedEncodingException
    {
        super(out, true, encoding);
    }
}
