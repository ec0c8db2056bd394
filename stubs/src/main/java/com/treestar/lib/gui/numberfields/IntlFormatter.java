// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.treestar.lib.gui.numberfields;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/** Shows numbers with at most the given number of decimals, in the user's locale. */
public class IntlFormatter {
    private final NumberFormat format = NumberFormat.getNumberInstance();

    public IntlFormatter(int decimals) {
        format.setMaximumFractionDigits(decimals);
        format.setGroupingUsed(false);
    }

    public String format(double value) {
        return format.format(value);
    }

    /** The number the whole text stands for. */
    public double parse(String text) throws ParseException {
        ParsePosition pos = new ParsePosition(0);
        Number n = format.parse(text.trim(), pos);
        if (n == null || pos.getIndex() != text.trim().length()) {
            throw new ParseException(text, pos.getIndex());
        }
        return n.doubleValue();
    }
}
