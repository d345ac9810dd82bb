package com.ixvavik.mobile.android.mobileportal.objects;

/**
 * object to hold details about a sorted quiz history item
 *
 */
public class SortableQuizHistoryItem implements Comparable<SortableQuizHistoryItem> {
	private String mID;
	private String mDate;

	/**
	 * constructor
	 * @param id - the item id
	 * @param date - the date
	 */
	public SortableQuizHistoryItem(String id, String date)
	{
		mID = id;
		mDate = date;
	}
	/**
	 * getter for id
	 * @return - the item id
	 */
	public String getID() {
		return mID;
	}
	/**
	 * getter for date
	 * @return - the date
	 */
	public String getDate() {
		return mDate;
	}
	/**
	 * compare to for the natural order sort, newest date first
	 */
	@Override
	public int compareTo(SortableQuizHistoryItem another) {
		return -mDate.compareTo(another.getDate());
	}
	
	
}
