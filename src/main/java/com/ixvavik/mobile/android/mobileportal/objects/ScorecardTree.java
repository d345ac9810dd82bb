/*
 * Builds and searches a forest of Scorecard objects for one scorecard resource. populateTree makes
 * a root for each root dataset key, giving it whatever Progress the map holds for that key. It
 * then walks the dataset Tree below the key to attach children. The progress map and dataset tree
 * are only read; the list of roots is the state that grows, and each populateTree call appends to
 * it. The class stores the currently displayed scorecard for callers but never sets it itself.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import com.ixvavik.mobile.android.mobileportal.databases.Tree;
import com.ixvavik.mobile.android.mobileportal.databases.TreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScorecardTree {

    private Tree mRootDatasetTree;
    private Scorecard mCurrentlyDisplayedScorecard;
    private List<Scorecard> mScorecards = new ArrayList<>();
    private Map<String, Progress> mProgressMap;
    private Map<String, PortalItemBaseNode> mRootNodeMap;

    public ScorecardTree(Map<String, Progress> progressMap, Map<String, PortalItemBaseNode> rootNodeMap, Tree rootDatasetTree) {
        mProgressMap = progressMap;
        mRootNodeMap = rootNodeMap;
        mRootDatasetTree = rootDatasetTree;
    }

    public List<Scorecard> getScorecards() {
        return mScorecards;
    }

    public void setScorecards(List<Scorecard> scorecards) {
        mScorecards = scorecards;
    }

    public Scorecard getCurrentlyDisplayedScorecard() {
        return mCurrentlyDisplayedScorecard;
    }

    public void setCurrentlyDisplayedScorecard(Scorecard currentlyDisplayedScorecard) {
        mCurrentlyDisplayedScorecard = currentlyDisplayedScorecard;
    }

    public void populateTree(PortalItemResourceNode scorecardResourceNode) {
        List<String> rootKeys = scorecardResourceNode.getRoot_dataset_keys();
        // Roots are added even when the map has no progress for the key, so unlike children a
        // root's Progress may be null.
        for (String key : rootKeys) {
            Progress progress = mProgressMap.get(key);
            Scorecard scorecard = new Scorecard(key, progress);
            mScorecards.add(scorecard);
            addChildScorecard(scorecard, key);
        }
    }

    // Recursively attaches child scorecards for dataset nodes that have progress data
    private void addChildScorecard(Scorecard root, String key) {
        TreeNode parentNode = mRootDatasetTree.getNodeByID(key);
        if (parentNode == null) {
            return;
        }
        List<TreeNode> children = parentNode.getChildren();
        // Example: if root A has tree children B and C and only B has progress, A gets the child
        // list [B], and C and everything under it are skipped. If no child has progress, an empty
        // list is set. A missing node or a node without children leaves the child list null.
        if (children.size() > 0){
            List<Scorecard> childScorecards = new ArrayList<>();
            for (TreeNode treeNode : children) {
                Progress progress = mProgressMap.get(treeNode.getIdentifier());
                if (progress != null) {
                    Scorecard childScorecard = new Scorecard(treeNode.getIdentifier(), progress);
                    childScorecard.setParent(root);
                    childScorecards.add(childScorecard);
                    addChildScorecard(childScorecard, treeNode.getIdentifier());
                }
            }
            root.setChildScorecard(childScorecards);
        }
    }

    public Scorecard findScorecard(String scorecardId) {
        return findScorecard(scorecardId, mScorecards);
    }

    /**
     * Depth-first, checking each scorecard before its descendants, so the first match in that
     * order is returned; null when no key matches.
     */
    private Scorecard findScorecard(String idToFind, List<Scorecard> scorecards) {

        for (Scorecard scorecard : scorecards) {
            if (scorecard.getDatasetKey().equals(idToFind)) {
                return scorecard;
            }
            if (scorecard.hasChildren()) {
                Scorecard foundScorecard = findScorecard(idToFind, scorecard.getChildScorecard());
                if (foundScorecard != null) {
                    return foundScorecard;
                }
            }
        }
        return null;
    }
}
