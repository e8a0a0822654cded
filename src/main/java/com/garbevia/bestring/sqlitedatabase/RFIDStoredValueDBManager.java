/*
 * Keeps wristband records for events in one SQLite database file, with one table per event named
 * by the event id given to the constructor. A caller runs createRFIDTable before loading rows
 * through updateTagData. That method takes newline-separated lines of thirteen comma-separated
 * fields and replaces rows by tag. updateTagLoadedFunds and updateTagTokenCount later change
 * single fields, and getTagInfo reads one row back. The data methods open the database per call
 * and close it afterwards, and all except createRFIDTable lock on the class object. Upgrading to
 * version 2 wipes the tables and the related saved preferences.
 */
package com.garbevia.bestring.sqlitedatabase;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.datamodel.RFIDSVWristbandInfo;
import com.garbevia.bestring.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

public class RFIDStoredValueDBManager extends SQLiteOpenHelper {

	/**
	 * Raising this makes onUpgrade run the step for each version between the stored one and this
	 * value; the step for 2 is the one that clears stored data.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String RFID_DATABASE_NAME = "brrfidstoredvaluedata";
	private static final String RFID_COLUMN_RFIDTAG = "rfidtag";
	private static final String RFID_COLUMN_EMAIL_ADDRESS = "emailaddress";
	private static final String RFID_COLUMN_PIN = "pin";
	private static final String RFID_COLUMN_STATUS = "status";
	private static final String RFID_COLUMN_EMAIL_FREQ = "emailfreq";
	private static final String RFID_COLUMN_DECLINED = "declined";
	
	private static final String RFID_COLUMN_CC_TYPE = "cc_type";
	private static final String SV_COLUMN_TOKEN_COUNTER = "token_counter";
	private static final String SV_COLUMN_TOKEN_TYPE = "token_type";
	private static final String SV_COLUMN_TOKEN_VALUE = "token_value";
	private static final String SV_COLUMN_LOADED_FUNDS = "loaded_funds";
	private static final String SV_COLUMN_PIN = "sv_pin";
	private static final String SV_COLUMN_EMAIL = "sv_email";

	
	/**
	 * Table used by this instance, taken directly from the event id and concatenated into the SQL
	 * strings below, so it has to be usable as a SQLite table name.
	 */
	private String tableName;
	/**
	 * Kept so the version 2 upgrade step can reach the app's shared preferences.
	 */
	private Context context;

	public RFIDStoredValueDBManager(Context context, String eventId) {
		super(context, RFID_DATABASE_NAME, null, DATABASE_VERSION);
		tableName = eventId;
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Nothing todo. All RFID tables will be created programmatically once we
		// have eventid.
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		synchronized (this) {
			// Runs one step per version crossed, in ascending order; for example, going from 1 to
			// 2 runs only step 2.
			for (int i = oldVersion + 1; i <= newVersion; i++) {
				this.getDatabaseUpgradeExecutor(db, i);
			}
		}
	}

	/**
	 * Applies the change for a single version number; versions without a case do nothing.
	 */
	private synchronized void getDatabaseUpgradeExecutor(SQLiteDatabase db, int version) {
		switch (version) {
			case 2:
				//Forget the stored event and sync state, then drop all tables.
				SharedPreferences sharedPref = context.getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.remove("com.garbevia.bestring.pref.EVENT_ID");
				editor.remove("com.garbevia.bestring.pref.LAST_UPDATED_TIME_SV");
				editor.remove("com.garbevia.bestring.pref.LAST_PAGE_SV");
				editor.apply();
				//get all table name to drop
				Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
				// Names are collected and the cursor closed before any drop, so no table is
				// dropped while the query over sqlite_master is still open; every table that query
				// lists is dropped, whatever event it belonged to.
				List<String> tables = new ArrayList<String>();
				while (c.moveToNext()) {
					tables.add(c.getString(0));
				}
				c.close();
				for (String table : tables) {
					String dropQuery = "DROP TABLE IF EXISTS " + table;
					db.execSQL(dropQuery);
				}
				break;
			default:
				break;
		}
	}

	public boolean createRFIDTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		// The tag is the primary key, which is what lets the replace in updateTagData overwrite an
		// existing row for the same tag. Column order here matches the binding order in
		// getTagDataToInsert and the read order in getTagInfo.
		String CREATE_RFID_TABLE = "Create Table If Not Exists " + tableName + "( " + RFID_COLUMN_RFIDTAG
				+ " text primary key, " + RFID_COLUMN_EMAIL_ADDRESS + " text, " + RFID_COLUMN_PIN
				+ " text, " + RFID_COLUMN_STATUS + " int, " + RFID_COLUMN_EMAIL_FREQ + " int, "  + RFID_COLUMN_DECLINED + " int, " + SV_COLUMN_TOKEN_COUNTER + " int, " + SV_COLUMN_TOKEN_TYPE + " int,"
				+ SV_COLUMN_TOKEN_VALUE + " real, " + SV_COLUMN_LOADED_FUNDS + " real, " + SV_COLUMN_PIN + " text, " + SV_COLUMN_EMAIL + " text,"
				+ RFID_COLUMN_CC_TYPE + " text);";

