package test.jpos;

import jpos.FiscalPrinterConst;
import jpos.JposConst;

/**
 * The JavaPOS constants that the test driver uses unqualified.
 */
public interface SmFptrConst extends JposConst, FiscalPrinterConst
{
}
