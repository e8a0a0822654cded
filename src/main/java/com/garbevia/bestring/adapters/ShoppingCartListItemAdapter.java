/*
 * Fills rows built from the given layout with shopping cart items, reusing the views that ListView
 * hands back. Each row shows the quantity and product description, and the item's state with its
 * formatted total price.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ShoppingCartItem;
import com.garbevia.bestring.utilities.DisplayPriceFormatter;

import java.util.List;

public class ShoppingCartListItemAdapter extends ArrayAdapter<ShoppingCartItem> {
    private List<ShoppingCartItem> scrList;                 // shopping cart items shown
    private int layoutResourceId;      // the xml that formats the object in the list
    private Context context;           // needed to inflate the layout

    public ShoppingCartListItemAdapter(Context context, int layoutResourceId, List<ShoppingCartItem> scr) {
        super(context, layoutResourceId, scr);
        this.scrList = scr;
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(layoutResourceId, parent, false);
        }

        // A null item leaves the view untouched, so a recycled view keeps its previous text;
        // missing text views are likewise skipped.
        ShoppingCartItem scr = scrList.get(position);

        if (scr != null) {
            TextView descript = (TextView) view.findViewById(R.id.scr_descript);
            TextView total = (TextView) view.findViewById(R.id.scr_total);

            if (descript != null) {
                // Count and description are separated by a space, e.g. (2) Coffee, unlike the
                // payment-complete rows.
                descript.setText("(" + scr.getCounter() + ") " + scr.getProduct().getDescription());
            }

            if (total != null) {
                // The state string and formatted price are separated by one space, and two
                // trailing spaces pad the end of the text.
                total.setText(scr.getStateString() + " " + DisplayPriceFormatter.format(scr.getTotalPrice()) + "  ");
            }
        }


        return view;
    }


} // ShoppingCartListItemAdapter
