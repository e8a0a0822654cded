package com.garbevia.bestring.daos;

import android.content.Context;

import com.garbevia.bestring.sqlitedatabase.RFIDStoredValueDBManager;
import com.garbevia.bestring.utilities.Logger;

public class RfidStoredValueTagManager {

	private Context mContext;

	public RfidStoredValueTagManager(Context context) {
		mContext = context;
	}

	/**
	 * Returns 0 without touching the database when storedValueTagId is null. Otherwise it returns
	 * the result of updateTagData and closes the manager.
	 */
	public int updateDataInLocalDB(String data, String storedValueTagId) {
		Logger.debug("updateInLocalDB");
		int id = 0;
		if (storedValueTagId != null) {
			RFIDStoredValueDBManager storedValueManager = new RFIDStoredValueDBManager(mContext, storedValueTagId);
			id = storedValueManager.updateTagData(data);
			storedValueManager.close();
		}
		return id;
	}
}
