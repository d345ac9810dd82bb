package com.ixvavik.mobile.android.mobileportal.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;

import java.util.List;

import dagger.ObjectGraph;

/**
 * Base of the screens wired with Dagger. Before the screen is created it builds a graph scoped
 * to the screen (the application graph plus {@link #getModules()}) and injects the screen's
 * {@code @Inject} fields from it.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Graph scoped to this screen.
     */
    private ObjectGraph mActivityGraph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivityGraph = ((IxvaVikApplication) getApplication()).plus(getModules().toArray());
        mActivityGraph.inject(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        mActivityGraph = null;
        super.onDestroy();
    }

    /**
     * @return the Dagger modules of this screen, added to the application graph
     */
    protected abstract List<Object> getModules();
}
