package com.garbevia.bestring.interfaces;

/**
 * Receives the tab chosen as destination of a tab merge.
 */
public interface TabMergeDestinationDialogListener {
	void tmddPositiveButtonClicked(int selectedTabIndex);

	void tmddNegativeButtonClicked();
}
