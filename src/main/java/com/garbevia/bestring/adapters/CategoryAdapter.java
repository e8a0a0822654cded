package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ProductCategory;
import com.garbevia.bestring.holdr.Holdr_ViewCategoryButton;

import java.util.List;

/**
 * Shows product categories as buttons. Exactly one position, selectedIndex, is drawn activated so
 * the list can mark the current category.
 */
public class CategoryAdapter extends ArrayAdapter<ProductCategory> {

    private Holdr_ViewCategoryButton.Listener mListener;
    /**
     * Starts at 0, so the first category shows as selected until setSelectedIndex is called.
     */
    private int selectedIndex=0;

    public CategoryAdapter(Context context, int resource, List<ProductCategory> objects, Holdr_ViewCategoryButton.Listener listener) {
        super(context, resource, objects);
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holdr_ViewCategoryButton holdr;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_category_button, parent, false);
            holdr = new Holdr_ViewCategoryButton(convertView);

        } else {
            // Reused rows get their holder from the tag set at the end of this method, so every
            // row must come from here.
            holdr = (Holdr_ViewCategoryButton) convertView.getTag();
        }

        holdr.setListener(mListener);

        // indicate selected -- so the list can change button color to indicate which category you're in.
        if (selectedIndex == position) {
            convertView.setActivated(true); // done before updating the display
        }
        else {
            convertView.setActivated(false);
        }

        // update display
        ProductCategory category = getItem(position);
        // With null or empty pages the subtitle and page buttons are left untouched, keeping
        // whatever the reused row last showed.
        if (category.getPages() != null && !category.getPages().isEmpty()) {
            if (category.getPages().size() > 1) { // shows back and next buttons on side
                holdr.categoryPageBack.setVisibility(View.VISIBLE);
                holdr.categoryPageNext.setVisibility(View.VISIBLE);
            }
            else {
                holdr.categoryPageBack.setVisibility(View.GONE); // a single page needs no back and next buttons
                holdr.categoryPageNext.setVisibility(View.GONE);
            }
            // getCurrentPage must be a valid index into the pages list.
            holdr.categorySubtitle.setText(category.getPages().get(category.getCurrentPage()).getName());
        }

        holdr.categoryTitle.setText(category.getName());
        // Both page buttons get this row's category on every bind, because rows are reused for
        // other categories.
        holdr.categoryPageBack.setTag(category);
        holdr.categoryPageNext.setTag(category);
        convertView.setTag(holdr);

        return convertView;
    }

    // controller calls this function to set which list item is selected (currently the category)
    public void setSelectedIndex(int ind)
    {
        selectedIndex = ind;
        notifyDataSetChanged();  // this updates the view
    }

} // CategoryAdapter
