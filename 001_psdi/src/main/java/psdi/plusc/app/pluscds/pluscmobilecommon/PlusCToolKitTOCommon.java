package psdi.plusc.app.pluscds.pluscmobilecommon;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Numbers of calibration data sheets as text in the user's locale.
 */
public class PlusCToolKitTOCommon
{
    /**
     * The number with the decimal separator of the locale, where it was written with the other
     * one of '.' and ','.
     */
    public static String convertNumberToRightLocale(String value, Locale locale)
    {
        char decimalSeparator = new DecimalFormatSymbols(locale).getDecimalSeparator();
        // A value that already holds the locale's separator is left alone, so German "1,5" stays
        // "1,5".
        if (value == null || value.indexOf(decimalSeparator) != -1)
            return value;
        // "1.5" becomes "1,5" for a locale whose decimal separator is ','.
        if (decimalSeparator == ',')
            return value.replace('.', ',');
        if (decimalSeparator == '.')
            return value.replace(',', '.');
        // Any other separator leaves the value as it is.
        return value;
    }

    /**
     * The number (written in the locale) with at least the given number of decimals; rounded to
     * exactly that many when round is true. Throws NumberFormatException when it is no number.
     */
    public static String formatNumberWithMinPrecision(String value, int precision, Locale locale, boolean round)
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        // Grouping separators are dropped and the locale's decimal separator becomes '.', so
        // German "1.234,5" parses as 1234.5.
        String plain = value.trim().replace(String.valueOf(symbols.getGroupingSeparator()), "")
                .replace(symbols.getDecimalSeparator(), '.');
        BigDecimal number = new BigDecimal(plain);
        // "1.5" with precision 3 gives "1.500". "1.23456" with precision 2 keeps five decimals, or
        // gives "1.23" when round is true.
        int scale = round ? precision : Math.max(precision, number.scale());
        // A negative precision gives no decimals.
        number = number.setScale(Math.max(scale, 0), RoundingMode.HALF_UP);
        DecimalFormat format = new DecimalFormat("0", symbols);
        // Minimum and maximum are both the scale, so the format neither pads nor rounds again.
        format.setMinimumFractionDigits(number.scale());
        format.setMaximumFractionDigits(number.scale());
        return format.format(number);
    }
}
