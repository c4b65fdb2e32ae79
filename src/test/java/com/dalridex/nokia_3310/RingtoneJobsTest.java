/*
 * Robolectric tests of what each main-list row can do: play and stop its sound, set it as
 * ringtone, notification or alarm through the row dialog, and assign it to a contact. Phone.Store
 * instances are registered as the media and contacts providers, so the tests can read back the
 * rows the app writes and compare them with the defaults RingtoneManager stores. The helpers click
 * a row button and drain the looper, press a button in the row dialog, read a play button's icon,
 * and find the single media row for a path. Permission flows are driven by granting in the shadow
 * application, or calling onRequestPermissionsResult, then pausing and resuming.
 */
package com.dalridex.nokia_3310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** The list's jobs: play and stop, set as ringtone, notification or alarm, assign to a contact. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneJobsTest {

	/**
	 * Reads the drawable resource the play button's background was inflated from; the tests use it
	 * to tell the play icon from the stop icon.
	 */
	static int playIcon(ListView list, int row) {
		return shadowOf(list.getChildAt(row).findViewById(R.id.btnPlay).getBackground()).getCreatedFromResId();
	}

	/**
	 * Rows are addressed by child position, which matches the list position only while every row
	 * is on screen. The idle afterwards lets work posted by the click run.
	 */
	static void clickRow(ListView list, int row, int button) {
		list.getChildAt(row).findViewById(button).performClick();
		Phone.idle();
	}

	@Test
	public void playAndStop() {
		// Each built-in sound gets a 600 ms length, so it ends by itself within the one second
		// idled further down.
		int[] sounds = {R.raw.ring_ring, R.raw.bleep, R.raw.old_tune};
		for (int sound : sounds) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
					Uri.parse("android.resource://com.dalridex.nokia_3310/" + sound)), new ShadowMediaPlayer.MediaInfo(600, 0));
		}
		MainActivity activity = Phone.start().get();
		ListView list = activity.findViewById(R.id.ringtoneList);

		clickRow(list, 0, R.id.btnPlay);
		assertTrue(activity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.stop_icon, playIcon(list, 0));
		// A second tap on the same row stops it; the player object stays, but it is not playing.
		clickRow(list, 0, R.id.btnPlay);
		assertFalse(activity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.play_icon, playIcon(list, 0));

		clickRow(list, 0, R.id.btnPlay);
		// Starting row 1 while row 0 plays moves the stop icon to row 1 and puts row 0 back to
		// play.
		clickRow(list, 1, R.id.btnPlay);
		assertTrue(activity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.play_icon, playIcon(list, 0));
		assertEquals(R.drawable.stop_icon, playIcon(list, 1));

		// The sound ends by itself: every row shows play, and the row plays again when tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(activity.mediaPlayer.isPlaying());
		for (int row = 0; row < sounds.length; row++) assertEquals(R.drawable.play_icon, playIcon(list, row));
		clickRow(list, 1, R.id.btnPlay);
		assertTrue(activity.mediaPlayer.isPlaying());
	}

	/**
	 * Opens the row dialog through the row's Using button, then presses one button inside it.
	 */
	static void chooseInRowDialog(MainActivity activity, int row, int button) {
		clickRow((ListView) activity.findViewById(R.id.ringtoneList), row, R.id.btnUsing);
		activity.rowDialog.findViewById(button).performClick();
		Phone.idle();
	}

	/**
	 * Returns null unless exactly one row has that path, so a duplicate insert fails the caller's
	 * comparison.
	 */
	static String mediaRowId(Phone.Store media, String path) {
		try (Cursor row = media.db.query("media", new String[]{"_id"}, "_data = ?", new String[]{path}, null, null, null)) {
			return row.moveToFirst() && row.getCount() == 1 ? row.getString(0) : null;
		}
	}

	@Test
	public void setAsRingtoneNotificationAndAlarm() {
		// Registered before start, so the app's media queries and inserts reach this store.
		Phone.Store media = Robolectric.setupContentProvider(Phone.Store.class, "media");
		ActivityController<MainActivity> controller = Phone.start(Phone.ALL_PERMISSIONS);
		MainActivity activity = controller.get();
		// A one-element array lets the anonymous listener set a flag that the test can read.
		final boolean[] interstitialShown = {false};
		MainActivity.interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				interstitialShown[0] = true;
			}
		});
		// Setting a built-in sound first copies it to this path, and the media row is keyed on it.
		File copy = new File(Environment.getExternalStorageDirectory(), "media/ringtone/ring_ring.mp3");
		int[] buttons = {R.id.btnSetRingtone, R.id.btnSetNotification, R.id.btnSetAlarm};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < buttons.length; i++) {
			chooseInRowDialog(activity, 0, buttons[i]);
			// The dialog title is the sound's name in quotes followed by a space.
			assertEquals("\"Ring Ring\" ", ((TextView) activity.rowDialog.findViewById(R.id.txtDialogTitle)).getText().toString());
			assertEquals(activity.getString(R.string.successfulInfo), ShadowToast.getTextOfLatestToast());
			// One MediaStore row for the copied file, made once and then reused.
			assertEquals(mediaRowId(media, copy.getAbsolutePath()),
					RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]).getLastPathSegment());
		}
		assertTrue(copy.length() > 0);
		assertFalse(interstitialShown[0]);
		// No interstitial close is seen right after the three sets, but one is after 3 s of looper
		// time, so the ad is shown on a delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(interstitialShown[0]);

		// The screen turns while the sound is being set: the result still comes.
		ShadowToast.reset();
		clickRow((ListView) activity.findViewById(R.id.ringtoneList), 1, R.id.btnUsing);
		activity.rowDialog.findViewById(R.id.btnSetRingtone).performClick();
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange recreates the activity while the set is in progress. The success
		// toast after idling shows that the result still reaches the user.
		controller.configurationChange(turned);
		Phone.idle();
		assertEquals(activity.getString(R.string.successfulInfo), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsRingtoneAsksForStorageAndWriteSettingsAndFailsWhenRefused() {
		Phone.Store media = Robolectric.setupContentProvider(Phone.Store.class, "media");
		ActivityController<MainActivity> controller = Phone.start();
		MainActivity activity = controller.get();
		Context app = RuntimeEnvironment.getApplication();

		// Without storage permission it asks, and the next resume after the grant sets the sound.
		chooseInRowDialog(activity, 0, R.id.btnSetRingtone);
		// 1002 is the storage request code, the same one the audio library item uses.
		assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The pending choice runs on resume once both storage permissions are granted; no
		// permission-result callback is sent.
		controller.pause().resume();
		Phone.idle();
		assertEquals(activity.getString(R.string.successfulInfo), ShadowToast.getTextOfLatestToast());
		assertEquals(mediaRowId(media, new File(Environment.getExternalStorageDirectory(), "media/ringtone/ring_ring.mp3").getAbsolutePath()),
				RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());

		// Without the write-settings grant its dialog shows, and OK opens the system screen.
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED makes the write-settings check fail, so the next choice shows the
		// explanation dialog instead of setting the sound.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		controller.pause().resume();
		chooseInRowDialog(activity, 1, R.id.btnSetRingtone);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.permission_write_setting_dialog_content), shadowOf(dialog).getMessage().toString());
		// Clears earlier starts so that the next one read is the settings screen.
		shadowOf(activity).clearNextStartedActivities();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// Back with the grant, the pending choice is replayed; the provider refuses the row: failure.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// With inserts refused, row 1's sound cannot get a media row, so replaying the choice
		// reports failure.
		media.refuseInserts = true;
		controller.pause().resume();
		Phone.idle();
		assertEquals(activity.getString(R.string.failInfo), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void assignToContact() {
		Phone.Store media = Robolectric.setupContentProvider(Phone.Store.class, "media");
		// A second Store, registered under the contacts authority. The rows below link phone 5 to
		// raw contact 7 and raw contact 7 to contact 3.
		Phone.Store contacts = Robolectric.setupContentProvider(Phone.Store.class, ContactsContract.AUTHORITY);
		contacts.db.execSQL("INSERT INTO phones VALUES (?, ?)", new Object[]{5, 7});
		contacts.db.execSQL("INSERT INTO raw_contacts VALUES (?, ?)", new Object[]{7, 3});
		contacts.db.execSQL("INSERT INTO contacts (_id) VALUES (?)", new Object[]{3});
		MainActivity activity = Phone.start(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).get();

		// Without contacts permission it asks: a denial shows the snackbar, a grant opens the picker.
		chooseInRowDialog(activity, 2, R.id.btnAssignToContact);
		// 1001 is the contacts request code.
		assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
		String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
		// With write denied the snackbar reminder shows. Once both are granted, the phone picker
		// opens with request code 100.
		activity.onRequestPermissionsResult(1001, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		Phone.idle();
		assertEquals(activity.getString(R.string.snackbar_read_contact_permission_remind),
				((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
		shadowOf(activity).clearNextStartedActivities();
		activity.onRequestPermissionsResult(1001, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(100, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.intent.getType());

		// The picked phone URI ends in 5. Contact 3, linked to it above, must get a
		// custom_ringtone ending in the media row id of the copied old_tune file.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "5")));
		Phone.idle();
		assertEquals(activity.getString(R.string.successfulInfo), ShadowToast.getTextOfLatestToast());
		String rowId = mediaRowId(media, new File(Environment.getExternalStorageDirectory(), "media/ringtone/old_tune.mp3").getAbsolutePath());
		try (Cursor contact = contacts.db.query("contacts", new String[]{"custom_ringtone"}, null, null, null, null, null)) {
			contact.moveToFirst();
			assertEquals(rowId, Uri.parse(contact.getString(0)).getLastPathSegment());
		}
	}
}
