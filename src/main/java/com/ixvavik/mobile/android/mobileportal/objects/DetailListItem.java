/*
 * One row of a detail list: an integer type code plus the resources, timestamps, progress, dataset
 * keys or ordered display component that kind of row uses. Each constructor sets only its own
 * subset and leaves the rest null, so getters for fields it did not set return null. Rows sort by
 * the sort order of their first resource.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import java.util.HashMap;
import java.util.Set;

public class DetailListItem implements Comparable<DetailListItem> {
	
	private String mText;
	private int mType;
	private int numQuestions;
	private Progress mProgress;
	/**
	 * Package-private and set only by the dataset-key constructor, unless same-package code
	 * assigns it directly.
	 */
	HashMap<String, PortalItemBaseNode> mDatasetKeys;
		
	private PortalItemResourceNode mResource1;
	private PortalItemResourceNode mResource2;
	private PortalItemResourceTimestamp mTimestamp1;
	private PortalItemResourceTimestamp mTimestamp2;
	private PortalItemOrderedDisplayComponent mODC;
	private Set<PortalItemResourceNode> mTCs;
	private Set<PortalItemDefaultTestConfiguration> mDefaultTestConfigs;
	
	public DetailListItem(int type, PortalItemResourceNode resource1, Progress progress) {
		mResource1 = resource1;
		mType = type;
		mProgress = progress;
	}
	
	public DetailListItem(int type, PortalItemResourceNode resource1, HashMap<String, PortalItemBaseNode> datasetKeys) {
		mResource1 = resource1;
		mType = type;
		mDatasetKeys = datasetKeys;
	}

	public DetailListItem(int type, PortalItemResourceNode resource1) {
		mResource1 = resource1;
		mType = type;
	}
	
	public DetailListItem(int type,	PortalItemOrderedDisplayComponent ODC, Set<PortalItemResourceNode> testConfigs, Set<PortalItemDefaultTestConfiguration> defaultTestConfigs) {
		mTCs = testConfigs;
		mODC = ODC;
		mDefaultTestConfigs = defaultTestConfigs;
		mType = type;
	}
	
	public DetailListItem(int type, PortalItemOrderedDisplayComponent ODC) {
		mODC = ODC;
		mType = type;
	}
	
	/**
	 * Paired form carrying two resources, each with its timestamp. The second pair can also be
	 * filled in later through setResource2 and setTimestamp2.
	 */
	public DetailListItem(int type, PortalItemResourceNode resource1, PortalItemResourceTimestamp timeStamp1, PortalItemResourceNode resource2, PortalItemResourceTimestamp timeStamp2) {
		mType = type;
		mResource1 = resource1;
		mResource2 = resource2;
		mTimestamp1 = timeStamp1;
		mTimestamp2 = timeStamp2;
	}
	
	public DetailListItem(int type, PortalItemResourceNode resource1, PortalItemResourceTimestamp timeStamp1) {
		mType = type;
		mResource1 = resource1;
		mTimestamp1 = timeStamp1;
	}
	
	public String getText()
	{
		return mText;
	}
	public void setText(String text)
	{
		this.mText = text;
	}
	
	public int getType()
	{
		return mType;
	}

	public PortalItemResourceNode getResource1() {
		return mResource1;
	}
	
	public PortalItemResourceNode getResource2() {
		return mResource2;
	}
	
	public PortalItemResourceTimestamp getTimestamp1() {
		return mTimestamp1;
	}
	
	public PortalItemResourceTimestamp getTimestamp2() {
		return mTimestamp2;
	}
	
	public HashMap<String, PortalItemBaseNode> getDatasetKeys() {
		return mDatasetKeys;
	}
	
	public void setResource2(PortalItemResourceNode resource2) {
		mResource2 = resource2;
	}
	
	public void setTimestamp2(PortalItemResourceTimestamp timestamp2) {
		mTimestamp2 = timestamp2;
	}
	
	/**
	 * Subtracts sort orders, so 3 against 5 gives -2 and this item sorts first. Both items must
	 * have a non-null first resource, which rows built from an ordered display component alone
	 * lack.
	 */
	@Override
	public int compareTo(DetailListItem another) {
		return getResource1().getSort_order() - another.getResource1().getSort_order();
	}
	
}
