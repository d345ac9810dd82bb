/*
 * Holds the data for one row of a node menu list: an int type code from the constants below, an
 * optional node or plain title, and display values such as counts, text, level and indent
 * multiplier, all set through plain getters and setters. Two items are equal when they share the
 * offset multiplier and the id of their node, so the same node can appear as distinct items at
 * different offsets; hashCode combines the same two values to stay consistent with equals.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import android.text.Spanned;

/**
* An item of the menu list built for a node.
*
*/
public class MenuListItem {
    //node types
    public static final int PARENT_NODE = 0;
    /**
     * Row type codes held in mType; each constructor takes one, and setType can change it later.
     */
    public static final int CHILD_NODE = 1;
    public static final int TEXT_RESOURCE = 2;
    public static final int PDF_RESOURCE = 3;
    public static final int QUIZ_NODE = 4;
    public static final int VIDEO_NODE = 5;
    public static final int HTML_RESOURCE = 6;
    public static final int CURRENT_NODE = 7;
    public static final int ROOT_NODE = 8;
    public static final int SUBHEADER = 9;
    
    public static final String TYPE_LINKTEXT = "LinkText";
    public static final String TYPE_GROUPTEXT = "GroupText";
    public static final String TYPE_TREENODE = "TreeNode";
    
    private PortalItemBaseNode mNode;		//if node, this is it
    private PortalItemBaseNode mStackNode;	//the node that created this item RE: subheader
    private PortalItemBaseNode mParentNode;	//the parent node of the mStackNode
    private String mTitle;				//if no node, this is the title 
	private int mListIndex;
	private int mType;
	private String mGroupText;
	private String mLinkText;
	private int mNumPDFs;
	private int mNumVideos;
	private int mNumQuestions;
	private String mDisplayText;
	private Spanned mHtmlText;
	/**
	 * Part of equals and hashCode together with the node id; the other display fields do not
	 * affect equality.
	 */
	private int mOffsetMultiplier;
	private int mLevel;
	private String mNodeLabel;

	public MenuListItem(PortalItemBaseNode node, int type){
		 this.mNode = node;
		 this.mType = type;
	}

	/**
	 * Leaves both node and title null, so toString returns an empty string unless one of them is
	 * set later.
	 */
	public MenuListItem(int type){
		 this.mType = type;
	}

	public MenuListItem(String title, int type){
		 this.mTitle = title;
		 this.mType = type;
	}

	public String getGroupText() {
		return mGroupText;
	}

	public void setGroupText(String groupText) {
		this.mGroupText = groupText;
	}

	public String getLinkText() {
		return mLinkText;
	}

	public void setLinkText(String linkText) {
		this.mLinkText = linkText;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int level) {
		this.mLevel = level;
	}

	public int getListIndex() {
		return mListIndex;
	}

	public void setListIndex(int listIndex) {
		this.mListIndex = listIndex;
	}

	/**
	 * Get the node for this listItem
	 *
	 * @return 		PortalItem of the node
	 *
	 */
	public PortalItemBaseNode getNode() {
		return mNode;
	}

	/**
	 * Set the node for this listItem
	 *
	 * @param 	node	PortalItem of the node
	 *
	 */
	public void setNode(PortalItemBaseNode node) {
		this.mNode = node;
	}

	/**
	 * Get the node that created this item (subheaders)
	 *
	 * @return 		PortalItem
	 *
	 */
	public PortalItemBaseNode getStackNode() {
		return mStackNode;
	}

	/**
	 * Set the node that created this item
	 *
	 * @param 	node	PortalItem of the node
	 *
	 */
	public void setStackNode(PortalItemBaseNode node) {
		this.mStackNode = node;
	}


	public int getNumPDFs() {
		return mNumPDFs;
	}

	public void setNumPDFs(int pdfs) {
		this.mNumPDFs = pdfs;
	}
	
	public int getNumVideos() {
		return mNumVideos;
	}

	public void setNumVideos(int videos) {
		this.mNumVideos = videos;
	}

	public int getNumQuestions() {
		return mNumQuestions;
	}

	public void setNumQuestions(int questions) {
		this.mNumQuestions = questions;
	}
	
	public String getDisplayText() {
		return mDisplayText;
	}

	public void setDisplayText(String displayText) {
		this.mDisplayText = displayText;
	}

	public Spanned getHtmlText() {
		return mHtmlText;
	}

	public void setHtmlText(Spanned htmlText) {
		this.mHtmlText = htmlText;
	}

	public int getOffsetMultiplier() {
		return mOffsetMultiplier;
	}

	public void setOffsetMultiplier(int mOffsetMultiplier) {
		this.mOffsetMultiplier = mOffsetMultiplier;
	}

	public String getNodeLabel() {
		return mNodeLabel;
	}

	public void setNodeLabel(String nodeLabel) {
		this.mNodeLabel = nodeLabel;
	}
	
	@Override
	public boolean equals (Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MenuListItem other = (MenuListItem) obj;
		if (mOffsetMultiplier != other.mOffsetMultiplier) 
			return false;
		else if (mNode == null) {
			if (other.mNode != null)
				return false;
		} else if (other.mNode == null || !mNode.getId().equals(other.mNode.getId()))
			return false;
		else
			return true;
		// Reached only when the offsets match and both items have no node.
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 0;
		result = result * prime + ((mNode == null) ? 0 : mNode.getId().hashCode());
		result = result * prime + ((mOffsetMultiplier) );
		return result;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public PortalItemBaseNode getParentNode() {
		return mParentNode;
	}

	public void setParentNode(PortalItemBaseNode mParentNode) {
		this.mParentNode = mParentNode;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		if (mTitle != null) {
			buf.append(mTitle);
			buf.append(" ");
		}
		if (mNode != null) {
			if (mNode.getTitle() != null) {
				buf.append(mNode.getTitle());
				buf.append(" ");
			}
		}
		
		return buf.toString();
	}
}
