/*
 * Defines the upgrade sequence: subclasses supply table and trigger statements, and
 * executeUpgradeStatements always runs tables before triggers.
 */
package com.garbevia.bestring.sqlitedatabase;

import android.database.sqlite.SQLiteDatabase;

public abstract class AndroidDatabaseUpgrade {
	
	protected abstract void upgradeTables(SQLiteDatabase dbManager);
	protected abstract void upgradeTriggers(SQLiteDatabase dbManager);
	public void executeUpgradeStatements(SQLiteDatabase dbManager) {
		upgradeTables(dbManager);
		upgradeTriggers(dbManager);
	}

}
