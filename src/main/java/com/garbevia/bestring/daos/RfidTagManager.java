package com.garbevia.bestring.daos;

import android.content.Context;

import com.garbevia.bestring.sqlitedatabase.RFIDDBManager;
import com.garbevia.bestring.utilities.Logger;

public class RfidTagManager {

	private Context mContext;

	public RfidTagManager(Context context) {
		mContext = context;
	}

	/**
	 * Returns 0 with no update when tableName is null. Otherwise the manager is closed after a single
	 * update.
	 */
	public int updateDataInLocalDB(String data, String tableName) {
		Logger.debug("updateInLocalDB");
		int count = 0;
		if (tableName != null) {
			RFIDDBManager updateManager = new RFIDDBManager(mContext, tableName);
			count = updateManager.updateTagData(data);
			updateManager.close();
		}
		return count;
	}
}
