/*
 * Opens the app's SQLite file and builds the single threealerts table that AlarmProvider reads and
 * writes. Its column names match the strings the provider and the dialog use in queries.
 */
package com.veldeto.threealerts.threealerts.databaseclasses;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "threealerts.db";
	/**
	 * When this number is above the version stored in the file, SQLiteOpenHelper calls onUpgrade
	 * the next time the database is opened.
	 */
	private static final int DB_VERSION = 4;
	private static final String TEXT_TYPE = " TEXT";
	private static final String INT_TYPE = " INTEGER";
	private static final String COMMA_SEP = ",";
	/**
	 * _id is declared INTEGER PRIMARY KEY, so SQLite assigns it on insert; the provider returns
	 * that value as the row id.
	 */
	private static final String SQL_CREATE_ENTRIES = "CREATE TABLE "
			+ "threealerts"
			+ " ("
			+ "_id"
			+ " INTEGER PRIMARY KEY" + COMMA_SEP
			+ "HOUR"
			+ INT_TYPE + COMMA_SEP + "MINUTES" + INT_TYPE
			+ COMMA_SEP + "YEAR" + INT_TYPE + COMMA_SEP
			+ "MONTH" + INT_TYPE + COMMA_SEP
			+ "DAY" + INT_TYPE + COMMA_SEP
			+ "REPEATING_DAYS" + TEXT_TYPE + COMMA_SEP
			+ "REMINDER" + TEXT_TYPE + COMMA_SEP
			+ "WEBSITE_URL" + TEXT_TYPE + COMMA_SEP
			+ "IMAGE_PATH" + TEXT_TYPE + COMMA_SEP
			+ "IMAGE_URL" + TEXT_TYPE + COMMA_SEP
			+ "ENABLED" + TEXT_TYPE + COMMA_SEP
			+ "ADDED_ON" + TEXT_TYPE + COMMA_SEP
			+ "OWNER" + TEXT_TYPE+COMMA_SEP
			+ "TOKEN" + TEXT_TYPE + COMMA_SEP
			+ "EXTERNAL_TOKEN" + TEXT_TYPE + COMMA_SEP
			+ "UPLOADED" + TEXT_TYPE + COMMA_SEP
			+ "NOT_SHARED" + TEXT_TYPE + COMMA_SEP
			+ "TOKEN_NAME" + TEXT_TYPE + COMMA_SEP
            + "SERVER_ID" + INT_TYPE + COMMA_SEP
			+ "JUST_FIRED" + TEXT_TYPE + COMMA_SEP
			+ "PRIORITY" + INT_TYPE
			+ " )";
	private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS "
			+ "threealerts";

	DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_ENTRIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVers, int newVers) {
		// Any upgrade drops the table and rebuilds it empty with the current columns, whatever the
		// old version was.
		db.execSQL(SQL_DELETE_ENTRIES);
		this.onCreate(db);
	}
}
