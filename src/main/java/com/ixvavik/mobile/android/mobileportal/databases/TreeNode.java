package com.ixvavik.mobile.android.mobileportal.databases;

import java.util.ArrayList;

/**
 * One node of a {@link Tree}: a document id with the nodes below it.
 *
 */
public class TreeNode {

	private String mIdentifier;
	private String mMetadata;
	private ArrayList<TreeNode> mChildren = new ArrayList<TreeNode>();

	TreeNode(String identifier) {
		mIdentifier = identifier;
	}

	/**
	 * Gets the document id this node stands for.
	 *
	 * @return String id
	 */
	public String getIdentifier() {
		return mIdentifier;
	}

	/**
	 * Gets the nodes directly below this one, in the order they were linked.
	 *
	 * @return ArrayList of child nodes, empty when there are none
	 */
	public ArrayList<TreeNode> getChildren() {
		return mChildren;
	}

	/**
	 * Sets the text kept with this node (the title of its document).
	 *
	 * @param metadata String
	 */
	public void setMetadata(String metadata) {
		mMetadata = metadata;
	}

	void addChild(TreeNode child) {
		if (!mChildren.contains(child)) {
			mChildren.add(child);
		}
	}
}
