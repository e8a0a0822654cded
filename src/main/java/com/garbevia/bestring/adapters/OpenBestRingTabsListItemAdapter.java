/*
 * Shows a list of open tabs, each row picked by an index into the tabs that openTabs returns, with
 * a per-row selection flag that colours the row blue or grey. getView looks up the tab for the row
 * and fills a card-type or cash icon, the tab ID and a status line with item count, status or
 * coupon note, total and a declined marker. selectItem toggles flags in selectedList and clears
 * all other rows unless multiple selection was turned on. It does not refresh the list, so the
 * caller has to redraw it for the new colours to show.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class OpenBestRingTabsListItemAdapter extends ArrayAdapter<Integer> {

    private ArrayList<Integer> tabList;       // indexes of the open tabs to show
    private int layoutResourceId;      // the xml that formats the object in the list
    private Context context;           // needed to inflate the layout
    private ArrayList<Boolean> selectedList;     // list of which objects are selected. If allowMultipleSelection == false only selected[selectedItem] is true, all others are false
    private Boolean allowMultipleSelection =false;
    private OpenBestRingTabs openTabs = null;

    // itemList -- indexes into the open tabs of openBestRingTabs

    public OpenBestRingTabsListItemAdapter(Context context, int layoutResourceId, ArrayList<Integer> itemList , OpenBestRingTabs openBestRingTabs) {
        super(context, layoutResourceId, itemList);
        this.tabList = itemList;
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.openTabs = openBestRingTabs;

        // selectedList runs parallel to itemList by position and starts with every row unselected;
        // it is sized only here, to the item list as given.
        selectedList = new ArrayList<>();
        for (Integer i : itemList) selectedList.add(false);
    } // OpenBestRingTabsListItemAdapter

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(layoutResourceId, parent, false);
        }

        int tIndex = tabList.get(position);  // index into the open tabs
        Boolean selected = selectedList.get(position);
        // The tab is fetched from openTabs on each bind; if it is null the view is returned as is,
        // so a recycled view keeps whatever it last showed.
        BestRingTab bTab = openTabs.getTabs(false , context).get(tIndex);
        if (bTab != null) {
            ImageView ccIcon = (ImageView) v.findViewById(R.id.opentabCCIcon);
            TextView descript = (TextView) v.findViewById(R.id.BestRingTabName);
            TextView status = (TextView) v.findViewById(R.id.BestRingTabStatus);
            if (selected) {
                // highlight this view as selected
                v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.blue_gradient_bar));
            }
            else   {
                v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.grey_gradient_bar));
            }

            if (ccIcon != null) {
                if (bTab.getEpd() == null) { // no CC stored -- make this a cash bestring
                    ccIcon.setImageResource(R.drawable.cash);
                }
                else {
                    String cardType = bTab.getEpd().getCardType();
                    // Card types are matched exactly and case-sensitively; any other value leaves
                    // the icon as it was.
                    if (cardType.compareTo("amex") == 0)
                        ccIcon.setImageResource(R.drawable.amex_icon);
                    else if (cardType.compareTo("discover") == 0)
                        ccIcon.setImageResource(R.drawable.discover_icon);
                    else if (cardType.compareTo("mc") == 0)
                        ccIcon.setImageResource(R.drawable.mc_icon);
                    else if (cardType.compareTo("visa") == 0)
                        ccIcon.setImageResource(R.drawable.visa_icon);
                }
            }

            if (descript != null) {
                descript.setText(bTab.getTabID());
            }

            if (status != null) {
                // The pattern prints a literal dollar sign and exactly two decimals, with the
                // minus after the sign for negatives: 12.5 gives $12.50 and -3 gives $-3.00.
                NumberFormat formatter = new DecimalFormat("$###0.00;$-###0.00");
                String s = formatter.format(bTab.getGrandTotal());
                String declinedStatus;
                if (bTab.isRealTimeTabDeclined()) {
                    declinedStatus = " [ DECLINED ]";
                } else {
                    declinedStatus = "";
                }
                // With a coupon the status string is replaced by the coupon note, so 3 products, a
                // total of 12.5 and a declined tab give 3 Item(s) COUPON APPLIED $12.50 [ DECLINED
                // ].
                if (bTab.hasCoupon()){
                    status.setText(bTab.getProductsCounter() + " Item(s) COUPON APPLIED " + s + declinedStatus);
                } else {
                    status.setText(bTab.getProductsCounter() + " Item(s) " + bTab.getStatusString() + " " + s + declinedStatus);
                }
            }
        }
        return v;

    }  // OpenBestRingTabsListItemAdapter.getView

    @Override
    public int getViewTypeCount() {
        // one view type per position, and at least one, which a ListView needs
        return Math.max(1, this.getCount());
    }

    @Override
    public int getItemViewType(int position) {
        // With its own type per position, ListView only hands back a view built for that same
        // position.
        return position;
    }

    /**
     * Returns pos when that row has just become selected, and -1 when it was deselected or pos is
     * out of range. In single-selection mode, flags [false, true, false] and pos 0 give [true,
     * false, false] and return 0; calling again with 0 leaves all false and returns -1. An
     * out-of-range pos in single mode clears every row.
     */
    public int selectItem(int pos)
    {
        int selectedID = -1;

        for (int i = 0; i < selectedList.size(); i++) {
            Boolean itemState = selectedList.get(i);
            if (i == pos) { //  item toggled
                if (itemState == false) {
                    selectedList.set(i, true);
                    selectedID = i;
                } else
                    selectedList.set(i, false);
            } else { // toggle other values only if multiple not allowed
                if (!allowMultipleSelection) {
                    selectedList.set(i, false); // deselect
                }
            }
        }
        return selectedID;
    } // selectItem


    /**
     * Affects only later selectItem calls; rows already selected stay selected until the next
     * selectItem call.
     */
    public void allowMultipleSelection(Boolean allow) {
        allowMultipleSelection = allow;
    } // allowMultipleSelection

} // OpenBestRingTabsListItemAdapter
