package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.miralor.aqt.database.AQTUsageDatabaseContentProvider;

/**
 * Opens the usage database: the table of the apps whose use is tracked.
 */
public class UsageDatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_TRACKED_APPS = "tracked_apps";

    public UsageDatabaseHelper(Context context) {
        // Version 1. Raising it calls onUpgrade, which leaves the table as it is.
        super(context, AQTUsageDatabaseContentProvider.USAGE_DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE app_id is what lets insertAppToTrack replace an app's row instead of adding a
        // second one.
        db.execSQL("CREATE TABLE " + TABLE_TRACKED_APPS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "app_id TEXT NOT NULL UNIQUE, "
                + "played_secs INTEGER, "
                + "current_level INTEGER, "
                + "last_time_booked INTEGER, "
                + "installed INTEGER, "
                + "candidate_date INTEGER, "
                + "max_level INTEGER, "
                + "max_level_time INTEGER, "
                + "current_level_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
