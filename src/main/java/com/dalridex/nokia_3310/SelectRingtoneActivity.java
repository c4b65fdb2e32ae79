/*
 * Reads every audio row's title and file path from the external MediaStore collection once, in
 * onCreate, and shows the titles in a simple list. A tap starts EditRingtoneActivity with the
 * tapped row's path. Both lists are filled in step, so a list position indexes each of them.
 * Nothing refreshes them after onCreate.
 */
package com.dalridex.nokia_3310;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio library: lists the sounds on the phone's storage. A tap opens the editor for that file.
 */
public class SelectRingtoneActivity extends AppCompatActivity {

	/**
	 * audioTitles and audioPaths are parallel: index i of each comes from the same cursor row, and
	 * the adapter shows audioTitles in that order.
	 */
	private List<String> audioTitles = new ArrayList<>();
	private List<String> audioPaths = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_ringtone);

		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA}, null, null, null);
		// A null cursor leaves both lists empty, and the screen then shows no rows.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				audioTitles.add(cursor.getString(0));
				audioPaths.add(cursor.getString(1));
			}
			cursor.close();
		}
		Log.i("3310", "audio library size = " + audioPaths.size());

		ListView audioListView = findViewById(R.id.audioList);
		audioListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, audioTitles));
		audioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intentEdit = new Intent(SelectRingtoneActivity.this, EditRingtoneActivity.class);
				// No "action_type" extra is sent, so the editor opens the file for playing and
				// saving, with recording hidden.
				intentEdit.putExtra("was_get_content_intent", false);
				intentEdit.putExtra("file_name", audioPaths.get(position));
				startActivity(intentEdit);
			}
		});
	}
}
