/*
 * Manages a SQLite file holding one table of geofence records, whose name ends with the configured
 * company id. That id is read from preferences each time the table name is resolved, so different
 * company ids get separate tables in the same file. When the stored schema version differs from
 * DB_VERSION in either direction, the current company's table is dropped and rebuilt empty through
 * onCreate. The column name constants are public and match the create statement exactly.
 */
package com.zennefen.apps.dev.blynk.cbb.geofence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zennefen.apps.dev.blynk.cbb.bean.AppConfig;
import com.zennefen.apps.dev.blynk.cbb.util.Util;

public class GeofenceDatabaseHandler extends SQLiteOpenHelper
{
	 
	/* Database Version */
    private static final int DB_VERSION = 5;
     
    /* Database Name */
    private static final String DB_NAME = "Geofence.db"; 
     
    /* Geofence table name */
    private static final String DB_TABLE = "GeofenceTable";
    
    /**
     * Kept so that getDBTableName can read the app config when a lifecycle callback runs.
     * SQLiteOpenHelper opens the file lazily, so those callbacks can run long after construction.
     */
    private Context context;

    /* Geofence Table Columns names */
    public static final String COLUMN_ID = "ID";
    /**
     * Each constant is the exact SQL column name used in the create statement. Renaming one
     * changes the schema, and installed databases only pick up the change when a DB_VERSION change
     * triggers the drop and rebuild.
     */
    public static final String COLUMN_CREATED_BY = "CreatedBy";
    public static final String COLUMN_DATE_CREATED = "DateCreated";
    public static final String COLUMN_LATITUDE = "Latitude";
    public static final String COLUMN_LONGITUDE = "Longitude";
    public static final String COLUMN_RADIUS_FROM_EPICENTER = "RadiusFromEpicenter";
    public static final String COLUMN_GEOFENCE_NAME = "GeofenceName";

    public static final String COLUMN_VALIDITY_START = "ValidityStart";
    public static final String COLUMN_VALIDITY_END = "ValidityEnd";
    public static final String COLUMN_COMPANY_ID = "CompanyId";
    public static final String COLUMN_COMPANY = "Company";
    public static final String COLUMN_CAMPAIGN = "Campaign";
    public static final String COLUMN_ACTION_SUMMARY = "ActionSummary";
    public static final String COLUMN_ENTRANCE_ACTION = "EntranceAction";
     
    public static final String COLUMN_ID1 = "ID1";
    public static final String COLUMN_CREATED_BY1 = "CreatedBy1";
    public static final String COLUMN_DATE_CREATED1 = "DateCreated1";
    public static final String COLUMN_ACTION = "Action";
    public static final String COLUMN_ACTION_NAME = "ActionName";

    public static final String COLUMN_YOUTUBE_VIDEO_URL = "YoutubeVideoURL";
    public static final String COLUMN_VIDEO_FILE = "VideoFile";
    public static final String COLUMN_VIDEO_POS_X = "VideoPosX";
    public static final String COLUMN_VIDEO_POS_Y = "VideoPosY";
    public static final String COLUMN_VIDEO_SIZE_X = "VideoSizeX";
    public static final String COLUMN_VIDEO_SIZE_Y = "VideoSizeY";
    public static final String COLUMN_VIDEO_LINK = "Videolink";
    public static final String COLUMN_AUDIO_FILE = "AudioFile";
    public static final String COLUMN_MESSAGE = "Message";
    public static final String COLUMN_BACKGROUND_IMAGE = "BackgroundImage";
    public static final String COLUMN_REMARKS = "Remarks";

