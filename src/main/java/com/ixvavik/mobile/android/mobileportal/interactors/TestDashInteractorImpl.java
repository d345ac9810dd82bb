/*
 * Builds dashboard entries for a question node on a background task, one for practice tests and
 * one for timed tests. Each entry combines quiz history counts from the selected sitting's user
 * database with the node's question count from its content database. The list is handed to the
 * listener on the main thread. Database failures are only logged, so the listener may receive an
 * empty or partial list.
 */
package com.ixvavik.mobile.android.mobileportal.interactors;

import android.content.Context;
import android.os.AsyncTask;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.View;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.fragments.quiz.FragmentTestDashboard;
import com.ixvavik.mobile.android.mobileportal.testdash.OnDataFetchedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TestDashInteractorImpl implements TestDashInteractor {
  private Context mContext;

  public TestDashInteractorImpl(Context context) {
    mContext = context;
  }

  @Override
  public void fetchTestData(String nodeName, final OnDataFetchedListener listener) {
    new AsyncTask<String, Void, List<FragmentTestDashboard.TestData>>() {
      @Override
      protected List<FragmentTestDashboard.TestData> doInBackground(String... strings) {
        List<FragmentTestDashboard.TestData> testDatas = new ArrayList<FragmentTestDashboard.TestData>();
        String nodeId = strings[0];

        try {
          // Both databases are taken from the sitting currently selected in the application model
          // when the task runs.
          Database userDB = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name());
          Database contentDB = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
          String[] testTypes = {"practice", "timed"};

          // get the historical view for count
          View userViewHistory = userDB.getView("tests_by_status");

          // Creates the view definition when the view has no rows, then fetches it again.
          if (userViewHistory.getTotalRows() <= 0) {
            // create view
            DBUtils.createUserQuizView(userDB);
            userViewHistory = userDB.getView("tests_by_status");
          }

          QueryEnumerator userEnum = userViewHistory.createQuery().run();

          // get the child view for number of questions
          View childView = contentDB.getView("child_question_node");

          if (childView.getTotalRows() <=0) {
            DBUtils.createQuestionChildView(contentDB);
            childView = contentDB.getView("child_question_node");
          }

          QueryEnumerator childEnum = childView.createQuery().run();

          // create a test data object for each test type
          for (String testType : testTypes) {
            FragmentTestDashboard.TestData testData = DBUtils.countQuizHistory(userEnum, testType, nodeId);
            int questions = DBUtils.getChildCount(childEnum, nodeId);
            // Resets the enumerator so the next test type's count reads it from the start again.
            childEnum.reset(); // keep resetting as we "use" it every time

            testData.setQuestions(questions);
            testData.setTestType(testType);
            testData.setNodeId(nodeId);

            if (testType.equals("practice")) {
              testData.setDescriptiveText(mContext.getString(R.string.practice_test_text));
            } else {
              testData.setDescriptiveText(mContext.getString(R.string.timed_test_text));
            }

            // The cap applies only when the sitting sets a limit; for example, 40 questions with a
            // limit of "25" gives 25, and a limit of "60" gives 40.
            if (IxvaVikApplication.getModel().getSelectedSitting().getMaxTestQuestions() != null) {
              testData.setMaxQuestions(Math.min(questions, Integer.parseInt(IxvaVikApplication.getModel().getSelectedSitting().getMaxTestQuestions())));
            }

            testDatas.add(testData);
          }
        } catch (CouchbaseLiteException cle) {
          cle.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }

        return testDatas;
      }

      @Override
      protected void onPostExecute(List<FragmentTestDashboard.TestData> datas) {
        // Runs on the main thread with whatever entries were built.
        listener.onDataFetched(datas);
      }

    }.execute(nodeName);
  }

}
