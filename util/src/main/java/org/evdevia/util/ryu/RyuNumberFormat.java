package org.evdevia.util.ryu;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Writes a double with the fewest significant digits that read back to the same double, in plain
 * notation with the locale's decimal separator and without a fraction for whole numbers.
 */
public class RyuNumberFormat extends Format {
	private static final long serialVersionUID = 6203745912738390531L;
	private final Locale locale;
	private final char decimalSeparator;

	public RyuNumberFormat(Locale locale) {
		this.locale = locale;
		this.decimalSeparator = DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
	}

	/**
	 * The shortest decimal text of d: the lowest precision whose rounding reads back to d.
	 */
	static String shortest(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		if (d == 0.0)
			return (1.0 / d) < 0 ? "-0" : "0";
		final BigDecimal exact = new BigDecimal(d);
		for (int precision = 1; precision < 17; precision++) {
			final BigDecimal rounded = exact.round(new MathContext(precision, RoundingMode.HALF_EVEN));
			if (rounded.doubleValue() == d)
				return rounded.stripTrailingZeros().toPlainString();
		}
		return exact.round(new MathContext(17, RoundingMode.HALF_EVEN)).stripTrailingZeros().toPlainString();
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		final String s = shortest(((Number) obj).doubleValue());
		toAppendTo.append(s.replace('.', decimalSeparator));
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		final NumberFormat nf = NumberFormat.getInstance(locale);
		nf.setGroupingUsed(false);
		return nf.parse(source, pos);
	}
}