    public static final String COLUMN_LINK_TYPE = "LinkType";
    public static final String COLUMN_LINK_URL = "LinkURL";
    public static final String COLUMN_PRODUCT = "Product";
    public static final String COLUMN_APP = "App";
    public static final String COLUMN_EMAIL = "Email";
    public static final String COLUMN_URL = "URL";
    public static final String COLUMN_HTML_CONTENT = "HTMLContent";
    public static final String COLUMN_FULL_DESCRIPTION = "FullDescription";
    public static final String COLUMN_AUDIO_FILE_URL = "AudioFileURL";
    public static final String COLUMN_BACKGROUND_IMAGE_URL = "BackgroundImageURL";
    public static final String COLUMN_IMAGE_TO_DISPLAY = "ImageToDisplay";
    public static final String COLUMN_IMAGE_TO_DISPLAY_URL = "ImageToDisplayURL";
    public static final String COLUMN_COMPONENT_LICENSE_ID = "ComponentLicenseID";
    public static final String COLUMN_COMPONENT_NAME = "ComponentName";
    public static final String COLUMN_CATEGORY = "Category";
    public static final String COLUMN_ACTION_SUBCATEGORIES_COUNT = "ActionSubcategoriescount";

     
    /* Constructor */
    public GeofenceDatabaseHandler(Context context) 
    {
        // Passing null for the cursor factory uses the default cursor. The helper compares version
        // 5 against the version stored in the file to choose between onCreate, onUpgrade and
        // onDowngrade.
        super(context, DB_NAME, null, DB_VERSION);
        this.context= context;
    }
 
	 
    /**
     * Runs when the database file is first created, and is also called directly by onUpgrade and
     * onDowngrade after the table is dropped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
    	// The trailing numbers are zero-based column positions, which match cursor indexes for
    	// SELECT * in declaration order. Under SQLite's affinity rules the declared type STRING
    	// gets NUMERIC affinity, so a purely numeric text such as "42" is stored as the integer
    	// 42. IF NOT EXISTS makes a repeated call a no-op while the table exists.
    	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + getDBTableName(context)
   		 + "(" +
    			
    			 COLUMN_ID + " STRING," +				// 0
    			 COLUMN_CREATED_BY + " STRING," +		// 1
                 COLUMN_DATE_CREATED + " TEXT," +		// 2
                 COLUMN_LATITUDE + " REAL," +			// 3
                 COLUMN_LONGITUDE + " REAL," +			// 4
                 COLUMN_RADIUS_FROM_EPICENTER + " INTEGER," +	// 5
                 COLUMN_GEOFENCE_NAME + " TEXT," +		// 6
                 
                 COLUMN_VALIDITY_START + " STRING," +	// 7
                 COLUMN_VALIDITY_END + " STRING," +		// 8
                 COLUMN_COMPANY_ID + " STRING," +		// 9
                 COLUMN_COMPANY + " STRING," +			// 10
                 COLUMN_CAMPAIGN + " STRING," +			// 11
                 COLUMN_ACTION_SUMMARY + " STRING," +	// 12
                 COLUMN_ENTRANCE_ACTION + " INTEGER," +		// 13
                 
                 COLUMN_ID1 + " STRING," +				// 14
                 COLUMN_CREATED_BY1 + " STRING," +		// 15
                 COLUMN_DATE_CREATED1 + " STRING," +	// 16
                 COLUMN_ACTION + " STRING," +				// 17
                 COLUMN_ACTION_NAME + " STRING," +		// 18
                 
                 COLUMN_YOUTUBE_VIDEO_URL + " STRING," +	// 19
                 COLUMN_VIDEO_FILE + " STRING," +	// 20
                 COLUMN_VIDEO_POS_X + " INTEGER," +	// 21
                 COLUMN_VIDEO_POS_Y + " INTEGER," +	// 22
                 
                 COLUMN_VIDEO_SIZE_X + " INTEGER," +	// 23
                 COLUMN_VIDEO_SIZE_Y + " INTEGER," +	// 24
                 COLUMN_VIDEO_LINK + " STRING," +	// 25
                 COLUMN_AUDIO_FILE + " STRING," +	// 26
                 COLUMN_MESSAGE + " STRING," +	// 27
                 COLUMN_BACKGROUND_IMAGE + " STRING," +	// 28
                 COLUMN_REMARKS + " STRING," +	// 29
                 
                 COLUMN_LINK_TYPE + " STRING," +	// 30
                 COLUMN_LINK_URL + " STRING," +	// 31
                 COLUMN_PRODUCT + " STRING," +	// 32
                 COLUMN_APP + " STRING," +	// 33
                 COLUMN_EMAIL + " STRING," +	// 34
                 COLUMN_URL + " STRING," +	// 35
                 COLUMN_HTML_CONTENT + " STRING," +	// 36
                 COLUMN_FULL_DESCRIPTION + " STRING," +	// 37
                 COLUMN_AUDIO_FILE_URL + " STRING," +	// 38
                 COLUMN_BACKGROUND_IMAGE_URL + " STRING," +	// 39
                 COLUMN_IMAGE_TO_DISPLAY + " STRING," +	// 40
                 COLUMN_IMAGE_TO_DISPLAY_URL + " STRING," +	// 41
                 COLUMN_COMPONENT_LICENSE_ID + " STRING," +	// 42
                 COLUMN_COMPONENT_NAME + " STRING," +	// 43
                 COLUMN_CATEGORY + " STRING," +	// 44
                 COLUMN_ACTION_SUBCATEGORIES_COUNT + " INTEGER" +	// 45
                 ");";
    	
    	// A failure is only logged, so the open still completes and the new version is recorded.
    	// The table can then stay missing until the version number changes again.
    	try
    	{
    		db.execSQL(CREATE_TABLE);
    	}
    	catch(Exception ee)
    	{
    		Log.e("GeofenceDatabaseHandler", "sql exception ? " + ee.getMessage());
    	}
 
        
    }
    
    /**
     * Builds the per-company table name by appending the config's companyId to "GeofenceTable". It
     * needs only a Context, not a helper instance. A null config or companyId throws
     * NullPointerException.
     */
    public static String getDBTableName(Context context)
    {
    	AppConfig config = Util.getConfigFromPreference(context);
    	// Hyphens are removed because the name is spliced into SQL unquoted, where a hyphen would
    	// parse as a minus sign. For example, companyId "ab-12-cd" gives "GeofenceTableab12cd".
    	String cid = config.companyId.replaceAll("-", "");
    	String result = DB_TABLE + cid;
    	return result;
    }
 
    /**
     * Any version increase drops and recreates the table, so every stored geofence row for the
     * current company is lost. Tables created under other company ids are left untouched in the
     * file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + getDBTableName(context));

        // Create tables again
        onCreate(db);
        // Logs both version numbers at error level after the rebuild.
        Log.e("GeofenceDatabaseHandler", "onDowngrade old=" + oldVersion + ", new=" + newVersion);
    }
    /**
     * Overridden because SQLiteOpenHelper's default onDowngrade throws an exception. Here a
     * DB_VERSION lower than the stored version rebuilds the table the same way as an upgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + getDBTableName(context));

        // Create tables again
        onCreate(db);
        
        Log.e("GeofenceDatabaseHandler", "onDowngrade old=" + oldVersion + ", new=" + newVersion);
    }

}
