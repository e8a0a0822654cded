package com.garbevia.bestring.holdr;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbevia.bestring.R;

import me.tatarka.holdr.Holdr;

/**
 * Holds the views of one category row and forwards clicks on its page back and page next frames
 * to one Listener.
 */
public class Holdr_ViewCategoryButton extends Holdr {

    public static final int LAYOUT = R.layout.view_category_button;

    /**
     * Interface definition of all user interaction callbacks.
     */
    public interface Listener {
        void onCategoryPageBackClick(FrameLayout v);

        void onCategoryPageNextClick(FrameLayout v);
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

    public TextView categoryTitle;

    public TextView categorySubtitle;

    public FrameLayout categoryPageBack;

    public FrameLayout categoryPageNext;

    public Holdr_ViewCategoryButton(View view) {
        super(view);
        categoryTitle = (TextView) view.findViewById(R.id.categoryTitle);
        categorySubtitle = (TextView) view.findViewById(R.id.categorySubtitle);
        categoryPageBack = (FrameLayout) view.findViewById(R.id.categoryPageBack);
        categoryPageNext = (FrameLayout) view.findViewById(R.id.categoryPageNext);
        // The field is passed, not v, so the listener can read the category the adapter put in
        // its tag.
        categoryPageBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_holdrListener != null) {
                    _holdrListener.onCategoryPageBackClick(categoryPageBack);
                }
            }
        });
        categoryPageNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_holdrListener != null) {
                    _holdrListener.onCategoryPageNextClick(categoryPageNext);
                }
            }
        });
    }
}
