/*
 * Opens a SQLite database file through Android's SQLiteOpenHelper and creates one table per
 * company, with columns for guid, type, subject, date and two links. The table name comes from
 * getDBTableName, which reads the company id from stored app configuration on each call. As a
 * result onCreate, onUpgrade and onDowngrade all act on the table of the currently configured
 * company. Any change of version, up or down, drops that table and recreates it empty, so its
 * stored rows are lost.
 */
package com.zennefen.apps.dev.blynk.cbb.beacon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

public class BeaconSQLiteHandler extends SQLiteOpenHelper {
	private static final String DB_NAME = "BeaconSQLiteHandler.db";
	private static final int DB_VERSION = 5;

	private static final String DB_TABLE = "BeaconTable";
	public static final String COLUMN_GUID = "columnguid";
	public static final String COLUMN_TYPE = "columntype";
	public static final String COLUMN_SUBJECT = "columnsubject";
	public static final String COLUMN_DATE = "columndate";
	public static final String COLUMN_VIDEO_LINK = "columnvideolink";
	public static final String COLUMN_BACKGROUND_LINK = "columnbackgroundlink";
	
	// Table name is made per company: base name plus the company id without dashes
	public static String getDBTableName(Context context)
	{
		AppConfig config = Util.getConfigFromPreference(context);
		// For example, company id "ab-12-cd" gives the table name "BeaconTableab12cd".
		String replaced = config.companyId.replaceAll("-", "");
		String db = DB_TABLE + replaced;
		Log.e(BeaconSQLiteHandler.class.getSimpleName(),"returning DB_TABLE="+ db); 
		return db;
	}

	/**
	 * Kept so that the create and version callbacks, which run later when the database is opened,
	 * can resolve the table name.
	 */
	Context context;

	public BeaconSQLiteHandler(Context context) {
		// SQLiteOpenHelper compares DB_VERSION with the version stored in the file and calls
		// onUpgrade or onDowngrade when they differ.
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets this run again for a company whose table already exists. The guid
		// primary key rejects a second row with the same guid.
		String strQuery = "CREATE TABLE IF NOT EXISTS " + getDBTableName(context)
				+ "(" + COLUMN_GUID + " STRING primary key,"
				+ COLUMN_TYPE + " INTEGER,"
				+ COLUMN_SUBJECT + " TEXT,"
				+ COLUMN_DATE + " DATETIME,"
				+ COLUMN_VIDEO_LINK+ " TEXT,"
				+ COLUMN_BACKGROUND_LINK + " TEXT);";

		try {
			db.execSQL(strQuery);
		} catch (Exception ex) {
			Log.e("BeaconSQLiteHandler", "sql exception ? " + ex.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the current company's table is dropped; tables named for other company ids stay in
		// the file.
		db.execSQL("DROP TABLE IF EXISTS " + getDBTableName(context));
		onCreate(db);
		Log.e("", "onDowngrade old=" + oldVersion + ", new=" + newVersion);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + getDBTableName(context));
		onCreate(db);
		Log.e("", "onDowngrade old=" + oldVersion + ", new=" + newVersion);
	}
}
