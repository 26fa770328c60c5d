package psdi.util;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Arithmetic on amounts and quantities without binary rounding noise: the operands are taken as
 * the decimals they print as, and quotients keep 16 significant digits.
 */
public class MXMath
{
    private static BigDecimal dec(double d)
    {
        // Double.toString gives the shortest decimal that reads back as d, so 0.1 is taken as
        // exactly 0.1 and not as its binary expansion.
        return new BigDecimal(Double.toString(d));
    }

    public static double add(double a, double b)
    {
        // Summing as decimals removes binary noise: add(0.1, 0.2) gives 0.3, not
        // 0.30000000000000004.
        return dec(a).add(dec(b)).doubleValue();
    }

    public static double subtract(double a, double b)
    {
        return dec(a).subtract(dec(b)).doubleValue();
    }

    public static double multiply(double a, double b)
    {
        return dec(a).multiply(dec(b)).doubleValue();
    }

    /**
     * a / b; division by zero gives 0.
     */
    public static double divide(double a, double b)
    {
        if (b == 0.0)
            return 0.0;
        // DECIMAL64 rounds to 16 significant digits, half-even, so a quotient that never ends,
        // such as 1/3, is rounded instead of throwing.
        return dec(a).divide(dec(b), MathContext.DECIMAL64).doubleValue();
    }

    /**
     * -1, 0 or 1 as a is below, equal to or above b, taken as decimals.
     */
    public static int compareTo(double a, double b)
    {
        return dec(a).compareTo(dec(b));
    }

    public static double negate(double d)
    {
        return dec(d).negate().doubleValue();
    }

    public static double round(double d, int scale)
    {
        // Half-up is applied to the printed decimal, so round(2.675, 2) gives 2.68; rounding the
        // binary value would give 2.67.
        return dec(d).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
