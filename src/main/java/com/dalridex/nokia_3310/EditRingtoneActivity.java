/*
 * Lets the user record a new sound from the microphone, or open an existing file by path, then
 * play it and make it the phone's default ringtone. onCreate picks the file from the intent extras
 * and wires the record, play and save buttons. mediaRecorder and mediaPlayer are the shared state:
 * each is non-null only while a recording or playback is open, and their null checks switch the
 * buttons between start and stop. Recording stops any playback first, while playing and saving are
 * refused during a recording. Saving finds or inserts the file's MediaStore row and points the
 * ringtone setting at it; onPause and onDestroy release both media objects.
 */
package com.dalridex.nokia_3310;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Works on one sound file: records into it from the microphone ("action_type" "record"), plays it
 * and sets it as the phone's ringtone.
 */
public class EditRingtoneActivity extends AppCompatActivity {

	/**
	 * The file every button works on, fixed in onCreate: either a new timestamped path under the
	 * ringtone folder or the path from the "file_name" extra.
	 */
	private File soundFile;
	/**
	 * Non-null exactly while a recording is open. Its null check decides whether the record button
	 * starts or stops, and it blocks playing and saving.
	 */
	private MediaRecorder mediaRecorder;
	/**
	 * Non-null while a sound is loaded for playback. The play button starts or stops depending on
	 * it, and completion or failure sets it back to null.
	 */
	private MediaPlayer mediaPlayer;
	private Button recordButton;
	private Button playButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_ringtone);
		recordButton = findViewById(R.id.btnRecord);
		playButton = findViewById(R.id.btnPlay);

		// Only the exact extra "record" turns on recording. Calling equals on the literal makes a
		// missing extra count as false instead of throwing.
		if ("record".equals(getIntent().getStringExtra("action_type"))) {
			// Recordings go where the main list copies its sounds.
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/ringtone");
			dir.mkdirs();
			// The millisecond timestamp in the name keeps a new recording from overwriting an
			// earlier one. The file itself is created only once the recorder starts writing.
			soundFile = new File(dir, "record_" + System.currentTimeMillis() + ".m4a");
			recordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mediaRecorder == null) startRecording();
					else stopRecording();
				}
			});
		} else {
			// Any other launch, the audio library's included, must carry a "file_name" path. The
			// record button is hidden, so only play and save remain.
			soundFile = new File(getIntent().getStringExtra("file_name"));
			recordButton.setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.txtFileName)).setText(soundFile.getName());

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer == null) startPlaying();
				else stopPlaying();
			}
		});
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// saveAsRingtone reports the outcome as a boolean, and the toast picks the success
				// or failure text from it.
				Toast.makeText(EditRingtoneActivity.this,
						saveAsRingtone() ? R.string.successfulInfo : R.string.failInfo, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void startRecording() {
		// A playing sound is released first, so the play button is back to its play label before
		// recording starts.
		stopPlaying();
		mediaRecorder = new MediaRecorder();
		// MediaRecorder needs its source, then the output format, then the encoder and output
		// file, all before prepare. Changing this order makes the setters throw.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setOutputFile(soundFile.getAbsolutePath());
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			recordButton.setText(R.string.stop);
		} catch (IOException | RuntimeException e) {
			Log.e("recorder", "cannot record", e);
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	private void stopRecording() {
		if (mediaRecorder == null) return;
		try {
			// stop throws a RuntimeException when nothing was captured. It is logged, and release
			// still runs, so the recorder is freed in both cases.
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			Log.e("recorder", "stopped before any sound was recorded", e);
		}
		mediaRecorder.release();
		mediaRecorder = null;
		recordButton.setText(R.string.record);
	}

	private void startPlaying() {
		// A tap does nothing while recording or before the file exists, for example on a fresh
		// recording path before the first record tap.
		if (mediaRecorder != null || !soundFile.exists()) return;
		mediaPlayer = new MediaPlayer();
		// When the sound ends by itself the player is released, so the next tap starts playback
		// again instead of trying to stop it.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlaying();
			}
		});
		try {
			mediaPlayer.setDataSource(soundFile.getAbsolutePath());
			mediaPlayer.prepare();
			mediaPlayer.start();
			playButton.setText(R.string.stop);
		} catch (IOException | RuntimeException e) {
			Log.e("3310", "cannot play " + soundFile, e);
			// Releases the half-prepared player and resets the label, leaving mediaPlayer null.
			stopPlaying();
		}
	}

	private void stopPlaying() {
		if (mediaPlayer == null) return;
		mediaPlayer.release();
		mediaPlayer = null;
		playButton.setText(R.string.play);
	}

	/**
	 * Points the phone's ringtone at the MediaStore row of the file: the row with the same path, or
	 * a new one flagged as a ringtone.
	 */
	private boolean saveAsRingtone() {
		// Fails while a recording is open, because the file is still being written, and also when
		// nothing has been recorded yet.
		if (mediaRecorder != null || !soundFile.exists()) return false;
		try {
			String path = soundFile.getAbsolutePath();
			Uri targetUri = null;
			// Looks for a row whose _data column equals the absolute path. If there are several,
			// only the first row's _id is used.
			Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[]{"_id"}, "_data = ?", new String[]{path}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// The row URI is the collection URI with the _id appended; for example, _id
					// "42" gives the collection URI followed by /42.
					targetUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
				}
				cursor.close();
			}
			// With no row yet, one is inserted, titled with the file name and flagged as a
			// ringtone and not as music. The URI the provider returns becomes the target.
			if (targetUri == null) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, path);
				values.put(MediaStore.MediaColumns.TITLE, soundFile.getName());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4");
				values.put(MediaStore.MediaColumns.SIZE, soundFile.length());
				values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				// getContentUriForPath chooses the internal or the external audio collection
				// depending on where the path lies.
				targetUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
			}
			// A provider that refuses the insert returns null, which counts as failure.
			if (targetUri == null) return false;
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, targetUri);
			return true;
		} catch (Exception e) {
			Log.e("3310", "cannot set ringtone", e);
			return false;
		}
	}

	@Override
	protected void onPause() {
		// Leaving the screen finishes the recording, keeping what was captured, and releases the
		// player, so no sound outlives the visible screen.
		stopRecording();
		stopPlaying();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		stopRecording();
		stopPlaying();
		super.onDestroy();
	}
}
