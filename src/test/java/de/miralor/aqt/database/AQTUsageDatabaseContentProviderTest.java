package de.miralor.aqt.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.miralor.applike.utils.DeviceUtils;

@RunWith(RobolectricTestRunner.class)
public class AQTUsageDatabaseContentProviderTest {

    /**
     * This is the only form accepted: tracked_apps followed by the database name.
     */
    private static final Uri TRACKED_APPS = Uri.parse("content://" + AQTUsageDatabaseContentProvider.AUTHORITY
            + "/tracked_apps/" + AQTUsageDatabaseContentProvider.USAGE_DATABASE_NAME);

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private Uri insert(String appId, int playedSecs) {
        ContentValues values = new ContentValues();
        values.put("app_id", appId);
        values.put("played_secs", playedSecs);
        return resolver.insert(TRACKED_APPS, values);
    }

    private String appIds(String selection, String[] selectionArgs, String sortOrder) {
        StringBuilder appIds = new StringBuilder();
        try (Cursor cursor = resolver.query(TRACKED_APPS, new String[]{"app_id"}, selection, selectionArgs, sortOrder)) {
            while (cursor.moveToNext()) {
                appIds.append(cursor.getString(0)).append(' ');
            }
        }
        return appIds.toString().trim();
    }

    @Test
    public void servesTheTrackedAppsTableThroughAContentResolver() {
        // Each insert returns its row id as the "row" query parameter, counting from 1 in this
        // test's fresh database.
        assertEquals("1", insert("com.a", 10).getQueryParameter("row"));
        assertEquals("2", insert("com.b", 20).getQueryParameter("row"));
        insert("com.c", 3);

        // com.c at 3 is filtered out, and com.b at 20 sorts before com.a at 10.
        assertEquals("com.b com.a", appIds("played_secs > ?", new String[]{"5"}, "played_secs DESC"));

        ContentValues played = new ContentValues();
        played.put("played_secs", 30);
        // com.a at 10 and com.c at 3 are below 15, so both are set to 30.
        assertEquals(2, resolver.update(TRACKED_APPS, played, "played_secs < ?", new String[]{"15"}));
        assertEquals("com.a com.c", appIds("played_secs = ?", new String[]{"30"}, "app_id"));

        assertEquals(2, resolver.delete(TRACKED_APPS, "played_secs = ?", new String[]{"30"}));
        assertEquals("com.b", appIds(null, null, null));
    }

    @Test
    public void rejectsUrisOfAnotherForm() {
        Uri unknown = Uri.parse("content://" + AQTUsageDatabaseContentProvider.AUTHORITY + "/tracked_apps");
        for (Runnable call : new Runnable[]{
                () -> resolver.insert(unknown, new ContentValues()),
                () -> resolver.query(unknown, null, null, null, null),
                () -> resolver.update(unknown, new ContentValues(), null, null),
                () -> resolver.delete(unknown, null, null)}) {
            // The message starts with "Unknown uri " followed by the URI.
            assertTrue(assertThrows(IllegalArgumentException.class, call::run).getMessage().startsWith("Unknown uri " + unknown));
        }
    }

    /**
     * Bookings cover levels 1 to 3 with 600, 1800 and 2400 seconds; status seconds are always 40.
     */
    private static String details(String appId, int level, String lastBookedAt, String installedAt) {
        return "{\"app_id\":\"" + appId + "\",\"status\":{\"level\":" + level + ",\"seconds\":40},"
                + "\"usage_booking_data\":[{\"level\":1,\"seconds\":600},{\"level\":2,\"seconds\":1800},{\"level\":3,\"seconds\":2400}],"
                + "\"usage_booking_last_at\":\"" + lastBookedAt + "\",\"installed_at\":\"" + installedAt + "\"}";
    }

    private ContentValues row(String appId) {
        try (Cursor cursor = resolver.query(TRACKED_APPS, null, "app_id = ?", new String[]{appId}, null)) {
            // There is exactly one row per app id.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            return row;
        }
    }

    @Test
    public void insertGameToTrackWritesOneRowPerAppReadBackThroughTheProvider() {
        DeviceUtils.insertGameToTrack(context, details("com.example.game", 3, "2026-03-01 12:00:00", "2026-01-02 03:04:05"), true);

        ContentValues game = row("com.example.game");
        // At level 3, played_secs is the 1800 booked for level 2 plus 40. current_level_time is
        // level 3's 2400, and the max fields come from the highest booked level.
        assertEquals(1840, (int) game.getAsInteger("played_secs"));
        assertEquals(3, (int) game.getAsInteger("current_level"));
        // The booking time read as UTC, in epoch milliseconds.
        assertEquals(1772366400000L, (long) game.getAsLong("last_time_booked"));
        // installed is 1 because installed_at is set.
        assertEquals(1, (int) game.getAsInteger("installed"));
        assertEquals(3, (int) game.getAsInteger("max_level"));
        assertEquals(2400, (int) game.getAsInteger("max_level_time"));
        assertEquals(2400, (int) game.getAsInteger("current_level_time"));

        // The same app again replaces its row; not installed yet, it is a candidate from now.
        long before = System.currentTimeMillis();
        DeviceUtils.insertGameToTrack(context, details("com.example.game", 1, "", ""), true);
        game = row("com.example.game");
        // Level 1 has no lower booking, so only the 40 status seconds count. An empty booking time
        // stores 0.
        assertEquals(40, (int) game.getAsInteger("played_secs"));
        assertEquals(600, (int) game.getAsInteger("current_level_time"));
        assertEquals(0L, (long) game.getAsLong("last_time_booked"));
        assertEquals(0, (int) game.getAsInteger("installed"));
        assertTrue(game.getAsLong("candidate_date") >= before);

        // Level 0 has no booking entry: the parser rejects the JSON and nothing is written.
        DeviceUtils.insertGameToTrack(context, details("com.other.game", 0, "", ""), true);
        assertEquals("com.example.game", appIds(null, null, null));
    }
}
