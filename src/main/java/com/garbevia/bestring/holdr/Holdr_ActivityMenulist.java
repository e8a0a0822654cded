package com.garbevia.bestring.holdr;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.garbevia.bestring.R;

import me.tatarka.holdr.Holdr;

/**
 * Holds the views of the client menu layout and forwards clicks on the logout button to one
 * Listener.
 */
public class Holdr_ActivityMenulist extends Holdr {

    public static final int LAYOUT = R.layout.activity_menulist;

    /**
     * Interface definition of all user interaction callbacks.
     */
    public interface Listener {
        void onLogoutButtonClick(Button v);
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

    public TextView menuHeader;

    public GridView menuButtonGV;

    public Button logoutButton;

    public Holdr_ActivityMenulist(View view) {
        super(view);
        menuHeader = (TextView) view.findViewById(R.id.menuHeader);
        menuButtonGV = (GridView) view.findViewById(R.id.menuButtonGV);
        logoutButton = (Button) view.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_holdrListener != null) {
                    _holdrListener.onLogoutButtonClick(logoutButton);
                }
            }
        });
    }
}
