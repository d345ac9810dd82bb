package com.ixvavik.mobile.android.mobileportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs each test as Robolectric does, then pauses, stops and destroys the screens the test left open and closes the
 * databases, which stops their replications, so that no test reaches a later one.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    /** Keeps each screen not yet destroyed, with how far it is in its lifecycle, and closes them after the test. */
    public static class Lifecycle extends DefaultTestLifecycle {
        private static final int CREATED = 0;
        private static final int STARTED = 1;
        private static final int RESUMED = 2;

        private final Map<Activity, Integer> mScreens = new LinkedHashMap<>();

        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    mScreens.put(activity, CREATED);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    mScreens.put(activity, STARTED);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    mScreens.put(activity, RESUMED);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    mScreens.put(activity, STARTED);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    mScreens.put(activity, CREATED);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    mScreens.remove(activity);
                }
            });
        }

        @Override
        public void afterTest(Method method) {
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            List<Activity> open = new ArrayList<>(mScreens.keySet());
            Collections.reverse(open);
            for (Activity screen : open) {
                int state = mScreens.get(screen);
                if (state == RESUMED) {
                    instrumentation.callActivityOnPause(screen);
                }
                if (state >= STARTED) {
                    instrumentation.callActivityOnStop(screen);
                }
                instrumentation.callActivityOnDestroy(screen);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                IxvaVikApplication.getDatabase("sitting").getManager().close();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            super.afterTest(method);
        }
    }
}
