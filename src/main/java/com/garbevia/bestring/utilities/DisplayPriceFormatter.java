/*
 * Formats money amounts as two-decimal strings, with or without the dollar symbol. The BigDecimal
 * overloads first round half-up to cents and then delegate to the double overloads.
 */
package com.garbevia.bestring.utilities;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Currency;

public class DisplayPriceFormatter
{
    public static String format(BigDecimal productPrice)
    {
        // Rounds half-up before the conversion to double, so 1.005 becomes 1.01.
        productPrice = productPrice.setScale(2, RoundingMode.HALF_UP);
        return format(productPrice.doubleValue());
    }

    public static String format(double productPrice) {

        final Currency currency = Currency.getInstance("USD");
        DecimalFormat formatter = new DecimalFormat("0.00");
        formatter.setPositivePrefix(currency.getSymbol());
        // The minus sign goes before the symbol, so -3.5 prints as "-$3.50"; the symbol text comes
        // from the default locale.
        formatter.setNegativePrefix("-" + currency.getSymbol());
        formatter.setNegativeSuffix("");
        return formatter.format(productPrice);
    }

    public static String formatNoCurrency(double price) {
        DecimalFormat formatter = new DecimalFormat("0.00");
        formatter.setNegativePrefix("-");
        formatter.setNegativeSuffix("");

        return formatter.format(price);
    }

    public static String formatNoCurrency(BigDecimal price) {
        price = price.setScale(2, RoundingMode.HALF_UP);
        return formatNoCurrency(price.doubleValue());
    }
}
