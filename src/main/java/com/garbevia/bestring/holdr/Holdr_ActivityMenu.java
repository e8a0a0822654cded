/*
 * Keeps typed references to the menu screen's seventeen views, found by id once in the
 * constructor, and forwards clicks on five of them to one Listener. The constructor attaches an
 * anonymous click handler to each clickable view, and each handler checks the shared listener
 * field at click time before calling the matching callback with the field's typed view. Callers
 * may therefore set the listener any time after construction, and clicks before then are dropped.
 * The other twelve fields, such as the category list and the product grid, get no handlers here
 * and are left for callers to configure.
 */
package com.garbevia.bestring.holdr;

import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garbevia.bestring.R;

import me.tatarka.holdr.Holdr;

public class Holdr_ActivityMenu extends Holdr {

    /**
     * Layout resource id whose views this holder expects to find under the root view.
     */
    public static final int LAYOUT = R.layout.activity_menu;

    /**
     * Interface definition of all user interaction callbacks.
     */
    public interface Listener {
        void onSettingsButtonClick(Button v);

        void onClientListButtonClick(Button v);

        void onClearButtonClick(Button v);

        void onTabHomeButtonClick(Button v);

        /**
         * The pay control is a LinearLayout holding the item count and total views, so its
         * callback is typed LinearLayout.
         */
        void onPayButtonClick(LinearLayout v);
    }

    /**
     * Single listener read by all five handlers; setting it again redirects later clicks, and null
     * makes them no-ops.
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

    public LinearLayout menuLL;

    public LinearLayout menuSubLL;

    public TextView batchedTextView;

    public TextView clientText;

    public TextView realTimeIndicator;

    public Button settingsButton;

    public Button clientListButton;

    public Button clearButton;

    public Button tabHomeButton;

    public LinearLayout payButton;

    public TextView payButtonItemsCount;

    public TextView payButtonTotal;

    public ListView categoryList;

    public GridView productList;

    public GridLayout menuGL;

    public ScrollView categoryBtnScroll;

    public GridLayout scrollViewGridLayout;

    /**
     * Takes the root view; a missing id for any of the five clickable views leaves a null field
     * and throws NullPointerException at its setOnClickListener call, while a wrong widget type
     * throws ClassCastException.
     */
    public Holdr_ActivityMenu(View view) {
        super(view);
        menuLL = (LinearLayout) view.findViewById(R.id.menuLL);
        menuSubLL = (LinearLayout) view.findViewById(R.id.menuSubLL);
        batchedTextView = (TextView) view.findViewById(R.id.batchedTextView);
        clientText = (TextView) view.findViewById(R.id.clientText);
        realTimeIndicator = (TextView) view.findViewById(R.id.realTimeIndicator);
        settingsButton = (Button) view.findViewById(R.id.settingsButton);
        clientListButton = (Button) view.findViewById(R.id.clientListButton);
        clearButton = (Button) view.findViewById(R.id.clearButton);
        tabHomeButton = (Button) view.findViewById(R.id.tabHomeButton);
        // A whole layout is looked up here and later made clickable, so a tap anywhere inside it
        // reaches the pay callback.
        payButton = (LinearLayout) view.findViewById(R.id.payButton);
        payButtonItemsCount = (TextView) view.findViewById(R.id.payButtonItemsCount);
        payButtonTotal = (TextView) view.findViewById(R.id.payButtonTotal);
        categoryList = (ListView) view.findViewById(R.id.category_list);
        productList = (GridView) view.findViewById(R.id.product_list);
        menuGL = (GridLayout) view.findViewById(R.id.menuGL);
        categoryBtnScroll = (ScrollView) view.findViewById(R.id.categoryBtnScroll);
        scrollViewGridLayout = (GridLayout) view.findViewById(R.id.scrollViewGridLayout);
        // Handlers pass the field, such as settingsButton, instead of the incoming View, so
        // listeners need no cast.
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Null check lets clicks happen safely before setListener has been called.
                if (_holdrListener != null) {
                    _holdrListener.onSettingsButtonClick(settingsButton);
                }
            }
        });
        clientListButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_holdrListener != null) {
                    _holdrListener.onClientListButtonClick(clientListButton);
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_holdrListener != null) {
                    _holdrListener.onClearButtonClick(clearButton);
                }
            }
        });
        tabHomeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_holdrListener != null) {
                    _holdrListener.onTabHomeButtonClick(tabHomeButton);
                }
            }
        });
        // Last handler attached; after this line all five clickable views route to the listener.
        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_holdrListener != null) {
                    _holdrListener.onPayButtonClick(payButton);
                }
            }
        });
    }
}
