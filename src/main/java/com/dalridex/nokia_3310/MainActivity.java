/*
 * The main screen of a ringtone app: it lists bundled sound resources, previews them through one
 * shared MediaPlayer, and offers a per-row dialog that copies the chosen sound to external
 * storage, registers it in MediaStore, and makes it the default ringtone, notification or alarm,
 * or a contact's ringtone. The copying and setting run in two static AsyncTasks that read the
 * static currentItem. Runtime permissions and the system write-settings access are requested in
 * stages. The pending choice and row are stored in the "optionSetRingtone" preferences, and
 * onResume reads them back to carry on once the user returns from a permission prompt or the
 * settings screen. The class also runs the navigation drawer, banner and interstitial ads, and an
 * exit or rate dialog chosen by a stored launch count.
 */
package com.dalridex.nokia_3310;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements 
		NavigationView.OnNavigationItemSelectedListener {

	/*List View*/
	String[] ringtoneTitles;
	/**
	 * Parallel to ringtoneTitles: onCreate builds item i from index i of each array and gives it
	 * id i, so the titles array decides how many items there are.
	 */
	String[] ringtoneFileNames;
	TypedArray ringtoneIcons;
	/**
	 * Raw resource ids of the sounds; getResourceId(i, -1) yields -1 for an entry that is not a
	 * resource reference.
	 */
	TypedArray ringtoneResIds;
	private RingtoneAdapter ringtoneAdapter;
	/**
	 * The list the adapter shows; playback, playback completion and the row dialog all clear every
	 * item's selected flag before highlighting a single row.
	 */
	List<RingtoneItem> ringtoneItems;
	private ListView ringtoneListView;


	/**
	 * The single preview player; it is reset to the idle state before each new data source, reset
	 * in onPause, and released and set to null in onDestroy.
	 */
	MediaPlayer mediaPlayer;
	private View rowDialogView;

    /**
     * Created while the activity is constructed, so it posts to the main thread; it schedules
     * adWaitRunnable.
     */
    private final Handler uiHandler = new Handler();

	/**
	 * These flags are recomputed by checkPermissions on every onResume and raised by
	 * onRequestPermissionsResult when the user grants a request.
	 */
	private boolean canRecordAudio = false;
	/**
	 * Static and true on Android 6.0 and later only when both storage permissions are held and
	 * Settings.System.canWrite allows changing system settings.
	 */
	public static boolean canSetRingtone = false;
	public static boolean canAccessContacts = false;
	public static boolean hasStoragePermission = false;
	private boolean hasWriteSettings = false;
	private View exitDialogView;
	/**
	 * Id of the last tapped or opened row; -1 matches no item because ids start at 0, so the first
	 * tap always takes the "different row" branch in playRingtone.
	 */
	private int selectedRowId = -1;

	/**
	 * Static so the static task classes can read it on their background thread; playRingtone and
	 * showRowDialog set it, and both tasks read its file name, resource id and title.
	 */
	private static RingtoneItem currentItem;

	/*dialog*/
	private ProgressDialog progressDialog;
	/**
	 * Built once in onCreate, each around its own inflated view; onDestroy dismisses them and sets
	 * them to null.
	 */
	android.support.v7.app.AlertDialog rowDialog;
	android.support.v7.app.AlertDialog exitDialog;
	android.support.v7.app.AlertDialog rateDialog;

	private String lastChoiceValue = "";
	private String rowSelectedValue = "";
	/**
	 * Short code of the action waiting on a permission: "r", "n", "a", "c" or "start_recorder". It
	 * is saved as lastChoice, and onResume switches on that saved value.
	 */
	private String pendingAction;
	
	/*ad*/
	private AdView adView;
	private RelativeLayout adBannerLayout;


	/**
	 * Both the OK button and cancelling lead to requestWriteSettings, so dismissing the dialog
	 * still opens the system screen for the write-settings access.
	 */
	private void showWriteSettingsDialog() {
		new AlertDialog.Builder(MainActivity.this)
				.setTitle(R.string.permission_write_setting_dialog_title)
				.setMessage(R.string.permission_write_setting_dialog_content)
				.setPositiveButton(R.string.permission_write_setting_dialog_confirm_btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								requestWriteSettings();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						requestWriteSettings();
					}
				})
				.show();
	}


	/**
	 * Copies currentItem's raw sound to a file, reuses or creates a MediaStore audio row for it,
	 * and writes that row's URI as CUSTOM_RINGTONE on the contact behind the picked URI. The
	 * WeakReference keeps the task from holding a destroyed activity, and both callbacks stop when
	 * it has been cleared.
	 */
	private static class SaveContactRingtoneTask extends AsyncTask<Uri, Void, Boolean>{
		private WeakReference<MainActivity> activityRef;

		SaveContactRingtoneTask(MainActivity activity){
			this.activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		protected Boolean doInBackground(Uri... contactUris) {
			MainActivity activity = activityRef.get();
			boolean success = false;
			if (activity == null) return false;
			ContentResolver cr = activity.getContentResolver();
			Uri contactUri = contactUris[0];

			// Get targetpath
			File outputFile;
			// The target folder under external storage; mkdirs does nothing when the folder
			// already exists, and its result is not checked.
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/ringtone";
			File dirEx = new File(path);
			dirEx.mkdirs();
			// The file name comes from the item, so saving the same item again overwrites one
			// file, and findRingtoneUri then finds the MediaStore row that already exists for that
			// path.
			outputFile = new File(path, currentItem.getFileName());

			Uri soundUri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + currentItem.getResId());
			// Start writing
			AssetFileDescriptor soundFile = null;
			try{
				soundFile = cr.openAssetFileDescriptor(soundUri, "r");
			}catch (FileNotFoundException e){
				success = false;
			}

			if (soundFile != null)
			{
				// Copies in 1024-byte chunks until read returns -1; try-with-resources closes both
				// streams even when a read or write fails.
				try{
					int read;
					byte[] buffer = new byte[1024];
					try (FileInputStream in = soundFile.createInputStream();
						 FileOutputStream out = new FileOutputStream(outputFile)) {
					while ((read = in.read (buffer)) != -1){
						out.write(buffer, 0, read);
					}
					}
				}
				catch (IOException e){
					e.printStackTrace();
				}
			}

			//assign ringtone to a contact
			if (outputFile.exists()) {

				Log.i("assign","file PATH: " + outputFile.getAbsolutePath());
				// Looks up an existing ringtone row for this exact path first, so repeated saves
				// of the same file do not insert duplicate MediaStore rows.
				Uri targetUri = activity.findRingtoneUri(outputFile.getAbsolutePath());

				Log.i("assign","targetUri: " + targetUri);
				if (targetUri == null) {
					// The picked contact URI is queried here only as a gate: the new audio row is
					// inserted only when that URI yields at least one row.
					Cursor targetCursor = cr.query(contactUris[0],
							null, null, null, null);
					if (targetCursor != null && targetCursor.moveToFirst()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.DATA, outputFile.getAbsolutePath());
						values.put(MediaStore.MediaColumns.TITLE, "NOKIA - " + currentItem.getTitle());
						values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
						values.put(MediaStore.MediaColumns.SIZE, outputFile.length());
						values.put(MediaStore.Audio.Media.ARTIST, activity.getString(R.string.app_name));
						values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

						Uri uri = MediaStore.Audio.Media.getContentUriForPath(outputFile.getAbsolutePath());
						// insert returns the new row's URI or null; a null leaves targetUri null,
						// so the contact is not touched and the task reports failure.
						targetUri = cr.insert(uri, values);
						Log.i("assign", "new ringtone URi: " + targetUri);
					}
					if (targetCursor != null) targetCursor.close();
				}
				if (targetUri != null) {
					// Save ringtone as the contact's custom ringtone
					ContentValues values = new ContentValues();
					values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, targetUri.toString());

					Cursor cursor = activity.getContentResolver().query(contactUri, null, null, null, null);

					if ((cursor != null) && (cursor.getCount() > 0)) {
						// Move to first row
						cursor.moveToFirst();
						// The picker asks for phone data rows, so the first row carries
						// RAW_CONTACT_ID. That raw contact's CONTACT_ID then addresses the
						// aggregate contact that the CUSTOM_RINGTONE update is written to.
						String rawContact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));

						Uri rawuri = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, rawContact_id);
						cursor.close();

						Cursor cursor2 = activity.getContentResolver().query(rawuri, null, null, null, null);
						if (cursor2 != null && cursor2.getCount() > 0) {
							// Move to first row
							cursor2.moveToFirst();
						    try{
								String id = cursor2.getString(cursor2.getColumnIndex(ContactsContract.Data.CONTACT_ID));
								if (!id.equals("")) {
									Uri contactRowUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
									// Counts as success only when the update changes at least one
									// contact row.
									success = cr.update(contactRowUri, values, null, null) > 0;
								} else {
									success = false;
								}
							}catch (Exception e){
								success = false;
								e.printStackTrace();
							}

							cursor2.close();

						} else {
							if (cursor2 != null) cursor2.close();
							success = false;
						}
					} else {
						if (cursor != null) cursor.close();
						success = false;
					}
				}
			}

			return success;
		}


		@Override
		protected void onPostExecute(Boolean success) {
			MainActivity activity = activityRef.get();
			if (activity == null) return;
			// onDestroy has cleared the dialog when the screen was recreated, e.g. turned.
			if (activity.progressDialog != null) activity.progressDialog.dismiss();
			if (success) {
				Log.i("assign", "assign successfully");
				Toast.makeText(activity.getBaseContext(),R.string.successfulInfo, Toast.LENGTH_LONG).show();
				// Show the interstitial ad after a short delay
				CountDownTimer waitTimer = new CountDownTimer(3000, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						showInterstitialAd();

					}
				};

				waitTimer.start();

			} else {
				Log.i("CLASSIC_RINGTONE", "error when assign contact ringtone");
				Toast.makeText(activity.getBaseContext(),R.string.failInfo, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Matches _data exactly and is_ringtone = 1 in external audio. It returns EXTERNAL_CONTENT_URI
	 * with the first match's _id appended, or null when the query gives no cursor or no rows.
	 */
	private Uri findRingtoneUri(String path) {
		Uri uri = null;
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				"_data = ? AND is_ringtone = ?", new String[]{path, "1"}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
				uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
			}
			cursor.close();
		}
		return uri;
	}

	/**
	 * The spinner cannot be cancelled and is dismissed by the task's onPostExecute. execute
	 * returns at once, so clearPreferences runs before the task finishes; this stops the next
	 * onResume from replaying the saved "c" choice.
	 */
	private void saveRingtoneToContact(Uri contactUri) {
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setTitle(R.string.progress_dialog_saving);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();

		SaveContactRingtoneTask task = new SaveContactRingtoneTask(this);
		task.execute(contactUri);
		clearPreferences();
	}
	/**
	 * The dialog cannot be cancelled, so pressing OK, which finishes the activity, is the only way
	 * out.
	 */
	private void showErrorAndExit(CharSequence msg) {
		new AlertDialog.Builder(this)
				.setTitle(this.getResources().getText(R.string.alert_title_failure))
				.setMessage(msg)
				.setPositiveButton(R.string.alert_ok_button,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
				.setCancelable(false).show();
	}	
	
	/**
	 * Writes only the two known keys and ignores any other key; apply saves in the background
	 * without waiting.
	 */
	private void savePreference(String key, String value) {
		SharedPreferences sp = this.getSharedPreferences("optionSetRingtone",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		switch (key) {
			case "lastChoice":
				editor.putString("lastChoice", value);
				editor.apply();
				break;
			case "rowSelected":
				editor.putString("rowSelected", value);
				editor.apply();
				break;
		}
	}
	
	/**
	 * Returns null for an unknown key or a key never stored, and "" after clearPreferences, so
	 * callers check both.
	 */
	private String loadPreference(String key) {
		String value = null;
		SharedPreferences sp = this.getSharedPreferences("optionSetRingtone",Context.MODE_PRIVATE);

		switch (key) {
			case "lastChoice":
				value = sp.getString("lastChoice", value);
				break;
			case "rowSelected":
				value = sp.getString("rowSelected", value);
				break;
		}

		return value;
	}

	/**
	 * Tries the market: scheme first and falls back to the web store page when no app handles it.
	 * NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
	 * opens it as a separate task.
	 */
	private void openMarket(String packageName) {
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
			startActivity(intent);
		} 
	}
	
	/**
	 * Static so the task timers and checkAdWait can show it; onCreate creates it and gives it its
	 * unit id.
	 */
	public static InterstitialAd interstitialAd; 
	
	/**
	 * Any exception from show, including one thrown while the field is still null, is caught and
	 * only printed.
	 */
	public static void showInterstitialAd() {		
		try {
			interstitialAd.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private AdRequest interstitialRequest;
	
	/**
	 * Refreshes the permission flags on Android 6.0 and later. Each pair of checks is summed:
	 * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals 0 only when both are
	 * granted; for example 0 + -1 = -1 fails the test. Earlier versions set every flag to true.
	 */
	private void checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// 1. Check permission for recording audio
			canRecordAudio = true;
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED){
				canRecordAudio = false;
			}

			// 2. Check permissions for setting system audio
			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
					+ ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				Log.d("3310", " Storage permission is not granted");
				canSetRingtone = false;
				hasStoragePermission = false;
			}
			else{
				hasStoragePermission = true;

				// Holding storage access is not enough: setting a default ringtone also needs the
				// system write-settings access.
				canSetRingtone = Settings.System.canWrite(this);
			}

			// 3. Check permissions for contacts
			canAccessContacts = true;
			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CONTACTS)
					+ ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS)
					!= PackageManager.PERMISSION_GRANTED) {
				canAccessContacts = false;
			}
		}else{
			// Lower devices always grant the permission in installation
			canSetRingtone = true;
			canAccessContacts = true;
			canRecordAudio = true;
			hasStoragePermission = true;
		}
	}

	/**
	 * On Android 6.0 and later, when storage is missing, it shows an indefinite snackbar whose
	 * action asks again if a rationale is due, or asks at once with code 1002. When storage is
	 * already held, it goes on to the write-settings check. On earlier versions it only sets
	 * canSetRingtone.
	 */
	private void requestStoragePermissionIfNeeded() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
					+ ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				// Android 6.0 专属的功能，用于提示用户为什么要请求权限
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
						|| ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Snackbar.make(findViewById(android.R.id.content), R.string.snackbar_storage_permission_remind,
									Snackbar.LENGTH_INDEFINITE)
									.setAction(R.string.snackbar_storage_permission_btn, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
												requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
																Manifest.permission.WRITE_EXTERNAL_STORAGE},
														1002);
										}
									})
									.show();
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
								1002);
				}
			} else {
				hasStoragePermission = true;
				checkWriteSettings();
			}
		} else {
			canSetRingtone = true;
		}
	}

	/**
	 * Asks for both storage permissions without a rationale; the answer arrives in
	 * onRequestPermissionsResult under code 1002.
	 */
	private void requestStoragePermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE},
					1002);
	}

	/**
	 * The answer arrives under code 1001, where a full grant opens the contact picker straight
	 * away.
	 */
	private void requestContactPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
					1001);
		}
	}

	/**
	 * Skips the request while one is loading or an ad is already loaded, so a ready ad is not
	 * requested again.
	 */
	private void loadInterstitialAd() {
		if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
			interstitialAd.loadAd(interstitialRequest);
		}
	}

	/**
	 * Clears the saved choice first; otherwise returning from the picker would let onResume see
	 * "c" again and reopen the picker. The result comes back in onActivityResult with request code
	 * 100.
	 */
	private void pickContact() {
		clearPreferences();
		// Launch contact select
		Intent pickContacts = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
		pickContacts.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(pickContacts, 100);
	}

	/**
	 * Without storage access it stores "start_music_list" and a row of "0". The row value only
	 * makes rowSelected non-empty, because onResume ignores lastChoice when rowSelected is empty;
	 * after the grant, onResume reopens the library.
	 */
	private void openAudioLibrary() {
		if (hasStoragePermission) {
			Intent intent = new Intent(this, SelectRingtoneActivity.class);
			startActivity(intent);
		} else {
			savePreference("lastChoice", "start_music_list");
			savePreference("rowSelected", String.valueOf(0));
			requestStoragePermissions();
		}
	}

	/**
	 * Opens the recorder only when recording, setting the ringtone and write-settings access are
	 * all allowed; otherwise it stores "start_recorder" for onResume and starts the staged
	 * requests.
	 */
	private void openRecorder() {
		if (!canRecordAudio || !canSetRingtone || !hasWriteSettings) {
			pendingAction = "start_recorder";
			savePreference("lastChoice", pendingAction);
			savePreference("rowSelected", String.valueOf(0));
			requestRecordPermission();
		} else {
			clearPreferences();
			Intent intentRecord = new Intent(this, EditRingtoneActivity.class);
			intentRecord.putExtra("was_get_content_intent", false);
			intentRecord.putExtra("file_name", "");
			intentRecord.putExtra("action_type", "record");
			startActivity(intentRecord);
		}
	}

	private void requestRecordPermission() {
		// Asks for whatever is missing in turn: audio and storage together (888) while storage is
		// missing, then audio alone (999). Only when both are held does it check WRITE_SETTINGS.
		// Each permission request returns early and continues in onRequestPermissionsResult.
		if ((!canRecordAudio && !canSetRingtone) || !hasStoragePermission) {// first time open
			// For example, when recording is granted but storage is not, this branch still asks
			// for all three permissions again under code 888.
			Log.e("recorder", "step 0");
			// 6.0 later need to request right
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE},
						888);
				return;
			}

		} else if (!canRecordAudio && canSetRingtone) {
			Log.e("recorder new", "step 1");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
						999);
				return;
			}
		}
		Log.e("recorder new", "step 2");

		// This point is reached when nothing was requested above, including on versions before
		// 6.0, where the write-settings check is skipped.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!Settings.System.canWrite(this)){
				pendingAction = "start_recorder";
				// A row id of 0 makes requestWriteSettings store a non-empty rowSelected, which
				// onResume needs before it acts on "start_recorder".
				selectedRowId = 0;
				showWriteSettingsDialog();
			}

		}
	}


	/**
	 * Overrides the back key so that it never closes the activity directly.
	 */
	@Override
	public void onBackPressed() {
		// Close the nav drawer if it is open, otherwise show the exit dialog
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			showExitDialog();
		}
	}

	/**
	 * For the first five launches the back key shows the rate dialog; after that it shows the exit
	 * dialog. onCreate increments the count, so the first launch reads 1. Button listeners are set
	 * again each time a dialog is shown.
	 */
	private void showExitDialog() {
		final int openAppCount = getOpenAppCount();
		Log.i("CLASSIC_RINGTONE", "Open App count = " + openAppCount);
		if (openAppCount <= 5) { //show rate dialog
			rateDialog.show();
			// The buttons are looked up after show() because that is when the dialog installs its
			// content view; before that the lookup can return null, which the checks below allow
			// for.
			Button rateNowButton = rateDialog.findViewById(R.id.btnRateNow);
			Button rateLaterButton = rateDialog.findViewById(R.id.btnRateLater);
			if (rateNowButton != null) {
				rateNowButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rateDialog.dismiss();
						SharedPreferences sp = getSharedPreferences("classicRingtoneData", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						// Setting the count to 6 goes past the limit of 5, so later back presses
						// show the exit dialog instead of asking for a rating again.
						editor.putInt("openAppCount", 6);
						editor.apply();
						rateApp();
					}
				});
			}

			if (rateLaterButton != null) {
				rateLaterButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						System.exit(0);
					}
				});
			}
		} else {
			exitDialog.show();
			// Unlike the rate dialog, these buttons are found on the kept exitDialogView, which is
			// attached when the dialog is first shown.
			Button exitButton = exitDialogView.findViewById(R.id.btnExit);
			Button cancelButton = exitDialogView.findViewById(R.id.btnCancel);
			ImageButton timeBombButton = exitDialogView.findViewById(R.id.timeBombBtn);
			exitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.exit(0);
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exitDialog.cancel();
				}
			});
			timeBombButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openMarket("com.example.classicringtone");
				}
			});
		}

	}

	/**
	 * Stored in the "classicRingtoneData" preferences, separate from the choice preferences; 0
	 * before the first launch is recorded.
	 */
	private int getOpenAppCount() {
		SharedPreferences sp = this.getSharedPreferences("classicRingtoneData", Context.MODE_PRIVATE);
		return sp.getInt("openAppCount", 0);
	}

	/**
	 * Reads the count, adds one and writes it back with apply; for example, a stored 5 becomes 6.
	 */
	private void incrementOpenAppCount() {
		int count = getOpenAppCount();
		count ++;
		SharedPreferences sp = this.getSharedPreferences("classicRingtoneData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("openAppCount", count);
		editor.apply();
	}

	/**
	 * Stores empty strings rather than removing the keys, which is why loadPreference callers test
	 * for "" as well as null.
	 */
	private void clearPreferences() {		
		final SharedPreferences.Editor editor = this
				.getSharedPreferences("optionSetRingtone", Context.MODE_PRIVATE).edit();
		editor.putString("lastChoice", "");
		editor.putString("rowSelected", "");
		editor.apply();

		Log.i("assign debug", "clear data sharePreference");
		Log.i("assign debug", "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
	}
	/**
	 * Does nothing when the access is already granted. Otherwise it saves the pending action and
	 * row so onResume can continue after the user returns from the system settings screen opened
	 * here.
	 */
	private void requestWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				Toast.makeText(this, R.string.please_turn_on, Toast.LENGTH_LONG).show();
				savePreference("lastChoice", pendingAction);
				savePreference("rowSelected", String.valueOf(selectedRowId));

				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

	// click on list item
	public void playRingtone (RingtoneItem rowItem){

		// A tap on another row stops the player, resets it and clears every highlight. Then an
		// idle player loads and starts this row's sound and highlights it, while a playing player,
		// which means the same row was tapped again, is stopped and reset.
		Log.d("3310", " rowItem getID= "+rowItem.getId() );
		 if(selectedRowId != rowItem.getId()){
			
         Log.d("3310", " rowIdSelected != rowItem.getId() ");
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			 // reset puts the player back in the idle state; setDataSource below is only legal in
			 // that state.
			 mediaPlayer.reset();
			 // set all row to false ( non-select )
			 for (int i = 0; i< ringtoneItems.size(); i++) {
				 ringtoneItems.get(i).setSelected(false);
			 }

		 }

		// Reached with an idle player after a row change or a completed playback, and with a
		// playing player only when the same row is tapped during playback.
		if( !mediaPlayer.isPlaying()){
			// start media and change button
			try
			{
                Log.d("3310", "    mediaPlayer.start();");
				mediaPlayer.setDataSource(this, Uri.parse("android.resource://"
                                            + getPackageName()+"/"
                                            +rowItem.getResId()));
				// prepare is synchronous and blocks the calling thread until the player is ready.
				mediaPlayer.prepare();
				mediaPlayer.start();
				rowItem.setSelected(true);
				ringtoneAdapter.notifyDataSetChanged();
			}
			catch (IllegalArgumentException e) { e.printStackTrace(); }
			catch (IllegalStateException e) { e.printStackTrace(); }
			catch (IOException e){ e.printStackTrace(); }

		}else{
            Log.d("3310", "    mediaPlayer.stop();");
			rowItem.setSelected(false);
			mediaPlayer.stop();
			mediaPlayer.reset();
			ringtoneAdapter.notifyDataSetChanged();
		}
        // Set in both branches, so a row's dialog actions and the next tap comparison both see the
        // row last touched.
        currentItem = rowItem;

        selectedRowId = rowItem.getId();
	}

	/*click on left side navigation bar*/
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Opening the library or the recorder may first go through permission requests; the choice
        // is then replayed by onResume.
        if (id == R.id.nav_audio_library) {
			openAudioLibrary();
        }else if (id == R.id.nav_recorder) {
			openRecorder();
		} else if (id == R.id.nav_rate_us) {
			rateApp();
		} else if (id == R.id.nav_share) {
			shareApp();
		}

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

	/**
	 * The chooser is given an empty title; the body joins the shared text string with the store
	 * link.
	 */
	private void shareApp() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = getBaseContext().getString(R.string.content_for_share) + "https://play.google.com/store/apps/details?id=com.dalridex.nokia_3310";
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getBaseContext().getString(R.string.title_for_share_content));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, ""));
	}


	private void rateApp() {
		openMarket("com.dalridex.nokia_3310");
	}
	
	private TextView selectedTitleText;

	/**
	 * Only request code 100 from pickContact is handled; the returned data URI is the picked phone
	 * row that the contact task resolves.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (reqCode == 100 ) {
			if (resultCode == Activity.RESULT_OK) {
				clearPreferences();
				saveRingtoneToContact(data.getData());
			}
		}
	}

    /**
     * Stops any preview and clears the highlights, shows the dialog titled with the quoted item
     * title, and records the item as currentItem for the tasks. The button listeners are replaced
     * on every call so they act on the row just opened.
     */
    public void showRowDialog(final RingtoneItem rowItem){
		// stop playback and reset the list
        if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            // set all row to false ( non-select )
            for (int i = 0; i < ringtoneItems.size(); i++) {
                ringtoneItems.get(i).setSelected(false);
            }
            ringtoneAdapter.notifyDataSetChanged();
        }

     //set title
        String title = "\"" + rowItem.getTitle()  + "\" ";
        // The title is wrapped in quotes with a trailing space, for example "Tune" followed by a
        // space.
        selectedTitleText.setText(title);

		// Shown before the buttons are looked up, although they are found on rowDialogView, which
		// exists since onCreate.
		rowDialog.show();
        currentItem = rowItem;
        selectedRowId = rowItem.getId();



		Button setRingtoneBtn = rowDialogView
				.findViewById(R.id.btnSetRingtone);
		Button setNotificationBtn = rowDialogView
				.findViewById(R.id.btnSetNotification);
		Button setAlarmBtn = rowDialogView
				.findViewById(R.id.btnSetAlarm);
		Button assignContactBtn = rowDialogView
				.findViewById(R.id.btnAssignToContact);

		// Saves "r" and the row before checking permission, so when storage or write-settings
		// access is missing, onResume can set the ringtone once canSetRingtone becomes true.
		setRingtoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.rowDialog.cancel();
				pendingAction = "r";
				savePreference("lastChoice", pendingAction);
				savePreference("rowSelected", String.valueOf(selectedRowId));
				// The type constant travels to the task as its only parameter and is used there as
				// ringtoneTypes[0].
				if(canSetRingtone)setRingtone(RingtoneManager.TYPE_RINGTONE);
				else requestStoragePermissionIfNeeded();
			}
		});
		setNotificationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.rowDialog.cancel();
				pendingAction = "n";
				if(canSetRingtone)setRingtone(RingtoneManager.TYPE_NOTIFICATION);
				else requestStoragePermissionIfNeeded();
			}
		});
		setAlarmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.rowDialog.cancel();
				pendingAction = "a";
				if(canSetRingtone)setRingtone(RingtoneManager.TYPE_ALARM);
				else requestStoragePermissionIfNeeded();
			}
		});

		// Needs the storage and write-settings access first, then contacts; each missing step is
		// requested, and the saved "c" choice lets onResume continue to the picker.
		assignContactBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.rowDialog.cancel();
				pendingAction = "c";
				savePreference("lastChoice", pendingAction);
				savePreference("rowSelected", String.valueOf(selectedRowId));
				if(canSetRingtone) {
					if (canAccessContacts) {
						pickContact();
					} else {
						requestContactPermissions();
					}
				} else {requestStoragePermissionIfNeeded();
				}
			}
		});

	}

	/**
	 * Same spinner pattern as saveRingtoneToContact; clearPreferences runs right after execute, so
	 * the saved choice is not replayed on the next resume.
	 */
	public void setRingtone(int type) {
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setTitle(R.string.progress_dialog_saving);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();

		SetRingtoneTask task = new SetRingtoneTask(this);
		task.execute(type);
		clearPreferences();
	}

	/**
	 * Copies currentItem's sound to the same file path the contact task uses, reuses or inserts
	 * its MediaStore row, and makes that row the system default for the given type.
	 */
	private static class SetRingtoneTask extends AsyncTask<Integer, Void, Boolean>{
		private WeakReference<MainActivity> activityRef;

		SetRingtoneTask(MainActivity activity){
			this.activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		protected Boolean doInBackground(Integer... ringtoneTypes) {
			MainActivity activity = activityRef.get();
			boolean success = false;

			if(activity == null){
				success = false;
				Log.e("CLASSIC_RINGTONE", "Cannot get context in asynctask");
			}
			else {
				// Get targetpath
				File outputFile;
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/ringtone";
				File dirEx = new File(path);
				dirEx.mkdirs();
				// The same file path as the contact task, so both tasks share one file and one
				// MediaStore row for each item.
				outputFile = new File(path, currentItem.getFileName());

				// Start writing
				Uri soundUri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + currentItem.getResId());
				ContentResolver cr = activity.getContentResolver();
				AssetFileDescriptor soundFile = null;
				try {
					soundFile = cr.openAssetFileDescriptor(soundUri, "r");
				} catch (FileNotFoundException e) {
					Log.e("3310", "soundFile = null");
					success = false;
				}

				// A copy that fails partway returns false at once, before any MediaStore row is
				// touched.
				if (soundFile != null) {
					try {
						int read;
						byte[] buffer = new byte[1024];
						try (FileInputStream in = soundFile.createInputStream();
							 FileOutputStream out = new FileOutputStream(outputFile)) {
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
						}

					} catch (IOException e) {
						e.printStackTrace();
						Log.e("3310", "IO error");

						return success;
					}
				}

				try {
					// Nothing is set when the sound resource could not be opened
					if (soundFile != null && outputFile.exists()) {
						Log.i("assign","file PATH: " + outputFile.getAbsolutePath());
						// Looks up an existing ringtone row for the exact file path, as the
						// contact task does.
						Uri targetUri = activity.findRingtoneUri(outputFile.getAbsolutePath());
					Log.i("assign","targetUri: " + targetUri);
					if (targetUri == null) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.DATA, outputFile.getAbsolutePath());
						values.put(MediaStore.MediaColumns.TITLE, "NOKIA - " + currentItem.getTitle());
						values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
						values.put(MediaStore.MediaColumns.SIZE, outputFile.length());
						values.put(MediaStore.Audio.Media.ARTIST, activity.getString(R.string.app_name));
						// The row is marked usable as ringtone, notification and alarm together,
						// so one row serves whichever type is chosen later.
						values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
						values.put(MediaStore.Audio.Media.IS_ALARM, true);
						values.put(MediaStore.Audio.Media.IS_MUSIC, false);

						Uri uri = MediaStore.Audio.Media.getContentUriForPath(outputFile.getAbsolutePath());
						// insert can return null; that case returns false before a default is set.
						targetUri = cr.insert(uri, values);
						// No row, nothing to point the default at.
						if (targetUri == null) return false;
					}
						RingtoneManager ringtoneManager = null;
						Uri uri = RingtoneManager.getValidRingtoneUri(activity.getBaseContext());
						if (uri != null) {
							ringtoneManager = new RingtoneManager(activity.getBaseContext());
							ringtoneManager.setStopPreviousRingtone(true);
						}

						// This writes a system setting, so it depends on the write-settings access
						// that canSetRingtone checks; a refusal throws, and the catch below turns
						// it into failure.
						RingtoneManager.setActualDefaultRingtoneUri(activity.getBaseContext(), ringtoneTypes[0], targetUri);

						Log.i("3310", "set ringtone type = " + ringtoneTypes[0]);

						success = true;
					} else {
						success = false;
					}
				} catch (Exception e) {
					// Any exception from the lookup, insert or setting marks the task as failed.
					e.printStackTrace();
					success = false;
				}
			}

			return success;
		}


		/**
		 * Same outcome handling as the contact task: dismiss any spinner, show a toast, and on
		 * success show the interstitial after about three seconds.
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			MainActivity activity = activityRef.get();
			if(activity != null) {
				// onDestroy has cleared the dialog when the screen was recreated, e.g. turned.
				if (activity.progressDialog != null) activity.progressDialog.dismiss();
				if (success) {
					Log.i("CLASSIC_RINGTONE", "set ringtone successfully");
					Toast.makeText(activity.getBaseContext(), R.string.successfulInfo, Toast.LENGTH_LONG).show();
					// Show the interstitial ad after a short delay
					CountDownTimer waitTimer = new CountDownTimer(3000, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {
						}

						@Override
						public void onFinish() {
							showInterstitialAd();
						}
					};

					waitTimer.start();
				} else {
					Log.e("CLASSIC_RINGTONE", "error when assign contact ringtone");
					Toast.makeText(activity.getBaseContext(), R.string.failInfo, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Counter and flag for the polling loop in checkAdWait; onAdClosed clears the flag.
	 */
	private int adWaitCount;
	private boolean waitingForAd;
	
	/**
	 * Kept as one final instance so removeCallbacks can cancel exactly the pending post.
	 */
	private final Runnable adWaitRunnable = new Runnable() {
		@Override
		public void run() {
			checkAdWait();
		}
	};
	
	/**
	 * Each call removes any pending run and counts one tick. Unless waitingForAd is set and the
	 * count has reached 30, it posts itself again 100 ms later; 30 ticks at 100 ms is about three
	 * seconds. When the limit is met it stops, resets the count, shows the interstitial and
	 * cancels the row dialog.
	 */
	public void checkAdWait() {
		uiHandler.removeCallbacks(adWaitRunnable);

		adWaitCount++;
		if (waitingForAd && (adWaitCount >= 30)) {			
			uiHandler.removeCallbacks(adWaitRunnable);
			waitingForAd = false;
			adWaitCount = 0;
            showInterstitialAd();
			rowDialog.cancel();
		} else {
			uiHandler.postDelayed(adWaitRunnable, 100);
		}
	}
	
	/**
	 * Only ever raises hasWriteSettings. Because onResume calls this first, the explaining dialog
	 * reappears on each resume while the access is missing on Android 6.0 and later.
	 */
	public void checkWriteSettings(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(getApplicationContext())) {
				hasWriteSettings = true;
			}
			else{
				showWriteSettingsDialog();
			}
		}
	}

    /**
     * Sets up the toolbar and drawer first. The list, dialogs, player and ads are built only when
     * external storage is mounted for writing; other states show an error dialog that finishes the
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showErrorAndExit(this.getResources().getText(R.string.sdcard_readonly));
		} else if (state.equals(Environment.MEDIA_SHARED)) {
			// Happens when the SD card is being shared over USB.
			showErrorAndExit(this.getResources().getText(R.string.sdcard_shared));
		} else if (!state.equals(Environment.MEDIA_MOUNTED)) {
			// No SD card found.
			showErrorAndExit(this.getResources().getText(R.string.no_sdcard));
		} else {
			ringtoneItems = new ArrayList<>();
			ringtoneTitles = getResources().getStringArray(R.array.arr_ringtone_title_list);
			ringtoneFileNames = getResources().getStringArray(R.array.arr_ringtone_filename_list);
			ringtoneIcons = getResources().obtainTypedArray(R.array.arr_icon_list);
			ringtoneResIds = getResources().obtainTypedArray(R.array.arr_ringtone_resID_list);
			
			// Item id equals its index, which selectedRowId and the saved rowSelected both rely
			// on.
			for (int i = 0; i < ringtoneTitles.length; i++) {
				ringtoneItems.add(new RingtoneItem(ringtoneTitles[i],
						ringtoneFileNames[i], i,
						ringtoneResIds.getResourceId(i, -1), false));
			}
			
			//show main list view and set adapter
			ringtoneListView = findViewById(R.id.ringtoneList);
			ringtoneAdapter = new RingtoneAdapter(MainActivity.this, R.layout.item,
					ringtoneItems);

			ringtoneListView.setAdapter(ringtoneAdapter);

			LayoutInflater inflater = getLayoutInflater();
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);

			// Inflated once and kept so showRowDialog can find the title and buttons on it later.
			rowDialogView = inflater
					.inflate(R.layout.context_menu_dialog, null);

			selectedTitleText = rowDialogView.findViewById(R.id.txtDialogTitle);

			builder.setView(rowDialogView);
			rowDialog = builder.create();
			
			exitDialogView = inflater
					.inflate(R.layout.exit_dialog, null);

			// The one builder is reused: each setView replaces the view before create, so the row,
			// exit and rate dialogs each get their own layout.
			builder.setView(exitDialogView);
			exitDialog = builder.create();

			rateDialog = builder.setView(inflater.inflate(R.layout.rate_us_dialog, null)).create();
			// Runs on every onCreate, so each creation of the activity adds one launch.
			incrementOpenAppCount();

			// Create a MediaPlayer object used to play ringtones
			mediaPlayer = new MediaPlayer();
			// Reset on completion lets the next tap set a new data source, and the highlights are
			// cleared because nothing is playing.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.d("3310", " PLayer is completed");
					// Back to idle, so that the next tap can set a data source again.
					mp.reset();
					// set all row to false ( non-select )
					for (int i = 0; i < ringtoneItems.size(); i++) {
						ringtoneItems.get(i).setSelected(false);
					}
					ringtoneAdapter.notifyDataSetChanged();
				}
			});

			//initialize ads
			MobileAds.initialize(this, "YOUR_ADMOB_INTERSTITIAL_UNIT_ID");

			AdRequest adRequest = new AdRequest.Builder().build();

			adBannerLayout = findViewById(R.id.adBannerLayout);
			adView = new AdView(this);
			adView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
			adView.setAdSize(AdSize.SMART_BANNER);
			// The banner goes into the layout only once an ad has loaded; removeAllViews keeps a
			// later load from adding the same view twice.
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					Log.d("ad", "ads loaded======");
					adBannerLayout.removeAllViews();
					adBannerLayout.addView(adView);
				}
			});

			// Start loading the ad.
			adView.loadAd(adRequest);

			//Interstitial ads
			interstitialAd = new InterstitialAd(this);
			// The first load starts here, before the listener is attached below.
			interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
			interstitialRequest = new AdRequest.Builder().build();
			loadInterstitialAd();

			// After the ad is closed, the wait loop is stopped and the next ad is preloaded, so
			// showInterstitialAd has one ready for the next successful save.
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					Log.i("adMob", "Ad interstitial loaded..&&&&&&&&&&...");
				}

				@Override
				public void onAdClosed() {
					Log.i("adMob", "Ad interstitial closed");
					uiHandler.removeCallbacks(adWaitRunnable);
					waitingForAd = false;

					// load next interstitial ads
					loadInterstitialAd();
				}
			});

			// Clears choices left from an earlier session so the first onResume does not replay
			// them.
			clearPreferences();
		}
	}

	/**
	 * Nulling progressDialog makes a task that finishes later skip its dismiss call. Every step
	 * sits in one try, so a failure stops the rest of the cleanup but not super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		try {
			/* Stop MediaPlayer */
			if (mediaPlayer != null) {
				// A looping player is stopped as well, then released so its native resources are
				// freed.
				if (mediaPlayer.isPlaying() || mediaPlayer.isLooping()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}

			if (rowDialog != null) {
				rowDialog.dismiss();
				rowDialog = null;
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (rateDialog != null) {
				rateDialog.dismiss();
				rateDialog = null;
			}

			if (exitDialog != null) {
				exitDialog.dismiss();
				exitDialog = null;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
        super.onDestroy(); 
        Log.i("CLASSIC_RINGTONE", " on onDestroy");
	}

	/**
	 * Stops and resets the preview so no sound plays while the screen is in the background; the
	 * row highlights are left as they are.
	 */
	@Override
	protected void onPause() {
		if(mediaPlayer != null){
			try {
				if(mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.reset();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		super.onPause();
		Log.i("3310", " on PAUSE");
	}

	/**
	 * Each request code matches one request made in this class; a denial generally clears the
	 * saved choice or offers to ask again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Only the first result is read because this request asks for RECORD_AUDIO alone.
			case 999: // record audio
				if (grantResults.length > 0) {
					if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						clearPreferences();
					} else {
						canRecordAudio = true;
					}
				}
				break;

			case 1001: // contacts
				if (grantResults.length > 0) {
					// Uses the same sum test as checkPermissions: 0 + 0 = 0 only when both contact
					// permissions are granted, and then the picker opens straight away.
					if (grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
						canAccessContacts = true;
						pickContact();
					} else {
						clearPreferences();
						canAccessContacts = false;
						Snackbar.make(findViewById(android.R.id.content), R.string.snackbar_read_contact_permission_remind,
										Snackbar.LENGTH_INDEFINITE)
										.setAction(R.string.snackbar_storage_permission_btn, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
													requestPermissions(new String[]{Manifest.permission.READ_CONTACTS,
																	Manifest.permission.WRITE_CONTACTS},
															1001);
											}
										})
										.show();
					}
				}
				break;

			// For example, with recording and both storage permissions granted but no
			// write-settings access, requestRecordPermission runs again and now reaches the
			// write-settings check.
			case 888: // record audio and storage
				if (grantResults.length > 0) {
					boolean record = grantResults[0] == PackageManager.PERMISSION_GRANTED;
					// Indexes follow the request order in requestRecordPermission: 0 is RECORD_AUDIO,
					// 1 is WRITE_EXTERNAL_STORAGE, 2 is READ_EXTERNAL_STORAGE.
					boolean beforeKitKatStorage = grantResults[1] == PackageManager.PERMISSION_GRANTED;
					boolean afterKitKatStorage = grantResults[2] == PackageManager.PERMISSION_GRANTED;

					if (record && beforeKitKatStorage && afterKitKatStorage) {
						Log.i("recorder per", " 3 permission accepted");
						canRecordAudio = true;
						canSetRingtone = true;
						hasStoragePermission = true;
						if(hasWriteSettings){
							openRecorder();
						}else requestRecordPermission();
					} else {
										Toast.makeText(this,
												"Cannot record audio",
												Toast.LENGTH_LONG).show();
									}
				}
				break;

			case 1002: // storage
				// Both start as granted and are overwritten by name with the returned results, so
				// the check does not depend on the order of the results.
				Map<String, Integer> perms = new HashMap<>();
				perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				if (grantResults.length > 0) {
					for (int i = 0; i < permissions.length; i++) {
						perms.put(permissions[i], grantResults[i]);
					}
					if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
							&& perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						hasStoragePermission = true;
					} else {
						Snackbar.make(findViewById(android.R.id.content), R.string.snackbar_storage_permission_remind
										, Snackbar.LENGTH_INDEFINITE)
										.setAction(R.string.snackbar_storage_permission_btn, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
													requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE},
															1002);
												}
											}
										})
										.show();
					}
				}
				break;
		}
	}

	/**
	 * The access checks run before the saved choice is read, so the flags reflect anything granted
	 * while the activity was away. A saved music-list choice is handled first and returns;
	 * otherwise the saved choice is replayed when canSetRingtone is true.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("3310", " on onResume");
		checkWriteSettings();
		checkPermissions();
		// Needs both a non-empty row and "start_music_list"; clearing first stops this from
		// running again on the next resume.
		if (hasStoragePermission) {
			String rowId = loadPreference("rowSelected");
			if(rowId != null && !rowId.equals("")) {
				String lastChoice = loadPreference("lastChoice");
				if (lastChoice != null && lastChoice.equals("start_music_list")) {
					Log.i("3310", "start Music list");
					clearPreferences();
					openAudioLibrary();
					return;
				}
			}
		}

		// Stays 0 only if the switch below matches no case, which the condition above prevents.
		int choice = 0;
		if (canSetRingtone) {
			Log.i("3310", " canSetRingtone");
			String rowId = loadPreference("rowSelected");
			//onResume from setting page when has Index rowId
			if (rowId != null && !rowId.equals("")){

					String lastChoice = loadPreference("lastChoice");
					if(lastChoice != null) {
						if (lastChoice.equals("c")) {
							Log.i("3310", "assign contact choose");
							// pickContact and the contact grant handler both lead to the picker;
							// the picker's pickContact clears the saved choice.
							if (canAccessContacts){
								pickContact();
							}else {
								requestContactPermissions();
							}
						} else if (lastChoice.equals("r")
								|| lastChoice.equals("a")
								|| (lastChoice.equals("n")
								&& currentItem != null)) {

							// Because && binds tighter than ||, only "n" also needs currentItem to
							// be non-null; "r" and "a" go ahead without that check.
							Log.i("3310", "choose set ringtone/ noti / alarm");

							switch (lastChoice) {
							case "r":
								choice = RingtoneManager.TYPE_RINGTONE;
                                break;
							case "n":
								choice = RingtoneManager.TYPE_NOTIFICATION;
								break;
							case "a":
								choice = RingtoneManager.TYPE_ALARM;
								break;
                            default:
                                break;

							}
							// setRingtone clears the saved choice, so the same action does not
							// repeat on the next resume.
							this.setRingtone(choice);
						} else if (lastChoice.equals("start_recorder")) {
							Log.i("3310", "start Recorder");
							// Cleared before openRecorder, which saves "start_recorder" again if a
							// permission is still missing.
							clearPreferences();
							openRecorder();
						}
					}else Log.i("3310", " action select type to set = null");
            } else Log.i("3310", " rowId = null");
		}

	}
}
