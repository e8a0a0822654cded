/*
 * Pins the price text for US English: two decimals, half-up rounding, the minus sign before the
 * dollar sign, and a variant without the symbol.
 */
package com.garbevia.bestring.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DisplayPriceFormatterTest {

    @Test
    public void pricesShowTwoDecimalsRoundedHalfUpWithTheSignBeforeTheSymbol() {
        assertEquals("$0.50", DisplayPriceFormatter.format(0.5));
        assertEquals("-$1.50", DisplayPriceFormatter.format(-1.5));
        // BigDecimal keeps 2.345 and -0.245 exact, so half-up rounds the magnitude to 2.35 and
        // -0.25.
        assertEquals("$2.35", DisplayPriceFormatter.format(new BigDecimal("2.345")));
        assertEquals("12.00", DisplayPriceFormatter.formatNoCurrency(12));
        assertEquals("-0.25", DisplayPriceFormatter.formatNoCurrency(new BigDecimal("-0.245")));
    }
}
