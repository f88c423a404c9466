// Stand-in for the host platform: gives the formatter of a kind of value for a user's format.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;

public class FormatFactory {
    /** Makes the java.text.Format of a user's format. */
    public interface Formatter {
        Format getFormat(FormatObject formatObject);
    }

    private static final Formatter NUMBER = fo -> {
        if (fo == null) {
            return null;
        }
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(fo.getDecimalPoint());
        symbols.setGroupingSeparator(fo.getGroupingSeparator());
        DecimalFormat f = new DecimalFormat("#,##0.##########", symbols);
        f.setGroupingSize(fo.getGroupingSize());
        f.setGroupingUsed(fo.getGroupingSize() > 0);
        return f;
    };

    public static Formatter get(FormatTypes type) {
        return type == FormatTypes.Number ? NUMBER : null;
    }
}
