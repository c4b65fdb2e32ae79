/*
 * Holds one list entry's title, file name, ids and flag. Everything is fixed at construction
 * except the flag, which setSelected writes and isPlaying reads back.
 */
package com.dalridex.nokia_3310;

/**
 * One ringtone of the main list. "selected" marks the row whose sound plays.
 */
public class RingtoneItem {

	private String title;
	private String fileName;
	private int id;
	private int resId;
	private boolean selected;

	public RingtoneItem(String title, String fileName, int id, int resId, boolean selected) {
		this.title = title;
		this.fileName = fileName;
		this.id = id;
		this.resId = resId;
		this.selected = selected;
	}

	/**
	 * Returns the same title as getTitle.
	 */
	public String getName() {
		return title;
	}

	public String getTitle() {
		return title;
	}

	public String getFileName() {
		return fileName;
	}

	public int getId() {
		return id;
	}

	public int getResId() {
		return resId;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isPlaying() {
		return selected;
	}
}
