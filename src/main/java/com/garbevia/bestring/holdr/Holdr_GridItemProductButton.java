package com.garbevia.bestring.holdr;

import android.view.View;

import com.garbevia.bestring.R;
import com.garbevia.bestring.views.ProductButtonView;

import me.tatarka.holdr.Holdr;

/**
 * Holds the product button of one product grid cell. The cell has no click handlers of its own.
 */
public class Holdr_GridItemProductButton extends Holdr {

    public static final int LAYOUT = R.layout.grid_item_product_button;

    public ProductButtonView productButton;

    public Holdr_GridItemProductButton(View view) {
        super(view);
        productButton = (ProductButtonView) view.findViewById(R.id.productButton);
    }
}
