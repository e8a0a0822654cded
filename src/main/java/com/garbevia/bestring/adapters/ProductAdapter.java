/*
 * Binds display products to grid buttons, keeping each button's holder in the view tag so recycled
 * views skip the lookup. Tapping a button's quantity control takes one unit of that product back
 * out of the shopping cart and tells the change listener, so the surrounding screen can update.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.DisplayProduct;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.holdr.Holdr_GridItemProductButton;
import com.garbevia.bestring.holdr.Holdr_ViewProductButton;
import com.garbevia.bestring.interfaces.OnShoppingCartChangeListener;

import java.util.List;

public class ProductAdapter extends ArrayAdapter<DisplayProduct> {

    private ShoppingCart mCart;

    private OnShoppingCartChangeListener listener;

    public ProductAdapter(Context context, int resource, List<DisplayProduct> objects, ShoppingCart cart, OnShoppingCartChangeListener listener) {
        super(context, resource, objects);
        mCart = cart;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holdr_GridItemProductButton holdr;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_product_button, parent, false);
            holdr = new Holdr_GridItemProductButton(convertView);

        } else {
            holdr = (Holdr_GridItemProductButton) convertView.getTag();
        }
        final DisplayProduct product = getItem(position);
        holdr.productButton.setProduct(product);
        // The listener is replaced on every bind so that a recycled button acts on the product now
        // at this position, not the one it showed before.
        holdr.productButton.setListener(new Holdr_ViewProductButton.Listener() {
            @Override
            public void onQuantityButtonClick(FrameLayout quantityButton) {
                // A product with a count of zero or less is ignored, so the counter never goes
                // negative. Otherwise, with a count of 2, the button display drops, one unit
                // leaves the cart, the count becomes 1 and the listener fires.
                if (product == null || product.getCounter() <= 0) {
                    return;
                }

                holdr.productButton.decreaseQuantity();
                mCart.removeItem(product);
                product.setCounter(product.getCounter() - 1);

                listener.onShoppingCartChange();
            }
        });
        convertView.setTag(holdr);
        return convertView;
    }
}
