/*
 * Robolectric tests that follow MainActivity's drawer into the audio library and the recorder.
 * openDrawerItem triggers a navigation menu item by id and drains the looper; other test classes
 * reuse it. The library test seeds two media rows, checks the storage-permission gate, then builds
 * SelectRingtoneActivity from the captured intent and follows a tap to the editor intent. The
 * recorder test builds EditRingtoneActivity from the drawer's intent and records through the
 * shadow recorder. It then writes bytes to the recorder's output file and checks the MediaStore
 * row and default ringtone that saving produces.
 */
package com.dalridex.nokia_3310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/** The drawer's audio library and recorder, as a user goes to them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	static void openDrawerItem(MainActivity activity, int id) {
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
		Phone.idle();
	}

	@Test
	public void audioLibraryListsTheSoundsAndOpensOneInTheEditor() {
		Phone.Store media = Robolectric.setupContentProvider(Phone.Store.class, "media");
		for (String title : new String[]{"Song A", "Song B"}) {
			ContentValues values = new ContentValues();
			values.put("title", title);
			// The paths are only strings in the rows; no files are created, and the library only
			// reads the rows.
			values.put("_data", "/sdcard/Music/" + title + ".mp3");
			media.db.insert("media", null, values);
		}
		// Only RECORD_AUDIO is granted, so the storage permissions are still missing.
		ActivityController<MainActivity> main = Phone.start(Manifest.permission.RECORD_AUDIO);

		// Without storage permission the drawer item asks for it, and the next resume opens the list.
		openDrawerItem(main.get(), R.id.nav_audio_library);
		assertEquals(1002, shadowOf(main.get()).getLastRequestedPermission().requestCode);
		shadowOf(main.get()).getNextStartedActivity(); // the system's permission dialog
		// Nothing else was started: the library waits for the grant.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Granting alone opens nothing; the list opens on the resume that follows.
		main.pause().resume();
		Intent library = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(SelectRingtoneActivity.class.getName(), library.getComponent().getClassName());

		SelectRingtoneActivity libraryActivity = Robolectric.buildActivity(SelectRingtoneActivity.class, library).setup().get();
		Phone.idle();
		ListView list = libraryActivity.findViewById(R.id.audioList);
		assertEquals(2, list.getChildCount());
		// Child 1 is Song B, the second row read from the store.
		assertEquals("Song B", ((TextView) list.getChildAt(1)).getText().toString());
		shadowOf(list).performItemClick(1);
		Intent edit = shadowOf(libraryActivity).getNextStartedActivity();
		assertEquals(EditRingtoneActivity.class.getName(), edit.getComponent().getClassName());
		// The tapped row's path travels as file_name, and no action_type is sent, so the editor
		// opens the file with recording hidden.
		assertEquals("/sdcard/Music/Song B.mp3", edit.getStringExtra("file_name"));
		assertFalse(edit.getBooleanExtra("was_get_content_intent", true));
		assertNull(edit.getStringExtra("action_type"));

		// With the permission held the drawer item opens the list at once.
		openDrawerItem(main.get(), R.id.nav_audio_library);
		assertEquals(SelectRingtoneActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recorderRecordsASoundAndSetsItAsTheRingtone() throws Exception {
		Phone.Store media = Robolectric.setupContentProvider(Phone.Store.class, "media");
		MainActivity main = Phone.start(Phone.ALL_PERMISSIONS).get();
		openDrawerItem(main, R.id.nav_recorder);
		Intent record = shadowOf(main).getNextStartedActivity();
		assertEquals(EditRingtoneActivity.class.getName(), record.getComponent().getClassName());
		assertEquals("record", record.getStringExtra("action_type"));

		ActivityController<EditRingtoneActivity> controller = Robolectric.buildActivity(EditRingtoneActivity.class, record).setup();
		EditRingtoneActivity editor = controller.get();
		// Saving before any recording fails, because the timestamped file does not exist yet.
		editor.findViewById(R.id.btnSave).performClick();
		assertEquals(editor.getString(R.string.failInfo), ShadowToast.getTextOfLatestToast());

		Button recordButton = editor.findViewById(R.id.btnRecord);
		recordButton.performClick();
		// mediaRecorder is private, so it is read by reflection. The shadow kept here still
		// reports its state after the field is cleared.
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(editor, "mediaRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(editor.getString(R.string.stop), recordButton.getText().toString());
		// The shadow recorder writes no audio, so the test writes three bytes to its output path;
		// the file then exists for saving.
		try (FileOutputStream microphone = new FileOutputStream(recorder.getOutputPath())) {
			microphone.write(new byte[]{1, 2, 3});
		}
		recordButton.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

		editor.findViewById(R.id.btnSave).performClick();
		assertEquals(editor.getString(R.string.successfulInfo), ShadowToast.getTextOfLatestToast());
		// Only the row that the save inserted exists, and its _data is the recording's path.
		try (Cursor row = media.db.query("media", new String[]{"_id", "_data"}, null, null, null, null, null)) {
			row.moveToFirst();
			assertEquals(recorder.getOutputPath(), row.getString(1));
			// The volume in the row's URI follows Robolectric's storage paths; the row is the file's.
			Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_RINGTONE);
			assertEquals(row.getString(0), ringtone.getLastPathSegment());
			assertEquals("media", ringtone.getAuthority());
		}
	}
}
