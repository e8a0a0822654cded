/*
 * Inflates the product button layout into this frame and shows a product's currency-formatted
 * price and title on it. For products whose SKU is above 99910000 it also shows a quantity button
 * and keeps a local counter, shown in a label, that increaseQuantity and decreaseQuantity change.
 * Every constructor runs init, so the holder exists before setListener or setProduct can be
 * called. The counter starts from the product's counter only when setProduct takes the quantity
 * branch.
 */
package com.garbevia.bestring.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.DisplayProduct;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.holdr.Holdr_ViewProductButton;

import java.text.NumberFormat;

/**
 * Button that displays a product with its price and an optional quantity counter.
 *
 */
public class ProductButtonView extends FrameLayout {

    private ProductItem mProductItem;
    private int mQuantity;
    private Holdr_ViewProductButton mHoldr;

    public ProductButtonView(Context context) {
        super(context);
        init();
    }

    public ProductButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProductButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true the inflated views become children of this FrameLayout, and the
        // returned view is this frame itself, so the holder looks up its views inside this view.
        View itemView = inflater.inflate(R.layout.view_product_button, this, true);
        mHoldr = new Holdr_ViewProductButton(itemView);
    }

    public void setListener(Holdr_ViewProductButton.Listener listener) {
        mHoldr.setListener(listener);
    }

    public void setProduct(DisplayProduct product) {
        mProductItem = product.getProduct();
        // Uses the device's default locale, so the currency symbol and separators follow the phone
        // settings.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        mHoldr.productSubtitle.setText(format.format(product.getProduct().getPrice()));

        //Quantity actions are only shown for SKUs above 99910000
        if(product.getProduct().getSKU() <= 99910000){
            // SKU 99910000 or lower takes this branch: the quantity button is hidden and the type
            // is appended to the title. SKU 99910001 goes to the else branch.
            mHoldr.quantityButton.setVisibility(View.GONE);
            mHoldr.productTitle.setText(product.getProduct().getDescription() + " " + product.getProduct().getType());
        } else {
            mHoldr.quantityButton.setVisibility(View.VISIBLE);
            mHoldr.productTitle.setText(product.getProduct().getDescription());
            // Stores this view on the quantity button, so code that only has the button can get
            // back to this view.
            mHoldr.quantityButton.setTag(this);

            //Initialize value for product quantities
            mQuantity = product.getCounter();
            setQuantityLabel();
        }
    }

    //Incremental and Decrement functions for quantity things
    public void increaseQuantity(){
        mQuantity++;
        setQuantityLabel();
    }

    public void decreaseQuantity(){
        // The count never goes below zero, and a decrease at zero leaves the label as it is.
        if(mQuantity > 0){
            mQuantity--;
            setQuantityLabel();
        }
    }

    public ProductItem getProductItem(){
        return mProductItem;
    }

    private void setQuantityLabel(){
        // A count of zero shows an empty label rather than "0". For example, 2 shows "2".
        if (mQuantity > 0) {
            mHoldr.quantityLabel.setText(String.valueOf(mQuantity));
        } else {
            mHoldr.quantityLabel.setText("");
        }
    }
}
