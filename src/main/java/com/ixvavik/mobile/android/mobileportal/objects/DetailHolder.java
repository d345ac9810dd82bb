/*
 * Groups DetailListItem rows into one public list per content kind, each starting empty rather
 * than null, plus three integer counters that start at zero.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import java.util.ArrayList;
import java.util.List;

public class DetailHolder {

	public List<DetailListItem> pdfs = new ArrayList<DetailListItem>();
	public List<DetailListItem> videos = new ArrayList<DetailListItem>();
	public List<DetailListItem> texts = new ArrayList<DetailListItem>();
	public List<DetailListItem> htmls = new ArrayList<DetailListItem>();
	public List<DetailListItem> piecharts = new ArrayList<DetailListItem>();
	public List<DetailListItem> progressbars = new ArrayList<DetailListItem>();
	public List<DetailListItem> scorecards = new ArrayList<DetailListItem>();
	public List<DetailListItem> quizes = new ArrayList<DetailListItem>();
	
	public int questions;
	public int sub_videos;
	public int sub_pdfs;
	
}
