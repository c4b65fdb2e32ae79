/*
 * Robolectric tests of MainActivity's drawer, back-button dialogs, ads and lifecycle clean-up.
 * startAfter seeds the "openAppCount" preference to stand for earlier launches before Phone.start,
 * and that count decides between the rate dialog and the exit dialog. The drawer's close animation
 * is driven by hand in drawerOpenAfterItsAnimation, since Robolectric renders no frames. The tests
 * read MainActivity's rateDialog, exitDialog, rowDialog, mediaPlayer and static interstitialAd
 * directly, and they reuse helpers from ScreensTest and RingtoneJobsTest.
 */
package com.dalridex.nokia_3310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The drawer's rate and share, back with its dialogs, the ads, pause and destroy. */
@RunWith(RobolectricTestRunner.class)
public class DrawerBackAdsTest {

	/**
	 * The page that both the rate item and the rate dialog open when a store app can handle it.
	 */
	static final String STORE_PAGE = "market://details?id=com.dalridex.nokia_3310";

	/**
	 * commit is used rather than apply, so the count is written before the activity reads it
	 * during start. For example, 4 earlier starts make the coming start the fifth.
	 */
	static ActivityController<MainActivity> startAfter(int earlierStarts) {
		RuntimeEnvironment.getApplication().getSharedPreferences("classicRingtoneData", Context.MODE_PRIVATE)
				.edit().putInt("openAppCount", earlierStarts).commit();
		return Phone.start();
	}

	static boolean drawerOpenAfterItsAnimation(MainActivity activity) {
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		// Robolectric draws no frames: each computeScroll stands for one while the drawer settles.
		for (int frame = 0; frame < 40; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer.computeScroll();
		}
		return drawer.isDrawerOpen(GravityCompat.START);
	}

	@Test
	public void drawerRatesAndSharesAndCloses() {
		MainActivity activity = startAfter(0).get();
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START, false);
		ScreensTest.openDrawerItem(activity, R.id.nav_rate_us);
		assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
		// Choosing an item closes the drawer; this is checked only after the close has played out.
		assertFalse(drawerOpenAfterItsAnimation(activity));

		ScreensTest.openDrawerItem(activity, R.id.nav_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.title_for_share_content), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.dalridex.nokia_3310"));

		// No store app on the phone: the web page opens.
		String webPage = "http://play.google.com/store/apps/details?id=com.dalridex.nokia_3310";
		// With checkActivities on, startActivity throws for intents that nothing resolves. Only
		// the registered web intent can start, so the store intent has no handler here.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)), new ResolveInfo());
		ScreensTest.openDrawerItem(activity, R.id.nav_rate_us);
		assertEquals(webPage, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void backClosesTheDrawerThenShowsTheRateDialogInTheFirstFiveStarts() {
		MainActivity activity = startAfter(4).get();
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		// The first back only closes the open drawer, and the rate dialog stays hidden.
		activity.onBackPressed();
		assertFalse(drawerOpenAfterItsAnimation(activity));
		assertFalse(activity.rateDialog.isShowing());

		// The second back, on the fifth start, shows the rate dialog.
		activity.onBackPressed();
		AlertDialog rateDialog = activity.rateDialog;
		assertTrue(rateDialog.isShowing());
		rateDialog.findViewById(R.id.btnRateNow).performClick();
		Phone.idle();
		assertFalse(rateDialog.isShowing());
		// After Rate now the stored count reads 6, beyond the first five starts that show the rate
		// dialog.
		assertEquals(6, activity.getSharedPreferences("classicRingtoneData", Context.MODE_PRIVATE).getInt("openAppCount", 0));
		assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void fromTheSixthStartBackShowsTheExitDialog() {
		// Five earlier starts make this the sixth, so back goes straight to the exit dialog.
		MainActivity activity = startAfter(5).get();
		activity.onBackPressed();
		AlertDialog exitDialog = activity.exitDialog;
		assertTrue(exitDialog.isShowing());
		// This button opens another app's store page without closing the dialog; cancel then
		// dismisses it.
		exitDialog.findViewById(R.id.timeBombBtn).performClick();
		assertEquals("market://details?id=com.example.classicringtone", shadowOf(activity).getNextStartedActivity().getDataString());
		exitDialog.findViewById(R.id.btnCancel).performClick();
		Phone.idle();
		assertFalse(exitDialog.isShowing());
	}

	@Test
	public void bannerShowsOnceLoadedAndTheInterstitialReloadsAfterItCloses() {
		MainActivity activity = startAfter(0).get();
		RelativeLayout adBannerLayout = activity.findViewById(R.id.adBannerLayout);
		assertTrue(adBannerLayout.getChildAt(0) instanceof AdView);
		// interstitialAd is static and already loaded after start. Showing it starts a reload,
		// which finishes once the looper is idled.
		assertTrue(MainActivity.interstitialAd.isLoaded());
		MainActivity.showInterstitialAd();
		assertTrue(MainActivity.interstitialAd.isLoading());
		Phone.idle();
		assertTrue(MainActivity.interstitialAd.isLoaded());
	}

	@Test
	public void pauseStopsTheSoundAndDestroyReleasesThePlayerAndDismissesTheDialogs() {
		// Gives the first row's raw sound a length of 600 ms and no preparation delay, so the
		// shadow player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.parse("android.resource://com.dalridex.nokia_3310/" + R.raw.ring_ring)), new ShadowMediaPlayer.MediaInfo(600, 0));
		ActivityController<MainActivity> controller = startAfter(5);
		MainActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.ringtoneList);
		RingtoneJobsTest.clickRow(list, 0, R.id.btnPlay);
		MediaPlayer player = activity.mediaPlayer;
		assertTrue(player.isPlaying());
		// Pausing stops the sound and leaves the player in IDLE, which is reset but not released;
		// destroy later moves it to END and clears the field.
		controller.pause();
		assertFalse(player.isPlaying());
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());

		controller.resume();
		RingtoneJobsTest.clickRow(list, 0, R.id.btnUsing);
		// Both the row dialog and the exit dialog are open before teardown, so destroy has two
		// dialogs to dismiss.
		activity.onBackPressed();
		AlertDialog rowDialog = activity.rowDialog;
		AlertDialog exitDialog = activity.exitDialog;
		assertTrue(rowDialog.isShowing() && exitDialog.isShowing());
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertNull(activity.mediaPlayer);
		assertFalse(rowDialog.isShowing() || exitDialog.isShowing());
	}
}
