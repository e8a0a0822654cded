/*
 * Creates the batched_transactions table, keyed by an autoincrement id, with a non-null
 * transaction id, encrypted payload and integer type; the trigger step adds nothing. The CREATE
 * lacks IF NOT EXISTS, so it fails if the table already exists.
 */
package com.garbevia.bestring.sqlitedatabase;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseStructureCreator extends AndroidDatabaseUpgrade {

	@Override
	protected void upgradeTables(SQLiteDatabase dbManager) {
		StringBuffer statement = new StringBuffer();

		statement.append("CREATE TABLE batched_transactions (");
		statement.append("id integer primary key autoincrement, ");
		statement.append("transaction_id text not null, ");
		statement.append("encrypted_transaction text not null, ");
		statement.append("type int not null");
		statement.append(");");
		dbManager.execSQL(statement.toString());

	}

	@Override
	protected void upgradeTriggers(SQLiteDatabase dbManager) {
	}

}
