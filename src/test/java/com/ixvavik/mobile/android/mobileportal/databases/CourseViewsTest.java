/*
 * Tests the view-based readers of DBUtils against a small course and user database built in the
 * setup method before each test. The setup writes a menu tree with hidden items, resources,
 * questions (one under two parents), a structural modification, a progress record and a
 * last-access record. It then registers the application's views on both databases. The tests check
 * that every view the code queries has a map function, that hidden status and the user's
 * modifications exclude nodes, that master-list counts include each visible item only once, and
 * that each view emits the keys its reader looks up.
 */
package com.ixvavik.mobile.android.mobileportal.databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.Database;
import com.couchbase.lite.QueryEnumerator;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceCounter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the course screen rests on, on a small course in local databases: the views that
 * IxvaVikApplication registers, what their map functions emit for the readers in DBUtils, visibility and
 * exclusion (status and the user's structural modifications), and the counts shown in the master list.
 */
@RunWith(AppTestRunner.class)
public class CourseViewsTest {
    /**
     * Holds the "rules_course" database that the setup method opens and fills before each test.
     */
    private Database mCourse;
    /**
     * Holds the "rules_user" database with the structural modification, the progress record and
     * the last-access record.
     */
    private Database mUser;

    /** The views the code queries on a course database and on a user database. */
    static final String[] STRUCTURAL_VIEWS = {"progress", "piechart", "scorecard", "test_config", "bookmarksviews",
            "helpdeskviews", "pdfChild", "child_dtc_node", "default_test_config", "child_test_config",
            "textID_by_ERPNodeID", "list_of_tests", "tests", "pdfID_by_ERPID", "recordingID_by_ParentNodeAndEquivalence",
            "htmlID_by_ERPID", "menuID_by_ERPID", "nodeID_by_ERPID", "child_menu_structural_node",
            "child_question_node", "question_node", "child_odc_node", "child_resource_node"};
    /**
     * The views checked on the user database; the array above lists those checked on the course
     * database.
     */
    static final String[] USER_VIEWS = {"resource_timestamps", "notificationviews", "user_bookmarks",
            "tests_by_status", "progressviews", "structural_modification", "user_helpdesks"};

    /**
     * Takes alternating keys and values. Each key must be a String, an odd number of arguments
     * throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
     */
    static Map<String, Object> doc(Object... pairs) {
        Map<String, Object> doc = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            doc.put((String) pairs[i], pairs[i + 1]);
        }
        return doc;
    }

    /**
     * Writes the properties as a new revision of the document with this id.
     */
    static void put(Database db, String id, Map<String, Object> properties) throws Exception {
        db.getDocument(id).putProperties(properties);
    }

    /** A menu, node or resource with the fields every node needs. */
    static Map<String, Object> node(String type, String title, String status, String... parents) {
        // Every node gets sort_order 1, a one-element status list, a parent_IDs list (empty when
        // no parents are given, as for m_top) and an empty metadata map.
        return doc("type", type, "title", title, "sort_order", 1, "status", Collections.singletonList(status),
                "parent_IDs", Arrays.asList(parents), "metadata", new HashMap<>());
    }

    static Map<String, Object> resource(String resourceType, String title, String status, String parent) {
        // A resource carries its parent both in the parent_IDs list and as a single parent_ID.
        Map<String, Object> doc = node("resource", title, status, parent);
        doc.put("resource_type", resourceType);
        doc.put("parent_ID", parent);
        return doc;
    }

    static Map<String, Object> question(String title, String... parents) {
        // Questions are always visible, with two answers and the first answer correct.
        Map<String, Object> doc = node("question", title, "visible", parents);
        doc.put("question_type", "multiple_choice");
        doc.put("answers", Arrays.asList("1", "2"));
        doc.put("correct_answer_index", 0);
        return doc;
    }

    @Before
    public void course() throws Exception {
        mCourse = IxvaVikApplication.getDatabase("rules_course");
        mUser = IxvaVikApplication.getDatabase("rules_user");
        // The tree is m_top, then n_a, then n_a1. n_hidden is hidden by its status, and n_mod is
        // visible but is hidden by the user's modification below. m_gone is a hidden top menu.
        put(mCourse, "m_top", node("menu", "Top", "visible"));
        put(mCourse, "m_gone", node("menu", "Gone", "hidden"));
        put(mCourse, "n_a", node("structural_node", "A", "visible", "m_top"));
        put(mCourse, "n_a1", node("structural_node", "A1", "visible", "n_a"));
        put(mCourse, "n_hidden", node("structural_node", "Hidden", "hidden", "m_top"));
        put(mCourse, "n_mod", node("structural_node", "Modified away", "visible", "m_top"));
        put(mCourse, "r_pdf", resource("pdf", "Notes", "visible", "n_a"));
        put(mCourse, "r_pdf_hidden", resource("pdf", "Old notes", "hidden", "n_a"));
        put(mCourse, "r_video", resource("recording", "Lecture", "visible", "n_a"));
        put(mCourse, "r_video1", resource("recording", "Lecture 1", "visible", "n_a1"));
        put(mCourse, "r_video_mod", resource("recording", "Hidden lecture", "visible", "n_mod"));
        put(mCourse, "r_video_hidden", resource("recording", "Hidden node lecture", "visible", "n_hidden"));
        put(mCourse, "q1", question("Q1", "n_a"));
        put(mCourse, "q2", question("Q2", "n_a", "n_a1"));
        put(mCourse, "q_mod", question("Q3", "n_mod"));
        put(mCourse, "tc", resource("test_configuration", "Test", "visible", "n_a"));
        Map<String, Object> orphanConfig = doc("type", "resource", "resource_type", "test_configuration",
                "title", "No parents", "sort_order", 1, "status", Collections.singletonList("visible"), "metadata", new HashMap<>());
        put(mCourse, "tc_orphan", orphanConfig);

        // An overwrite under m_top that gives n_mod the status hidden. This is why n_mod, and
        // r_video_mod and q_mod under it, drop out even though n_mod itself is stored as visible.
        put(mUser, "mod", doc("type", "structural_modification", "modification_action", "overwrite", "parent_ID", "m_top",
                "overwrite_documents", Collections.singletonList(doc("document_id", "n_mod",
                        "status", Collections.singletonList("hidden")))));
        put(mUser, "pg", doc("type", "progress", "parent_id", "n_a", "completion", 0.5, "score", 1.0,
                "answered_questions", 2, "correct_answers", 1, "overall_progress_band", 1, "scorecard_progress_band", 1));
        put(mUser, "ts", doc("type", "last_access", "parent_ID", "r_pdf", "parent_type", "resource_pdf",
                "last_access_date", "2024-01-01T00:00:00.000Z"));

        // Registers the application's views only after the documents are written, on the two
        // databases the tests query.
        IxvaVikApplication.createStructuralViews("rules_course");
        IxvaVikApplication.createUserViews("rules_user");
    }

    static List<String> titles(List<PortalItemBaseNode> nodes) {
        List<String> titles = new ArrayList<>();
        for (PortalItemBaseNode node : nodes) {
            titles.add(node.getTitle());
        }
        return titles;
    }

    @Test
    public void everyQueriedViewHasAMapFunction() {
        // getExistingView returns null for a view that was never registered, and getMap is null
        // when the view has no map function; either assertion names the view that failed.
        for (String name : STRUCTURAL_VIEWS) {
            assertNotNull(name, mCourse.getExistingView(name));
            assertNotNull(name, mCourse.getExistingView(name).getMap());
        }
        for (String name : USER_VIEWS) {
            assertNotNull(name, mUser.getExistingView(name));
            assertNotNull(name, mUser.getExistingView(name).getMap());
        }
    }

    @Test
    public void hiddenStatusAndStructuralModificationsHideNodes() throws Exception {
        QueryEnumerator exclusions = DBUtils.getExclusionEnumerator(mUser);
        // Only A remains under m_top: n_hidden is dropped for its status and n_mod for the
        // modification.
        assertEquals(Collections.singletonList("A"),
                titles(DBUtils.buildChildMenuNodeList(DBUtils.getMenuEnumerator(mCourse), exclusions, "m_top")));
        assertTrue(DBUtils.isExcluded(DBUtils.getExclusionEnumerator(mUser), "n_mod"));
        assertFalse(DBUtils.isExcluded(DBUtils.getExclusionEnumerator(mUser), "n_a"));
        // the top menus: only visible ones
        List<PortalItemBaseNode> menus = DBUtils.buildMenuList(mCourse.getView(DBUtils.VIEW_NAME_MENUS).createQuery().run(),
                DBUtils.buildExclusionList(DBUtils.getExclusionEnumerator(mUser)));
        // m_gone is hidden, so Top is the only menu.
        assertEquals(Collections.singletonList("Top"), titles(menus));
        // a hidden resource is not a child of its node
        assertEquals(1, DBUtils.buildChildNodeResourceSet(DBUtils.getResourceEnumerator(mCourse), "n_a").pdfs.size());
    }

    @Test
    public void countsTakeInVisibleSubsectionsOnceEach() throws Exception {
        ResourceCounter top = DBUtils.countQuestionsAndResources(DBUtils.getMenuEnumerator(mCourse),
                DBUtils.getQuestionEnumerator(mCourse), DBUtils.getResourceEnumerator(mCourse),
                DBUtils.getExclusionEnumerator(mUser), "m_top", new ResourceCounter());
        // r_pdf; r_video and r_video1; q1 and q2 (q2 under two nodes counts once); nothing under hidden nodes
        assertEquals(1, top.pdfs);
        // r_video and r_video1 count; r_video_mod and r_video_hidden sit under excluded nodes.
        assertEquals(2, top.videos);
        // questionSet is a set, so q2, which lies under both n_a and n_a1, counts once.
        assertEquals(2, top.questionSet.size());

        // the sub-section counts of a node's detail pane: only what lies below its children, not doubled
        ResourceCounter below = DBUtils.countChildResources(DBUtils.getMenuEnumerator(mCourse),
                DBUtils.getResourceEnumerator(mCourse), DBUtils.getExclusionEnumerator(mUser), "n_a", new ResourceCounter());
        // Below n_a lies only n_a1: its r_video1 counts, while n_a's own r_pdf and r_video do not.
        assertEquals(0, below.pdfs);
        assertEquals(1, below.videos);
    }

    @Test
    public void viewsEmitWhatTheirReadersLookUp() throws Exception {
        // progress written under parent_id (as Progress writes it) is found for its node
        assertNotNull(DBUtils.getProgress(mUser.getView(DBUtils.VIEW_USER_PROGRESS).createQuery().run(), "n_a"));
        // n_a1 has no progress record of its own, so the reader returns null.
        assertNull(DBUtils.getProgress(mUser.getView(DBUtils.VIEW_USER_PROGRESS).createQuery().run(), "n_a1"));
        // last-access records are keyed by the resource they belong to
        assertEquals("2024-01-01T00:00:00.000Z", DBUtils.buildTimestampMap(mUser.getView(DBUtils.VIEW_USER_TIMESTAMP)
                .createQuery().run()).get("r_pdf").getLast_access_date());
        // a test configuration without parents does not break its child view
        assertEquals(1, DBUtils.buildResourceSet(mCourse.getView(DBUtils.VIEW_NAME_CHILD_TEST_CONFIG).createQuery().run()).size());
        // questions are children of each of their parents
        assertEquals(2, DBUtils.getChildQuestions(DBUtils.getQuestionEnumerator(mCourse), "n_a").size());
        // n_a1 has only q2, while n_a has both q1 and q2.
        assertEquals(1, DBUtils.getChildQuestions(DBUtils.getQuestionEnumerator(mCourse), "n_a1").size());
    }
}
