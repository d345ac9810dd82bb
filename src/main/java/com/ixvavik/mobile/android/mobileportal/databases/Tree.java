package com.ixvavik.mobile.android.mobileportal.databases;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The hierarchy of the course documents: each node is a document id, linked under the ids
 * of its parents.
 *
 */
public class Tree {

	private ConcurrentHashMap<String, TreeNode> mNodes = new ConcurrentHashMap<String, TreeNode>();

	/**
	 * Creates the node for an id, or returns the one that already exists.
	 *
	 * @param id document id
	 * @return TreeNode for the id
	 */
	public TreeNode createNode(String id) {
		TreeNode node = mNodes.get(id);

		if (node == null) {
			node = new TreeNode(id);
			mNodes.put(id, node);
		}
		return node;
	}

	/**
	 * Links a node below a parent, creating either node when it does not exist yet.
	 *
	 * @param id       document id of the child
	 * @param parentId document id of the parent
	 * @return TreeNode of the child
	 */
	public TreeNode updateNode(String id, String parentId) {
		TreeNode node = createNode(id);

		if (parentId != null) {
			createNode(parentId).addChild(node);
		}
		return node;
	}

	/**
	 * Gets the node for an id.
	 *
	 * @param id document id
	 * @return TreeNode, or null when the id is not in the tree
	 */
	public TreeNode getNodeByID(String id) {
		return id == null ? null : mNodes.get(id);
	}
}
