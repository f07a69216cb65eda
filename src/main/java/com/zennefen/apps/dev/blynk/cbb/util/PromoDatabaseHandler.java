/*
 * Creates and versions the local SQLite store for promotion records: a single table whose column
 * names are public, so other code can read and write it with matching keys. getDBTableName
 * supplies the table name for creating, dropping and deleting, so all of them address the same
 * table. SQLiteOpenHelper runs onCreate, onUpgrade or onDowngrade itself the first time the
 * database is opened through getReadableDatabase or getWritableDatabase. A version change in
 * either direction drops the table and recreates it empty.
 */
package com.zennefen.apps.dev.blynk.cbb.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;

public class PromoDatabaseHandler extends SQLiteOpenHelper {

    private final String TAG = PromoDatabaseHandler.class.getName();
    /**
     * Changing this number makes existing installs run onUpgrade or onDowngrade at the next open,
     * and both discard every stored row.
     */
    private static final int DB_VERSION = 5;
    private static final String DB_NAME = "PromoDatabase.db";
    private static final String DB_TABLE = "promotable";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_VIDEO_LINK = "video_link";
    public static final String COLUMN_VIDEO_POS_X = "video_pos_x";
    public static final String COLUMN_VIDEO_POS_Y = "video_pos_y";
    public static final String COLUMN_VIDEO_SIZE_X = "video_size_x";
    public static final String COLUMN_VIDEO_SIZE_Y = "video_size_y";
    public static final String COLUMN_BACKGROUND_LINK = "background_link";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_ACTION = "action";
    public static final String COLUMN_HTML_CONTENT = "html_content";
    public static final String COLUMN_YOUTUBE = "youtube_url";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_AUDIO_URL = "audio_url";
    public static final String COLUMN_PRODUCT = "product";
    public static final String COLUMN_IMAGE_DISPLAY_URL = "image_display_url";
    public static final String COLUMN_LINK_TYPE = "link_type";
    public static final String COLUMN_LINK_URL = "link_url";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_LAST_VIEW_DATE = "last_viewed_date";
    public static final String COLUMN_ACTION_SUBCATEGORY = "action_subcategory_count";




    /**
     * Kept because the helper callbacks receive no Context, yet each needs one to compute the
     * table name.
     */
    private Context context;

    public PromoDatabaseHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Returns "promotable" whenever it returns, since the suffix added is empty. It still loads
     * the stored AppConfig, so a null config or a null companyId makes it throw a
     * NullPointerException.
     */
    public static String getDBTableName(Context context) {
        AppConfig appConfig = Util.getConfigFromPreference(context);
        appConfig.companyId.replaceAll("-", "");
        // the table name does not depend on the company id
        String companyId = "";
        String DBTableName = DB_TABLE + companyId;
        return DBTableName;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // IF NOT EXISTS lets onCreate run over an existing table without failing.
        String strQuery = "CREATE TABLE IF NOT EXISTS " + getDBTableName(this.context) + "(";
        // id is the primary key, so a second row with the same id is rejected unless the insert
        // names a conflict strategy such as replace.
        strQuery += COLUMN_ID + " TEXT primary key,";
        strQuery += COLUMN_TYPE + " INTEGER,";
        strQuery += COLUMN_NAME + " TEXT,";
        strQuery += COLUMN_DATE + " DATETIME,";
        strQuery += COLUMN_VIDEO_LINK + " TEXT,";
        strQuery += COLUMN_VIDEO_POS_X + " INTEGER,";
        strQuery += COLUMN_VIDEO_POS_Y + " INTEGER,";
        strQuery += COLUMN_VIDEO_SIZE_X + " INTEGER,";
        strQuery += COLUMN_VIDEO_SIZE_Y + " INTEGER,";
        strQuery += COLUMN_BACKGROUND_LINK + " TEXT,";
        strQuery += COLUMN_MESSAGE + " TEXT,";
        strQuery += COLUMN_ACTION + " TEXT,";
        strQuery += COLUMN_HTML_CONTENT + " TEXT,";
        strQuery += COLUMN_YOUTUBE + " TEXT,";
        strQuery += COLUMN_URL + " TEXT,";
        strQuery += COLUMN_AUDIO_URL + " TEXT,";
        strQuery += COLUMN_PRODUCT + " TEXT,";
        strQuery += COLUMN_IMAGE_DISPLAY_URL + " TEXT,";
        strQuery += COLUMN_LINK_TYPE + " TEXT,";
        strQuery += COLUMN_LINK_URL + " TEXT,";
        strQuery += COLUMN_CATEGORY + " TEXT,";
        strQuery += COLUMN_LAST_VIEW_DATE + " TEXT,";
        strQuery += COLUMN_ACTION_SUBCATEGORY + " TEXT";
        strQuery += ");";

        // A failure here is only logged, so the table may not exist afterwards and the error shows
        // up at the first query against it.
        try {
            sqLiteDatabase.execSQL(strQuery);
        } catch (Exception e) {
            Log.e("PromoDatabaseHandler", "sql exception ? " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Nothing is migrated: going from version 4 to 5, for example, drops the table with every
        // cached promotion, then onCreate builds it empty.
        String strQuery = "DROP TABLE IF EXISTS " + getDBTableName(this.context);
        sqLiteDatabase.execSQL(strQuery);

        onCreate(sqLiteDatabase);
        Log.e("PromoDatabaseHandler", "onDowngrade old=" + oldVersion + ", new=" + newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        String strQuery = "DROP TABLE IF EXISTS " + getDBTableName(this.context);
        sqLiteDatabase.execSQL(strQuery);

        onCreate(sqLiteDatabase);
        Log.e("PromoDatabaseHandler", "onDowngrade old=" + oldVersion + ", new=" + newVersion);
    }

    /**
     * The id is bound to the ? placeholder, so it is passed as a value rather than spliced into
     * the SQL. The caller supplies the open database and keeps it open, and an id that matches no
     * row deletes nothing.
     */
    public void deleteWhereId(String id, SQLiteDatabase sqLiteDatabase, Context context) {
        String query = "DELETE FROM " + getDBTableName(context) + " WHERE id=?";

        sqLiteDatabase.execSQL(query, new Object[]{id});
    }


}
