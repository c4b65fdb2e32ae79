/*
 * Checks MainActivity's start in two cases. With storage mounted, the list shows the three
 * built-in sounds in order. With storage removed, a dialog with the no_sdcard text appears, and
 * its OK button finishes the activity.
 */
package com.dalridex.nokia_3310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTheRingtoneList() {
		MainActivity activity = Phone.start().get();
		ListView list = activity.findViewById(R.id.ringtoneList);
		String[] titles = {"Ring Ring", "Bleep", "Old Tune"};
		// The child count equals the item count here because all three rows are laid out.
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
		}
	}

	@Test
	public void withoutStorageTheErrorDialogsOkFinishes() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The activity is built directly instead of through Phone.start, because start would set
		// the storage back to mounted.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.no_sdcard), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertTrue(activity.isFinishing());
	}
}
