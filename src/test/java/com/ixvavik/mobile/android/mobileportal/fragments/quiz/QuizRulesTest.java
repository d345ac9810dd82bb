/*
 * Drives a fill-in-the-blank question page under Robolectric to check how typed answers are
 * judged, then checks quiz scoring and the stored submitted state. The helpers work together. One
 * builds a quiz of plain questions and registers it as the model's current quiz. Another writes
 * Couchbase Lite documents that always carry a metadata map. A third judges one input by setting
 * the matching fields on the shared question object, typing into the page and pressing Save. It
 * reads the verdict back from the current quiz, so the page must be attached and the quiz made
 * current before any judge call.
 */
package com.ixvavik.mobile.android.mobileportal.fragments.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemDefaultTestConfiguration;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemFillBlanksQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemQuizData;
import com.ixvavik.mobile.android.mobileportal.objects.Question;
import com.ixvavik.mobile.android.mobileportal.objects.Quiz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The quiz rules of gaps/D_quiz.md §1.R: fill-in matching (through the page's Save button), score and status. */
@RunWith(AppTestRunner.class)
public class QuizRulesTest {

    /** A new quiz of the given question ids, made current in the model as FragmentQuiz does. */
    private static Quiz currentQuiz(String type, String... ids) {
        // Each id becomes one question whose last constructor argument is its position, so "a",
        // "b", "c" get 0, 1, 2 in order.
        ArrayList<Question> questions = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            questions.add(new Question(null, 0d, -1, null, ids[i], i));
        }
        Quiz quiz = new Quiz(new PortalItemQuizData(questions, "", "node", "2024-01-01T00:00:00", "draft", type, 0,
                "Android", null, "structural_node", null, "random", "0"), "title");
        // The page and the scoring work on the model's current quiz, so the quiz is registered
        // here before any page is created or answer is set.
        IxvaVikApplication.getModel().setCurrentQuiz(quiz);
        return quiz;
    }

    /**
     * Writes or overwrites the document with this id from alternating key and value arguments; an
     * odd count of arguments would throw when the last key has no value.
     */
    private static Document put(Database db, String id, Object... keyValues) throws Exception {
        Map<String, Object> props = new HashMap<>();
        props.put("metadata", new HashMap<String, Object>());
        // Steps by two so that each even index is a key and the next index is its value.
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put((String) keyValues[i], keyValues[i + 1]);
        }
        Document doc = db.getDocument(id);
        doc.putProperties(props);
        return doc;
    }

    /**
     * Shared state of the fill-in test: judge mutates this question and reads results through
     * mQuiz, both set once before the page is attached.
     */
    private PortalItemFillBlanksQuestion mQuestion;
    private FragmentQuestionMulFill mPage;
    private Quiz mQuiz;

    /** Sets the question's matching fields, types the input on the page and presses Save; returns the stored result. */
    private Boolean judge(String answer, boolean symbols, boolean separators, String fraction, double tolerance,
                          String input) {
        // The fields are set on the same object the page was built with, so each Save sees the new
        // matching rules without rebuilding the page.
        mQuestion.setmCorrectAnswer(answer);
        mQuestion.setmCheckSymbols(symbols);
        mQuestion.setmCheckSeparators(separators);
        mQuestion.setmAnswerFractionSeparator(fraction);
        mQuestion.setAnswerTolerance(tolerance);
        ((EditText) mPage.getView().findViewById(R.id.fill_in_the_blank)).setText(input);
        // Save is pressed once per input, so a single question is judged many times in a row and
        // each verdict overwrites the last.
        mPage.getView().findViewById(R.id.save_button).performClick();
        // Returns the stored Boolean for question "q_fill", so a missing result comes back as null
        // and fails the equality checks in expect.
        return mQuiz.getPortalItemQuizData().getQuestionsMap().get("q_fill").getAnswer_result();
    }

    private void expect(String answer, boolean symbols, boolean separators, String fraction, double tolerance,
                        String trueInputs, String falseInputs) {
        // Inputs are split on single spaces, so no input tested this way can contain a space.
        for (String input : trueInputs.split(" ")) {
            assertEquals(answer + " <- '" + input + "'", true, judge(answer, symbols, separators, fraction, tolerance, input));
        }
        for (String input : falseInputs.split(" ")) {
            assertEquals(answer + " <- '" + input + "'", false, judge(answer, symbols, separators, fraction, tolerance, input));
        }
    }

    @Test
    public void fillInAnswersMatchByToleranceSymbolsAndSeparators() throws Exception {
        // Each run works in the "quiz_rules" database, which the scoring test also uses for its
        // quiz document.
        Database db = IxvaVikApplication.getDatabase("quiz_rules");
        mQuestion = new PortalItemFillBlanksQuestion(put(db, "q_fill", "type", "question",
                "question_type", "fill_in_blank", "question", "<p>?</p>", "answer", "0.5", "answer_tolerance", 0.01,
                "answer_check_symbols", false, "answer_check_separators", true, "answer_fraction_separator", "."));
        // The quiz holds only "q_fill", the id that judge reads its verdict from.
        mQuiz = currentQuiz("timed", "q_fill");
        mQuiz.setDefaultTestConfiguration(new PortalItemDefaultTestConfiguration(put(db, "dtc",
                "type", "default_test_configuration", "test_type", "timed", "let_user_modify_answer", true)));
        // Gives the model an empty bookmark list before the page is created.
        IxvaVikApplication.getModel().setBookmarkedItems(new ArrayList<>());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mPage = FragmentQuestionMulFill.newInstance(mQuestion, 1, index -> { }, text -> { });
        // commitNow attaches the page synchronously, so getView() is non-null when judge looks up
        // the input and Save views.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mPage).commitNow();

        // a fill-in question as read from its document ("." decimal, separators checked), as in the seed
        assertEquals(true, judge(mQuestion.getmCorrectAnswer(), mQuestion.getmCheckSymbols(),
                mQuestion.getmCheckSeparators(), mQuestion.getmAnswerFractionSeparator(), mQuestion.getAnswerTolerance(), "0.5"));
        // The raw typed text is stored next to the verdict, unchanged.
        assertEquals("0.5", mQuiz.getPortalItemQuizData().getQuestionsMap().get("q_fill").getAnswer_fill());
        // With separators checked and "." as the fraction mark, "0.50" and ".5" are the same
        // number with the same mark and are accepted. "0,5" uses another mark and "5" is a
        // different value, so both are rejected.
        expect("0.5", false, true, ".", 0.01, "0.5 0.50 .5", "0,5 5");

        // tolerance T accepts correct +- T/2 inclusive; decimal marks of the user are converted
        expect("42", false, false, "", 0, "42 42.0 42,0", "41.9 43 abc");
        // Tolerance 1 gives a window of 100 - 0.5 to 100 + 0.5, so 99.5 and 100.5 pass at the
        // edges while 99.49 and 100.51 fall just outside.
        expect("100", false, false, "", 1, "99.5 100 100.5", "99.49 100.51 99");
        // Tolerance 0.1 gives 2.45 to 2.55. "2,5" passes because the comma is read as the decimal
        // mark, while 2.44 and 2.56 are outside by 0.01.
        expect("2.5", false, false, "", 0.1, "2.45 2,5 2.55", "2.44 2.56");
        // With "," as the answer's fraction mark, 3,14 is the number 3.14, and a user's ".", ","
        // or "'" in the same place all read as that mark. "314" without a mark is a different
        // value.
        expect("3,14", false, false, ",", 0, "3,14 3.14 3'14", "314");
        // With no fraction mark given, the answer 1,000 is one thousand, and the user's "1.000" is
        // also read as one thousand rather than one.
        expect("1,000", false, false, "", 0, "1000 1,000 1.000 1'000", "1");
        // Mixed marks are resolved as grouping apostrophe and comma with a final decimal point,
        // giving 1000000.5, so only the last digit decides the verdict here.
        expect("1000000.5", false, false, "", 0, "1'000,000.5", "1'000,000.4");
        // symbols unchecked: any symbol or sign is ignored
        expect("$100", false, false, "", 0, "$100 100 €100", "99");
        // With symbols unchecked even the minus sign is dropped, so 5 matches -5 while 6 does not.
        expect("-5", false, false, "", 0, "-5 5", "6");

        // separators checked: same separators at the same places, no more, no fewer
        expect("1,000", false, true, "", 0, "1,000", "1000 1.000 1'000 1,000! 1,000.0 10,00");
        expect("1.234,56", false, true, ",", 0, "1.234,56", "1234,56 1,234.56");

        // symbols checked: the currency symbol or its code, on either side; % only at the end
        expect("$100", true, false, "", 0, "$100 100$ USD100 $100.00", "100 €100 £100");
        expect("€50", true, false, "", 0, "€50 EUR50 50€", "50 $50");
        // A percent answer still accepts the bare number, but a leading percent sign is rejected.
        expect("50%", true, false, "", 0, "50% 50", "%50");
        expect("-5", true, false, "", 0, "-5", "5");
        // Both checks at once: dropping the thousands comma or the dollar sign each fails on its
        // own.
        expect("$1,000.50", true, true, ".", 0, "$1,000.50", "$1000.50 1,000.50");
    }

    @Test
    public void scoreCountsUnansweredAsWrongAndFinishStoresItAsSubmitted() throws Exception {
        // A practice quiz of three questions, none answered yet.
        Quiz quiz = currentQuiz("practice", "a", "b", "c");
        PortalItemQuizData data = quiz.getPortalItemQuizData();
        assertEquals(0, data.getScore());
        // Score is correct answers over all questions, so after one right and one wrong with "c"
        // unanswered it is 1 of 3, or 33.
        quiz.setQuestionAnswered(true, 1, "2024-01-01T00:00:01", "a");
        quiz.setQuestionAnswered(false, "7", "2024-01-01T00:00:02", "b");
        assertEquals(33, data.getScore());
        quiz.setQuestionAnswered(true, "3", "2024-01-01T00:00:03", "c");
        // Two of three gives 66, not 67, so the score is truncated, not rounded.
        assertEquals(66, data.getScore());

        // Creating the document writes the quiz as it stands, still in draft and with no end time.
        Document doc = data.create(IxvaVikApplication.getDatabase("quiz_rules")).getDocument();
        assertEquals("draft", doc.getProperty("test_status"));
        assertNull(doc.getProperty("end_time"));
        // Marking the quiz finished and then calling update is what writes the submitted status,
        // the score and an end time to the same document.
        quiz.setFinished(true);
        data.update();
        assertEquals("submitted", doc.getProperty("test_status"));
        assertEquals(66, doc.getProperty("score"));
        assertEquals(true, doc.getProperty("end_time") != null);
        // a reload keeps every answer, the fill-in text included
        Quiz reloaded = new Quiz(new PortalItemQuizData(doc), "title");
        assertEquals(66, reloaded.getPortalItemQuizData().getScore());
        assertEquals("3", reloaded.getPortalItemQuizData().getQuestionsMap().get("c").getAnswer_fill());
        assertEquals(true, reloaded.isFinished());
    }
}
