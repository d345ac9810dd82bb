package com.ixvavik.mobile.android.mobileportal;

import com.ixvavik.mobile.android.mobileportal.objects.PortalItemDefaultTestConfiguration;
import com.ixvavik.mobile.android.mobileportal.objects.Quiz;

/**
 * Settings of the quiz in progress. Each flag is read from the default test configuration of the
 * model's current quiz; when there is no current quiz, no configuration or the configuration does
 * not set the flag, the matching PortalItemDefaultTestConfiguration.DEFAULT_VALUE_* applies.
 */
public class QuizUtils {

    /**
     * @return whether the right answer (and the answer colours) are shown; default true.
     */
    public static boolean isShow_right_answer() {
        PortalItemDefaultTestConfiguration config = getDefaultTestConfiguration();
        return flag(config == null ? null : config.getShow_right_answer(),
                PortalItemDefaultTestConfiguration.DEFAULT_VALUE_SHOW_RIGHT_ANSWER);
    }

    /**
     * @return whether an answered question may be answered again; default false.
     */
    public static boolean isAllow_user_modify_answer() {
        PortalItemDefaultTestConfiguration config = getDefaultTestConfiguration();
        return flag(config == null ? null : config.getLet_user_modify_answer(),
                PortalItemDefaultTestConfiguration.DEFAULT_VALUE_LET_USER_MODIFY_ANSWER);
    }

    /**
     * @return whether the user may send a query about a question; default true.
     */
    public static boolean isAllow_query() {
        PortalItemDefaultTestConfiguration config = getDefaultTestConfiguration();
        return flag(config == null ? null : config.getAllow_query(),
                PortalItemDefaultTestConfiguration.DEFAULT_VALUE_ALLOW_QUERY);
    }

    /**
     * @return whether the user may flag (bookmark) a question; default true.
     */
    public static boolean isAllow_flagging() {
        PortalItemDefaultTestConfiguration config = getDefaultTestConfiguration();
        return flag(config == null ? null : config.getAllow_flagging(),
                PortalItemDefaultTestConfiguration.DEFAULT_VALUE_ALLOW_FLAGGING);
    }

    /**
     * @return whether the time per question is shown in the test results; default true.
     */
    public static boolean isShow_times_in_test_results() {
        PortalItemDefaultTestConfiguration config = getDefaultTestConfiguration();
        return flag(config == null ? null : config.getShow_times_in_test_results(),
                PortalItemDefaultTestConfiguration.DEFAULT_VALUE_SHOW_TIMES_IN_TEST_RESULTS);
    }

    private static PortalItemDefaultTestConfiguration getDefaultTestConfiguration() {
        if (IxvaVikApplication.getModel() == null) {
            return null;
        }
        Quiz quiz = IxvaVikApplication.getModel().getCurrentQuiz();
        return quiz == null ? null : quiz.getDefaultTestConfiguration();
    }

    private static boolean flag(Boolean value, boolean defaultValue) {
        return value == null ? defaultValue : value;
    }
}
