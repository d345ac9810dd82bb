package com.ixvavik.mobile.android.mobileportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

import java.lang.reflect.Method;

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

    /** Pauses, stops and destroys the screens left open, as the test monitor sees their stages, after each test. */
    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void afterTest(Method method) {
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
            for (Activity screen : monitor.getActivitiesInStage(Stage.RESUMED)) {
                instrumentation.callActivityOnPause(screen);
            }
            for (Stage stage : new Stage[] {Stage.PAUSED, Stage.STARTED, Stage.RESTARTED}) {
                for (Activity screen : monitor.getActivitiesInStage(stage)) {
                    instrumentation.callActivityOnStop(screen);
                }
            }
            for (Stage stage : new Stage[] {Stage.STOPPED, Stage.CREATED}) {
                for (Activity screen : monitor.getActivitiesInStage(stage)) {
                    instrumentation.callActivityOnDestroy(screen);
                }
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
