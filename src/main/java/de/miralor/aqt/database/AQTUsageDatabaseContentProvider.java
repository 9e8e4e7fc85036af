/*
 * Exposes SQLite tables through an Android content provider. onCreate builds the URI matcher and
 * database helper. Delete, insert, query and update each check the URI against one two-segment
 * pattern, take the table from the first segment, and pass the caller's selection, values and sort
 * order to SQLiteDatabase. Queries open the database readable and the other operations open it
 * writable, both through one synchronized accessor.
 */
package de.miralor.aqt.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;

import unnamed.UsageDatabaseHelper;

public class AQTUsageDatabaseContentProvider extends ContentProvider {
 	
 	public AQTUsageDatabaseContentProvider() {		
	}
 	
 	public static final String AUTHORITY = "online.appstation.app.aqt.database.AQTUsageDatabaseContentProvider";
 	public static final String KEY_DATABASE = "aqt_database";
 	public static final String USAGE_DATABASE_NAME = "aqt_usage";
 	
 	/**
 	 * Any URI that is not this authority plus exactly two path segments yields NO_MATCH, and the
 	 * methods then throw.
 	 */
 	private UriMatcher uriMatcher;
 	
 	private UsageDatabaseHelper databaseHelper;
 	
 	// Match code for URIs of the form <table>/<database>
 	private static final int CONTENT_TABLES = 69889;
 	
 	/**
 	 * Synchronized so that helper open calls from concurrent provider threads run one at a time.
 	 */
 	private synchronized SQLiteDatabase getDatabase(boolean writeable) {
 		if (writeable)
 			return databaseHelper.getWritableDatabase();
 		else
 			return databaseHelper.getReadableDatabase();
 	}
 	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.d("AQTDatabase", "delete(" + uri + ", " + selection + ", " + Arrays.toString(selectionArgs) + ")");
		
		if (uriMatcher.match(uri) == CONTENT_TABLES) {
 			String table = uri.getPathSegments().get(0);
 			String database = uri.getPathSegments().get(1);
 			
 			if (table == null)
 				throw new IllegalArgumentException("Unsupported uri " + uri);
 			if (database == null)
 				throw new IllegalArgumentException("no database specified");
 			
 			// Returns the count of rows removed; a null selection deletes every row of the table.
 			return getDatabase(true).delete(table, selection, selectionArgs);
		} else {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		// The same item type is returned for every URI, matched or not.
		return "vnd.android.cursor.item/vnd.online.appstation.app.aqt.database.AQTUsageDatabaseContentProvider.item";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowID = 0;
		Uri rowURI;
 		
 		if (uriMatcher.match(uri) == CONTENT_TABLES) {
 			String table = uri.getPathSegments().get(0);
 			String database = uri.getPathSegments().get(1);

 			if (table == null)
 				throw new IllegalArgumentException("Unsupported uri " + uri);
 			if (database == null)
 				throw new IllegalArgumentException("no database specified");
 			
 			// insertOrThrow raises SQLException rather than returning -1; "id" is the null-column
 			// hack used when values is empty.
 			rowID = getDatabase(true).insertOrThrow(table, "id", values);
 			// A new row id of 7 yields the request URI with ?row=7 appended.
 			rowURI = uri.buildUpon().appendQueryParameter("row", String.valueOf(rowID)).build();
 		} else {
 			throw new IllegalArgumentException("Unknown uri " + uri);
 		}
 		
 		return rowURI;
	}

	@Override
	public boolean onCreate() {
 		// The null checks stop a repeated call from replacing the matcher or helper, which every
 		// other method needs set.
 		if (uriMatcher == null) {
 			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
 			// Each * stands for exactly one path segment, so t/d matches but t or t/d/e does not.
 			uriMatcher.addURI(AUTHORITY, "*/*", CONTENT_TABLES);
 		}
 		if (databaseHelper == null){
 			databaseHelper = new UsageDatabaseHelper(getContext());
 		}
 		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
 		String groupBy;
 		String having;
 		String table;

 		if (uriMatcher.match(uri) == CONTENT_TABLES) {
 			table = uri.getPathSegments().get(0);
 			String database = uri.getPathSegments().get(1);
 			
 			if (table == null)
 				throw new IllegalArgumentException("Unsupported uri " + uri);
 			if (database == null)
 				throw new IllegalArgumentException("no database specified");
 			
 			groupBy = null;
 			having = null;
 		} else 
 			throw new IllegalArgumentException("Unknown uri " + uri);
 		
 		return getDatabase(false).query(table, projection, selection, selectionArgs, groupBy, having, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (uriMatcher.match(uri) == CONTENT_TABLES) {
 			String table = uri.getPathSegments().get(0);
 			String database = uri.getPathSegments().get(1);
 			
 			if (table == null)
 				throw new IllegalArgumentException("Unsupported uri " + uri);
 			if (database == null)
 				throw new IllegalArgumentException("no database specified");
			
 			return getDatabase(true).update(table, values, selection, selectionArgs);
		} else {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

}
