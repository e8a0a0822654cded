/*
 * Builds the rows of the payment-complete list from shopping cart items, each row showing a
 * quantity-prefixed description, the item's status and its total price.
 */
package com.garbevia.bestring.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ShoppingCartItem;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

@SuppressLint("ViewHolder")
public class PaymentCompleteItemAdapter extends ArrayAdapter<ShoppingCartItem> {
    private List<ShoppingCartItem> items;
    private Context context;

    public PaymentCompleteItemAdapter(Context context, List<ShoppingCartItem> objects) {
        super(context, R.layout.item_list_payment_complete, objects);
        this.items = objects;
        this.context = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShoppingCartItem scr = items.get(position);
        // A new row is inflated on every call and convertView is ignored, which the ViewHolder
        // lint suppression permits. Because no view is reused, the smaller text size set below
        // never has to be reset for short descriptions.
        View v = LayoutInflater.from(context).inflate(R.layout.item_list_payment_complete, null);

        String des = scr.getProduct().getDescription();
        TextView desc = (TextView) v.findViewById(R.id.descriptionItem);
        // The count is joined to the description with no space, e.g. (2)Coffee; descriptions over
        // 16 characters drop to 18sp.
        desc.setText("(" + scr.getCounter() + ")" + des);
        if (des.length() > 16){
            desc.setTextSize(18.0f);
        }

        TextView type = (TextView) v.findViewById(R.id.typeItem);
        type.setText(scr.getStatus().toString());

        TextView price = (TextView) v.findViewById(R.id.priceItem);
        NumberFormat formatter = new DecimalFormat("$###0.00;$-###0.00");
        price.setText(formatter.format(scr.getTotalPrice()));

        return v;

    }
}
