/*
 * Checks the defaults that model objects fall back to when they are built from Couchbase Lite
 * documents missing some fields, and how a quiz behaves when its question list holds no usable
 * entry. The put helper writes a property map into a document of the "object_rules" database. Each
 * test wraps those documents in the model classes and asserts what their getters return.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import static org.junit.Assert.assertEquals;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The objects read from stored documents: missing fields, whole numbers and quizzes without questions. */
@RunWith(AppTestRunner.class)
public class ObjectRulesTest {

    /**
     * Reads keyValues as alternating key and value, keys cast to String: put("bm", "type",
     * "bookmarked_item", "item_id", "q1") stores {type=bookmarked_item, item_id=q1}. An odd count
     * of arguments throws at keyValues[i + 1].
     */
    private static Document put(String id, Object... keyValues) throws Exception {
        Map<String, Object> props = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put((String) keyValues[i], keyValues[i + 1]);
        }
        // getDocument returns the document with this id, creating it if the database has none yet.
        Document doc = IxvaVikApplication.getDatabase("object_rules").getDocument(id);
        doc.putProperties(props);
        return doc;
    }

    @Test
    public void documentsWithoutOptionalFieldsReadTheirDefaults() throws Exception {
        // bookmarks and helpdesk tickets without their flags read as not active / not new
        assertEquals(false, new BookmarkedItem(put("bm", "type", "bookmarked_item", "item_id", "q1")).getActive());
        // A bookmark built with no document also reads as not active.
        assertEquals(false, new BookmarkedItem().getActive());
        Map<String, Object> comment = new HashMap<>();
        comment.put("name", "Support");
        comment.put("message", "Looking into it");
        HelpdeskTickets ticket = new HelpdeskTickets(put("ticket", "type", "helpdesk", "summary", "Login",
                "comments", Arrays.asList(comment)));
        assertEquals(false, ticket.getNew_message());
        // The comment map has no "new" key, so the first comment's flag reads false.
        assertEquals(false, ticket.getComments().get(0).getNew());
        assertEquals(false, new HelpdeskTickets().getNew_message());

        // a progress document with whole-number scores and without its counts
        Progress progress = new Progress(put("progress", "type", "progress", "parent_id", "node", "completion", 50,
                "score", 80));
        // Completion and score are stored as ints 50 and 80 but read back as doubles, and the zero
        // delta requires exact values.
        assertEquals(50d, progress.getCompletion(), 0);
        assertEquals(80d, progress.getScore(), 0);
        // None of the four count fields was stored, so each reads 0.
        assertEquals(0, progress.getAnswered_questions());
        assertEquals(0, progress.getCorrect_answers());
        assertEquals(0, progress.getOverall_progress_band());
        assertEquals(0, progress.getScorecard_progress_band());

        // a fill-in question without a tolerance needs the exact answer
        assertEquals(0d, new PortalItemFillBlanksQuestion(put("q_fill", "type", "question", "answer", "0.5",
                "metadata", new HashMap<String, Object>())).getAnswerTolerance(), 0);

        // nodes without metadata or sort order are built and sort first
        PortalItemBaseNode second = new PortalItemBaseNode(put("n2", "title", "Second", "sort_order", 2));
        // Has no sort_order. The expected order unordered, first (1), second (2) means a missing
        // sort order sorts before 1.
        PortalItemBaseNode unordered = new PortalItemBaseNode(put("n0", "title", "Unordered"));
        PortalItemBaseNode first = new PortalItemBaseNode(put("n1", "title", "First", "sort_order", 1));
        // Built out of order, so the sort has to move every node.
        List<PortalItemBaseNode> nodes = new ArrayList<>(Arrays.asList(second, unordered, first));
        Collections.sort(nodes);
        assertEquals(Arrays.asList(unordered, first, second), nodes);
        // No ERP id property was stored, so the getter returns null.
        assertEquals(null, unordered.getErpID());
    }

    @Test
    public void quizWithoutValidQuestionsSavesAndScoresZero() throws Exception {
        // A question entry with a sort order but no id.
        Map<String, Object> noId = new HashMap<>();
        noId.put("sort_order", 0);
        PortalItemQuizData quiz = new PortalItemQuizData(put("quiz", "type", "test", "test_type", "practice",
                "test_status", "draft", "questions", new ArrayList<>(Arrays.asList(noId))));
        // The id-less entry is not kept, so the quiz has no questions and both its total and its
        // score are 0.
        assertEquals(0, quiz.getQuestions().size());
        assertEquals(0, quiz.getTotalScore());
        assertEquals(0, quiz.getScore());
    }
}
