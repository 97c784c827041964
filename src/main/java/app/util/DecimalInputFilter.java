package app.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts only a decimal number with at most the given fraction digits that does not pass the
 * maximum; an edit that would break either rule is dropped.
 */
public class DecimalInputFilter implements InputFilter {

    private final int max;
    private final boolean inclusive;
    private final Pattern pattern;

    public DecimalInputFilter(int max, int decimalDigits) {
        this(max, decimalDigits, true);
    }

    public DecimalInputFilter(int max, int decimalDigits, boolean inclusive) {
        this.max = max;
        this.inclusive = inclusive;
        this.pattern = Pattern.compile(decimalDigits > 0 ? "\\d*(\\.\\d{0," + decimalDigits + "})?" : "\\d*");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (!pattern.matcher(result).matches()) {
            return "";
        }
        if (result.isEmpty() || result.equals(".")) {
            return null;
        }
        double value = Double.parseDouble(result);
        boolean allowed = inclusive ? value <= max : value < max;
        return allowed ? null : "";
    }
}
