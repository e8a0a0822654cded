/*
 * Keeps RFID wristband records per event, one table per event inside a single SQLite file, and
 * returns single-tag lookups as an XML fragment. Operations open the database for their own work
 * and close it afterwards. Every method except createRFIDTable locks the class object, so
 * instances on different threads do not interleave. createRFIDTable must run before updateTagData
 * can insert.
 */
package com.garbevia.bestring.sqlitedatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.utilities.Logger;

public class RFIDDBManager extends SQLiteDBManager{

    private static final String RFID_DATABASE_NAME = "brrfiddata";

    /**
     * Every instance opens the same database file, so the table name alone separates one event's
     * data from another's.
     */
    public RFIDDBManager(Context context,String tName) {        super(context, RFID_DATABASE_NAME, tName);
    }

    /**
     * RFID column names
     */
    private static final String RFID_COLUMN_RFIDTAG = "rfidtag";
    private static final String RFID_COLUMN_EMAIL_ADDRESS = "emailaddress";
    private static final String RFID_COLUMN_PIN = "pin";
    private static final String RFID_COLUMN_STATUS = "status";
    private static final String RFID_COLUMN_EMAIL_FREQ = "emailfreq";
    private static final String RFID_COLUMN_DECLINED = "declined";


	/**
	 * Create RFIDTag table
	 * @return always true
	 */
    public boolean createRFIDTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        // create the RFID table if necessary
        final String CREATE_RFID_TABLE = "Create Table If Not Exists "+tableName + "( "+RFID_COLUMN_RFIDTAG + " text primary key, "+RFID_COLUMN_EMAIL_ADDRESS + " text, "+RFID_COLUMN_PIN + " text, "+
                RFID_COLUMN_STATUS + " int, "+RFID_COLUMN_EMAIL_FREQ+ " int, "+RFID_COLUMN_DECLINED + " int );";
        db.execSQL(CREATE_RFID_TABLE);

        db.close();
        return true;
    }


	/**
	 * Function to prepare the rfid data to be inserted
	 * @param linedata String Array size 6
	 * @param stmt statement to execute
	 */
    private void getTagDataToInsert(String[] linedata, SQLiteStatement stmt){
        // Fields are bound by position: the tag (uppercased), email and PIN, then status, email
        // frequency and declined parsed as longs. A line with fewer than six fields or a
        // non-numeric count throws.
        stmt.bindString(1, linedata[0].toUpperCase());
        stmt.bindString(2, linedata[1]);
        stmt.bindString(3, linedata[2]);
        stmt.bindLong(4, Long.parseLong(linedata[3]));
        stmt.bindLong(5, Long.parseLong(linedata[4]));
        stmt.bindLong(6, Long.parseLong(linedata[5]));
    }

	/**
	 * Store rfid tag data.
	 *
	 * @param tagData Newline separated lines of comma separated tag data
	 * @return nr. of updated tags
	 */
	public int updateTagData(String tagData) {
		synchronized (RFIDDBManager.class) {
			try{
				// Example: "ab1,x@y,1234,1,0,0\nCD2,z@y,5678,2,1,0" stores tags AB1 and CD2 and
				// returns 2. split drops trailing empty strings, so a final newline adds no line.
				String[] wristbandData = tagData.split("\n");
				db = this.getWritableDatabase();

				db.beginTransaction();
				// Replace into overwrites a row whose tag already exists instead of failing on the
				// duplicate key.
				SQLiteStatement insert = db.compileStatement("replace into "+tableName+"(rfidtag, emailaddress, pin, status, emailfreq, declined)  values (?,?,?,?,?,?)");
				try {
					for(String line : wristbandData){
						String[] linedata = line.split(",");
						getTagDataToInsert(linedata, insert);
						insert.execute();
						insert.clearBindings();
					}
				} finally {
					insert.close();
				}
				// Only reached when every line was inserted; if any line throws, endTransaction in
				// the finally block rolls back the whole batch and the exception propagates.
				db.setTransactionSuccessful();

				return wristbandData.length;
			}finally{
				if(db != null){
					if(db.isOpen()) {
						db.endTransaction();
						db.close();
					}
				}
			}
		}
    }

	/**
	 * Get info for given tagid
	 *
	 * @param tagId Id to find
	 * @return xml containing tag info
	 */
	public String getTagInfo(String tagId) {
		synchronized (RFIDDBManager.class) {
			Cursor cursor = null;
			String xmlString = null;
			// Returns null when the table is missing, which differs from the empty string returned
			// when no row matches.
			if (!isTableAvailable()) {
				return xmlString;
			}
			try {
				StringBuilder sb = new StringBuilder();
				db = this.getReadableDatabase();
				// The tag is compared as given; since updateTagData uppercases stored tags and
				// SQLite text equality is case-sensitive by default, callers must pass an
				// uppercase id.
				cursor = db.query(tableName, new String[]{RFID_COLUMN_RFIDTAG, RFID_COLUMN_EMAIL_ADDRESS, RFID_COLUMN_PIN, RFID_COLUMN_STATUS, RFID_COLUMN_EMAIL_FREQ, RFID_COLUMN_DECLINED},
						RFID_COLUMN_RFIDTAG+" = ?", new String[]{String.valueOf(tagId)}, null, null, null);

				// rfidtag is the primary key, so at most one row matches; the XML lists the six
				// columns in table order.
				if (cursor != null && cursor.getCount() == 1) {

					if(cursor.moveToFirst()) {
						cursor.moveToPosition(0);
						sb.append("<RFIDWristbandInfo>\n");
						sb.append("<RFIDTag>" + cursor.getString(0) + "</RFIDTag>\n");
						sb.append("<EmailAddress>" + cursor.getString(1) + "</EmailAddress>\n");
						sb.append("<PIN>" + cursor.getString(2) + "</PIN>\n");
						sb.append("<Status>" + cursor.getInt(3) + "</Status>\n");
						sb.append("<EmailFrequency>" + cursor.getInt(4) + "</EmailFrequency>\n");
						sb.append("<Declined>" + cursor.getInt(5) + "</Declined>\n");
						sb.append("</RFIDWristbandInfo>");
					}
				}

				xmlString = sb.toString();
			} finally {
				if (cursor != null) {
					if(!cursor.isClosed()) {
						cursor.close();
					}
				}
				if (db != null) {
					db.close();
				}
			}
			return xmlString;
		}
	}

    public boolean isTableAvailable(){
		synchronized (RFIDDBManager.class) {
			boolean available = false;
			db = this.getReadableDatabase();
			if (tableName != null) {
				if (db != null && db.isOpen()) {
					Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName});
					if (cursor.moveToFirst()) {
						int count = cursor.getInt(0);
						cursor.close();
						db.close();
						if (count > 0) {
							available = true;
						}
					}
				}
			}
			return available;
		}
    }

	public long getCount() {
		synchronized (RFIDDBManager.class) {
			long count = 0;
			db = this.getReadableDatabase();
			count = DatabaseUtils.queryNumEntries(db, tableName);
			db.close();
			return count;
		}
	}
	public boolean dropTable() {
		synchronized (RFIDDBManager.class) {
			SQLiteDatabase db = this.getWritableDatabase();
			// The name is quoted and IF EXISTS is used, so dropping an absent table is not an
			// error; any SQLException is logged and the method still returns true.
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
