/*
 * Maps an event name to drawable resource ids for the right, left and banner images by lowercasing
 * it and comparing it with the two event keys. Any other event yields 0.
 */
package com.garbevia.bestring.utilities;

import com.garbevia.bestring.R;

public class BrandingImagesUtils {

    public static final String EVENT_AUSTIN_CITY_LIMITS_2019 = "austin city limits 2019";
    private static final String EVENT_VOODOO_2019 = "voodoo 2019";
    public static final double ACL_2019_AMEX_TOKEN_AMOUNT = 5.00;

    /**
     * The event must be non-null, and mixed case still matches, so "Voodoo 2019" selects the
     * Voodoo image. Callers receive 0 when nothing matches, so they need a check before using the
     * id as a resource.
     */
    public static int getRightImage(String event) {
        String eventName = event.toLowerCase() ;
        int drawableRsrcId = 0;

        if (eventName.equals(EVENT_AUSTIN_CITY_LIMITS_2019)) {
            drawableRsrcId = R.drawable.img_right_acl_2019;
        } else if(eventName.equals(EVENT_VOODOO_2019)) {
            // Voodoo uses one side image for both the right and left slots, while the ACL event
            // has separate left and right drawables.
            drawableRsrcId = R.drawable.img_voodoo_sides;
        }
        return drawableRsrcId;
    }

    public static int getLeftImage(String event) {
        String eventName = event.toLowerCase();
        int drawableRsrcId = 0;

        if (eventName.equals(EVENT_AUSTIN_CITY_LIMITS_2019)) {
            drawableRsrcId = R.drawable.img_left_acl_2019;
        } else if(eventName.equals(EVENT_VOODOO_2019)) {
            drawableRsrcId = R.drawable.img_voodoo_sides;
        }
        return drawableRsrcId;
    }

    public static int getBannerImage(String event) {
        String eventName = event.toLowerCase();
        int drawableRsrcId = 0;

        if (eventName.equals(EVENT_AUSTIN_CITY_LIMITS_2019)) {
            drawableRsrcId = R.drawable.img_banner_acl_2019;
        } else if(eventName.equals(EVENT_VOODOO_2019)) {
            drawableRsrcId = R.drawable.img_voodoo_banner;
        }
        return drawableRsrcId;
    }
}
