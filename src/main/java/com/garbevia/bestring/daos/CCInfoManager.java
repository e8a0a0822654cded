package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.datamodel.CreditCardInfo;
import com.garbevia.bestring.sqlitedatabase.SQLiteDBManager;
import com.garbevia.bestring.utilities.Logger;

/**
 * Card holder e-mail addresses by card id (encrypted last four + "_" + encrypted last name), one
 * table per event, as the card-info service downloads them.
 */
public class CCInfoManager {

	private static final String CC_INFO_DATABASE_NAME = "brccinfodata";

	private Context mContext;

	public CCInfoManager(Context context) {
		mContext = context;
	}

	/**
	 * Never null: a card that is not on file, or a table not downloaded yet, gives an info without
	 * an address.
	 */
	public CreditCardInfo getCreditCardInfo(String ccId, String tableName) {
		String emailAddress = null;
		synchronized (CCInfoManager.class) {
			SQLiteDBManager manager = new SQLiteDBManager(mContext, CC_INFO_DATABASE_NAME, tableName);
			try {
				SQLiteDatabase db = manager.getReadableDatabase();
				Cursor cursor = db.rawQuery("SELECT emailaddress FROM " + tableName + " WHERE ccid = ?", new String[]{ccId});
				if (cursor.moveToFirst()) {
					emailAddress = cursor.getString(0);
				}
				cursor.close();
			} catch (SQLException e) {
				Logger.debug("No card info table " + tableName);
			} finally {
				manager.close();
			}
		}
		return new CreditCardInfo(emailAddress);
	}

	/**
	 * Stores lines of "ccid,emailaddress" in the event's table, creating it when needed.
	 * @return the number of lines stored
	 */
	public int updateDataInLocalDB(String data, String tableName) {
		int count = 0;
		synchronized (CCInfoManager.class) {
			SQLiteDBManager manager = new SQLiteDBManager(mContext, CC_INFO_DATABASE_NAME, tableName);
			SQLiteDatabase db = manager.getWritableDatabase();
			db.execSQL("Create Table If Not Exists " + tableName + "(ccid text primary key, emailaddress text);");
			db.beginTransaction();
			try {
				SQLiteStatement insert = db.compileStatement("replace into " + tableName + "(ccid, emailaddress) values (?,?)");
				for (String line : data.split("\n")) {
					String[] fields = line.trim().split(",");
					if (fields.length >= 2) {
						insert.bindString(1, fields[0]);
						insert.bindString(2, fields[1]);
						insert.executeInsert();
						count++;
					}
				}
				insert.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				manager.close();
			}
		}
		return count;
	}
}
