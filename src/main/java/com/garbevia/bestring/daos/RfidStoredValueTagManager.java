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
	 * Returns 0 without touching the database when tableName is null. Otherwise it returns
	 * the result of updateTagData and closes the manager.
	 */
	public int updateDataInLocalDB(String data, String tableName) {
		Logger.debug("updateInLocalDB");
		int count = 0;
		if (tableName != null) {
			RFIDStoredValueDBManager storedValueManager = new RFIDStoredValueDBManager(mContext, tableName);
			count = storedValueManager.updateTagData(data);
			storedValueManager.close();
		}
		return count;
	}
}