		db.execSQL(CREATE_RFID_TABLE);
		db.close();
		// A failing execSQL throws instead of returning, so true is the only value this method
		// returns.
		return true;
	}

	/**
	 * Binds one split line to the thirteen placeholders by position: 0 tag, 1 and 2 email and pin,
	 * 3 to 7 integer fields, 8 and 9 decimal amounts, 10 to 12 text. A line with fewer than
	 * thirteen fields throws ArrayIndexOutOfBoundsException, and a non-numeric integer field
	 * throws NumberFormatException.
	 */
	private void getTagDataToInsert(String[] linedata, SQLiteStatement insert) {
		// Tags are stored upper-case and getTagInfo matches with a case-sensitive '=', so a lookup
		// only hits with the upper-case tag.
		insert.bindString(1, linedata[0].toUpperCase());
		insert.bindString(2, linedata[1]);
		insert.bindString(3, linedata[2]);
		insert.bindLong(4, Long.parseLong(linedata[3]));
		insert.bindLong(5, Long.parseLong(linedata[4]));
		insert.bindLong(6, Long.parseLong(linedata[5]));

		insert.bindLong(7,  Long.parseLong(linedata[6]));
		insert.bindLong(8,  Long.parseLong(linedata[7]));
		// The literal text "null" becomes 0 for the two real columns, while text fields store
		// "null" as is and getTagInfo turns it back into Java null for four of them.
		insert.bindDouble(9,  ("null".equals(linedata[8])?0:Double.parseDouble(linedata[8])));
		insert.bindDouble(10,  ("null".equals(linedata[9])?0:Double.parseDouble(linedata[9])));
		insert.bindString(11,  linedata[10]);
		insert.bindString(12, linedata[11]);
		insert.bindString(13, linedata[12]);
	}

	/**
	 * Loads all lines in one transaction and returns the line count. For example, "A1,...\nB2,..."
	 * replaces two rows and returns 2. If any line fails to parse, the exception skips
	 * setTransactionSuccessful, so endTransaction rolls back every line. A trailing newline adds
	 * no line because split drops trailing empty strings.
	 */
	public int updateTagData(String tagData) {
		// Locking on the class object makes these calls wait for each other across all instances
		// of this class, not just this one.
		synchronized (RFIDStoredValueDBManager.class) {
			int result = 0;
			SQLiteDatabase db = this.getWritableDatabase();	
			try {
				String[] wristbandData = tagData.split("\n");
				db.beginTransaction();
				SQLiteStatement insert = db.compileStatement("replace into " + tableName + "("
						+ RFID_COLUMN_RFIDTAG + ", " + RFID_COLUMN_EMAIL_ADDRESS + ", " + RFID_COLUMN_PIN + ", " + RFID_COLUMN_STATUS
						+ ", " + RFID_COLUMN_EMAIL_FREQ + ", " +  RFID_COLUMN_DECLINED + ", " +  SV_COLUMN_TOKEN_COUNTER + ", " +  SV_COLUMN_TOKEN_TYPE + ", " +  SV_COLUMN_TOKEN_VALUE + ", " +  SV_COLUMN_LOADED_FUNDS
						+ ", " +  SV_COLUMN_PIN + ", " + SV_COLUMN_EMAIL + ", " + RFID_COLUMN_CC_TYPE + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?)");

				for (String s : wristbandData) {				
					String[] lineData = s.split(",");		
					getTagDataToInsert(lineData, insert);
					insert.execute();
					// Clearing the bindings lets the same compiled statement be reused for the
					// next line.
					insert.clearBindings();
				}
				insert.close();
				db.setTransactionSuccessful();
				result = wristbandData.length;
			} finally {
				if (db != null && db.isOpen()) {
					db.endTransaction();
					db.close();
				}
			}
			return result;
		}
	}
	
	/**
	 * Changes only the loaded funds of the row whose tag equals the given tag. If no row matches,
	 * nothing changes and no error is raised.
	 */
	public void updateTagLoadedFunds(RFIDSVWristbandInfo tagData) {
		synchronized (RFIDStoredValueDBManager.class) {
			SQLiteDatabase db = this.getWritableDatabase();		
			try {
				db.beginTransaction();
				SQLiteStatement insert = db.compileStatement("update " + tableName + " set " + SV_COLUMN_LOADED_FUNDS + " = ? where "
						+ RFID_COLUMN_RFIDTAG + " = ?");
				insert.bindDouble(1, tagData.getLoadedFunds());
				insert.bindString(2, tagData.getRFIDTag());
				insert.execute();
				insert.clearBindings();				
				insert.close();
				db.setTransactionSuccessful();				
			} finally {
				if (db != null && db.isOpen()) {
					db.endTransaction();
					db.close();
				}
			}
		}
	}
	
	/**
	 * Same pattern as updateTagLoadedFunds, but for the token counter column.
	 */
	public void updateTagTokenCount(RFIDSVWristbandInfo tagData) {
		synchronized (RFIDStoredValueDBManager.class) {
			SQLiteDatabase db = this.getWritableDatabase();		
			try {
				db.beginTransaction();
				SQLiteStatement insert = db.compileStatement("update " + tableName + " set " + SV_COLUMN_TOKEN_COUNTER + " = ? where "
						+ RFID_COLUMN_RFIDTAG + " = ?");
				insert.bindLong(1, tagData.getTokenCounter());
				insert.bindString(2, tagData.getRFIDTag());
				insert.execute();
				insert.clearBindings();				
				insert.close();
				db.setTransactionSuccessful();				
			} finally {
				if (db != null && db.isOpen()) {
					db.endTransaction();
					db.close();
				}
			}
		}
	}

	/**
	 * Returns the stored row for a tag as an info object, or null when the event table does not
	 * exist or no row has this tag.
	 */
	public RFIDSVWristbandInfo getTagInfo(String rfidTag) {
		synchronized (RFIDStoredValueDBManager.class) {
			RFIDSVWristbandInfo wristInfo = null;
			if (isTableAvailable()) {
				Cursor cursor = null;
				SQLiteDatabase db = this.getReadableDatabase();
				try {
					String sWhere = RFID_COLUMN_RFIDTAG + " = ?";
					cursor = db.query(tableName, new String[] {RFID_COLUMN_RFIDTAG, RFID_COLUMN_EMAIL_ADDRESS, RFID_COLUMN_PIN, RFID_COLUMN_STATUS,
						RFID_COLUMN_EMAIL_FREQ, RFID_COLUMN_DECLINED, SV_COLUMN_TOKEN_COUNTER, SV_COLUMN_TOKEN_TYPE, SV_COLUMN_TOKEN_VALUE,
						SV_COLUMN_LOADED_FUNDS, SV_COLUMN_PIN, SV_COLUMN_EMAIL, RFID_COLUMN_CC_TYPE}, sWhere, new String[] {String.valueOf(rfidTag)}, null, null, null);
		
					 // The tag is the primary key, so at most one row can match, and zero matches
					 // leave the result null.
					 if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
						 cursor.moveToPosition(0);
						 wristInfo = new RFIDSVWristbandInfo();
						 wristInfo.setRFIDTag(cursor.getString(0));						
						 // The text "null" written by updateTagData comes back as Java null for
						 // email, pin, sv pin and sv email; the tag and cc type are returned as
						 // stored.
						 wristInfo.setEmailAddress("null".equals(cursor.getString(1))?null:cursor.getString(1));
						 wristInfo.setPin("null".equals(cursor.getString(2))?null:cursor.getString(2));
						 wristInfo.setStatus(cursor.getInt(3));
						 wristInfo.setEmailFrequency(cursor.getInt(4));
						 wristInfo.setDeclined(cursor.getInt(5));
						 wristInfo.setTokenCounter(cursor.getInt(6));
						 wristInfo.setTokenType(cursor.getInt(7));
						 wristInfo.setTokenValue(cursor.getDouble(8));
						 wristInfo.setLoadedFunds(cursor.getDouble(9));
						 wristInfo.setSvPin("null".equals(cursor.getString(10))?null:cursor.getString(10));
						 wristInfo.setSvEmail("null".equals(cursor.getString(11))?null:cursor.getString(11));
						 wristInfo.setCcType(cursor.getString(12));
					 }
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
					if(db != null) {
						db.close();
					}
				}			
			}
			return wristInfo;
		}
	}
	
	/**
	 * Counts sqlite_master entries of type table with this instance's table name; returns false
	 * when no table name was given.
	 */
	public boolean isTableAvailable() {
		boolean result = false;
		synchronized (RFIDStoredValueDBManager.class) {
			SQLiteDatabase db = this.getReadableDatabase();	
			if(tableName != null) {
				if(db != null && db.isOpen()) {
					Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] { "table", tableName });
					if (cursor.moveToFirst()) {
						int count = cursor.getInt(0);
						cursor.close();
						db.close();
						result=  count > 0;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the number of rows in this event's table, closing the database after counting.
	 */
	public long getCount() {
		synchronized (RFIDStoredValueDBManager.class) {
			SQLiteDatabase db = this.getReadableDatabase();		
			long count = DatabaseUtils.queryNumEntries(db, tableName);
			db.close();
			return count;
		}
	}
	
	/**
	 * Drops this event's table if present. SQL errors are logged rather than thrown, so a failed
	 * drop still returns true.
	 */
	public boolean dropTable() {
		synchronized (RFIDStoredValueDBManager.class) {
			SQLiteDatabase db = this.getWritableDatabase();
			String rawQuery = "DROP TABLE IF EXISTS '" + tableName + "'";
			try {
	            db.execSQL(rawQuery);
			} catch (SQLException e) {
				Logger.error(e);
			}
			db.close();
			return true;
		}
	}
}
