package com.garbevia.bestring.holdr;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbevia.bestring.R;

import me.tatarka.holdr.Holdr;

/**
 * Holds the views of a product button and forwards clicks on its quantity button to one Listener.
 */
public class Holdr_ViewProductButton extends Holdr {

    public static final int LAYOUT = R.layout.view_product_button;

    /**
     * Interface definition of all user interaction callbacks.
     */
    public interface Listener {
        void onQuantityButtonClick(FrameLayout v);
    }

    /**
     * Null until setListener is called; clicks before then are dropped.
     */
    private Listener _holdrListener;

    /**
     * Set the listener for interaction events. An object of this type is required in order to receive
     * interaction callbacks from the view.
     *
     * @param listener The listener.
     */
    public void setListener(Listener listener) {
        _holdrListener = listener;
    }

    public TextView productTitle;

    public TextView productSubtitle;

    public FrameLayout quantityButton;

    public TextView quantityLabel;

    public Holdr_ViewProductButton(View view) {
        super(view);
        productTitle = (TextView) view.findViewById(R.id.productTitle);
        productSubtitle = (TextView) view.findViewById(R.id.productSubtitle);
        quantityButton = (FrameLayout) view.findViewById(R.id.quantityButton);
        quantityLabel = (TextView) view.findViewById(R.id.quantityLabel);
        quantityButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_holdrListener != null) {
                    _holdrListener.onQuantityButtonClick(quantityButton);
                }
            }
        });
    }
}
