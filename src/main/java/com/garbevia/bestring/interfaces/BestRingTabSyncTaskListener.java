package com.garbevia.bestring.interfaces;

/**
 * Told when the open tabs have been synced.
 */
public interface BestRingTabSyncTaskListener {
	void bestRingTabsSynced();
}
