/*
 * Turns the main list's RingtoneItem objects into rows. Each row's view, including reuse of
 * convertView, is built by MediaItemHolder.getView together with the owning MainActivity.
 */
package com.dalridex.nokia_3310;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dalridex.nokia_3310.b.MediaItemHolder;

import java.util.List;

public class RingtoneAdapter extends ArrayAdapter<RingtoneItem> {

	/**
	 * Kept as a MainActivity rather than a Context because MediaItemHolder.getView takes the
	 * activity.
	 */
	private MainActivity activity;

	public RingtoneAdapter(MainActivity activity, int resource, List<RingtoneItem> items) {
		super(activity, resource, items);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return MediaItemHolder.getView(activity, convertView, parent, getItem(position));
	}
}
