/*
 * Helpers that stand in for the device. start mounts external storage, grants the listed
 * permissions, runs background tasks on the caller's thread, launches MainActivity as the launcher
 * would and then drains the main looper. idle is the shared way to run pending main-thread work.
 * Store is a ContentProvider backed by an in-memory SQLite database. Tests register it under the
 * media or contacts authority, so the app's queries, inserts and updates hit real rows that the
 * tests then read through db.
 */
package com.dalridex.nokia_3310;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/**
 * The phone's part in the tests: mounted storage, the permissions the user granted, the launch as
 * the launcher does it, and the phone's providers.
 */
class Phone {

	/**
	 * Every permission the app asks for; tests pass this to start to act as a user who granted
	 * them all.
	 */
	static final String[] ALL_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO};

	/**
	 * Permissions that are not listed stay denied, so start() with no arguments acts as a user who
	 * has granted nothing yet.
	 */
	static ActivityController<MainActivity> start(String... granted) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
		// Background tasks run at once; their results still come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Drains what onCreate and the finished tasks posted, so the list is ready when start
		// returns.
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A media or contacts provider as a phone below API 29 has it: rows kept in SQLite, _data
	 * included. Media rows are one table; contacts have phones, raw_contacts and contacts.
	 */
	public static class Store extends ContentProvider {
		/**
		 * Package-visible so tests can seed and read rows directly, without going through the
		 * provider.
		 */
		SQLiteDatabase db;
		/**
		 * When true, insert returns null instead of adding a row, acting like a provider that
		 * refuses the write.
		 */
		boolean refuseInserts;

		@Override
		public boolean onCreate() {
			// Passing null gives an in-memory database that lives as long as this provider.
			db = SQLiteDatabase.create(null);
			// Columns other than the ids have no declared type, so SQLite keeps each value the app
			// puts as given.
			db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data, title, title_key, mime_type,"
					+ " _size, artist, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER, is_drm INTEGER)");
			db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, raw_contact_id)");
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id)");
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, custom_ringtone)");
			return true;
		}

		/**
		 * Maps a URI to a table name. Any authority ending in "media" uses media. Otherwise the
		 * last path segment names the table, or the segment before it when the last one is a
		 * numeric id; for example, phones/5 gives phones.
		 */
		private static String table(Uri uri) {
			List<String> path = uri.getPathSegments();
			if (uri.getAuthority().endsWith("media")) return "media";
			return TextUtils.isDigitsOnly(uri.getLastPathSegment()) ? path.get(path.size() - 2) : uri.getLastPathSegment();
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A URI ending in a numeric id overrides any selection with a match on that _id.
			if (TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
				selection = "_id = ?";
				args = new String[]{uri.getLastPathSegment()};
			}
			return db.query(table(uri), projection, selection, args, null, null, sortOrder);
		}

		@Override
		public String getType(Uri uri) {
			// The MIME type comes from the mime_type column of the first matching row; with no row
			// the result is null.
			try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
				return cursor.moveToFirst() ? cursor.getString(0) : null;
			}
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new URI is the request URI plus the SQLite rowid, which equals _id for an
			// INTEGER PRIMARY KEY column.
			return refuseInserts ? null : ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Ignores the caller's selection and updates only the row whose _id is the URI's last
			// segment, so updates must target a row URI.
			return db.update(table(uri), values, "_id = ?", new String[]{uri.getLastPathSegment()});
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Deletes nothing and reports 0 rows.
			return 0;
		}
	}
}
