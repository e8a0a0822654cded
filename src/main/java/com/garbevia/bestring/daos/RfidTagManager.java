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
	 * Returns 0 with no update when tagId is null. Otherwise the manager is closed after a single
	 * update.
	 */
	public int updateDataInLocalDB(String data, String tagId) {
		Logger.debug("updateInLocalDB");
		int id = 0;
		if (tagId != null) {
			RFIDDBManager updateManager = new RFIDDBManager(mContext, tagId);
			id = updateManager.updateTagData(data);
			updateManager.close();
		}
		return id;
	}
}
