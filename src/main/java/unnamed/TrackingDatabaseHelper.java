package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Writes the apps to track into the usage database, one row per app id.
 */
public class TrackingDatabaseHelper extends UsageDatabaseHelper {

    private static TrackingDatabaseHelper helper;

    private TrackingDatabaseHelper(Context context) {
        super(context);
    }

    /**
     * One helper per process. It is built on the application context, so no activity is held.
     * synchronized keeps two threads from creating two helpers.
     */
    public static synchronized TrackingDatabaseHelper getHelper(Context context) {
        if (helper == null) {
            helper = new TrackingDatabaseHelper(context.getApplicationContext());
        }
        return helper;
    }

    /** Inserts the app's row, or replaces it when the app is already tracked. */
    public void insertAppToTrack(Context context, PromotedApp promotedApp) {
        ContentValues values = new ContentValues();
        values.put("app_id", promotedApp.appId);
        values.put("played_secs", promotedApp.playedSecs);
        values.put("current_level", promotedApp.currentLevel);
        values.put("last_time_booked", promotedApp.lastTimeBooked);
        values.put("installed", promotedApp.installed);
        // Epoch milliseconds, or NULL.
        values.put("candidate_date", promotedApp.candidateDate == null ? null : promotedApp.candidateDate.getTime());
        values.put("max_level", promotedApp.maxLevel);
        values.put("max_level_time", promotedApp.maxLevelTime);
        values.put("current_level_time", promotedApp.currentLevelTime);
        // app_id is UNIQUE, so an existing row for the app is deleted and a new one inserted, with
        // a new id.
        getWritableDatabase().insertWithOnConflict(TABLE_TRACKED_APPS, "id", values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
