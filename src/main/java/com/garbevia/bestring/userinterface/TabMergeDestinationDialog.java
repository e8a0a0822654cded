/*
 * Builds a single-choice list from the tabs whose flag is set and keeps a parallel list of their
 * positions in the open tabs. On OK it turns the checked row back into that position for the
 * listener; Cancel only tells the listener the merge was abandoned.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.interfaces.TabMergeDestinationDialogListener;

import java.util.ArrayList;

/**
 * Lists the tabs selected for a merge and lets one be picked as the tab the others go into. OK
 * reports its index in the open tabs list. The caller dismisses the dialog.
 */
public class TabMergeDestinationDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	private TabMergeDestinationDialogListener listener;
	/**
	 * Index in the open tabs list of each row shown.
	 */
	private ArrayList<Integer> tabIndexes = new ArrayList<Integer>();
	private ListView tabList;
	private Button okButton;
	private Button cancelButton;

	public TabMergeDestinationDialog(Context context, ArrayList<Boolean> selectedTabs, OpenBestRingTabs openTabs) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_tab_merge_destination);
		setCanceledOnTouchOutside(false);

		ArrayList<BestRingTab> tabs = openTabs.getTabs(false, context);
		ArrayList<String> tabNames = new ArrayList<String>();
		// Stops at the shorter of the two lists, so flags past the last tab are ignored. For
		// example, flags [false, true, false, true] with four tabs give rows for tabs 1 and 3, and
		// tabIndexes [1, 3].
		for (int i = 0; i < selectedTabs.size() && i < tabs.size(); i++) {
			if (selectedTabs.get(i)) {
				tabIndexes.add(i);
				tabNames.add(tabs.get(i).getTabID());
			}
		}

		tabList = (ListView) findViewById(R.id.tabMergeList);
		tabList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, tabNames));
		tabList.setOnItemClickListener(this);

		okButton = (Button) findViewById(R.id.tabMergeOKButton);
		okButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.tabMergeCancelButton);
		cancelButton.setOnClickListener(this);
	}

	public void setListener(TabMergeDestinationDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Enables OK on the first tap, and nothing here disables it again.
		okButton.setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		if (v == okButton) {
			// Turns the checked row into its open tabs index: row 1 with tabIndexes [1, 3] reports
			// 3. Neither button dismisses the dialog; the listener does.
			listener.tmddPositiveButtonClicked(tabIndexes.get(tabList.getCheckedItemPosition()));
		} else if (v == cancelButton) {
			listener.tmddNegativeButtonClicked();
		}
	}
}
