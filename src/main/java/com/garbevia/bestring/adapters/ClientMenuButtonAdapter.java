package com.garbevia.bestring.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.garbevia.bestring.R;

import java.util.ArrayList;

/**
 * One button per client name of the menu file. The name is the text of the item's menuButton
 * view, which ClientMenuActivity reads back when the item is tapped.
 */
public class ClientMenuButtonAdapter extends ArrayAdapter<String> {

    public ClientMenuButtonAdapter(Context context, ArrayList<String> clientNames) {
        super(context, R.layout.client_menu_button, R.id.menuButton, clientNames);
    }
}
