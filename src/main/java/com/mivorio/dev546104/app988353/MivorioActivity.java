/*
 * Base activity that every screen extends. In onCreate, a subclass lays out the screen through the
 * setContentView() hook, and its Toolbar with id toolbar becomes the support action bar. Up is
 * then wired to the first class named by getParentClassNamesArray(). After onCreate returns, a
 * posted callback lets subclasses start late ad loading. The remaining protected methods are hooks
 * that subclasses override; their defaults return false or do nothing.
 */
package com.mivorio.dev546104.app988353;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the {@link #setContentView()} hook, makes
 * the layout's Toolbar the action bar, and leads Up to the parent that
 * {@link #getParentClassNamesArray()} names. The analytics and window-colour hooks are declared
 * for the subclasses; no analytics are sent.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: a parent class is named and exists.
     */
    public static class ParentChecker {
        /**
         * True when the first name in getParentClassNamesArray() loads as a class; unlike
         * isParentReachable(), it does not decide whether the Up arrow is shown.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            return activity.getParentClass() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Defaults to false, so the Up arrow stays hidden unless a subclass returns true, even when a
     * parent class is named.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Only element 0 is used, and it must be a fully qualified class name for Class.forName to
     * find it.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called once the toolbar's colours are known; vibrant is -1 when there is no swatch.
     */
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
    }

    /**
     * Called after onCreate, once the screen is laid out, for ads that load late.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, which looks the toolbar up in the layout this hook
        // sets.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout with no view of id toolbar skips the action bar setup silently instead of
            // failing.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        // No palette is taken from an image here, so the toolbar has no swatch.
        onToolbarSwatchReady(-1, Color.WHITE);
        // Posting queues the callback on the main thread, so it runs after onCreate and the
        // lifecycle calls already queued; the isFinishing check skips it if finish() was called
        // meanwhile.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        // Forwards only the menu to the framework's single-argument callback; the framework never
        // calls this overload itself, so it runs only when a subclass calls it.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward, removes
                // the screens above it and delivers the intent to it rather than creating a new
                // one; finish() closes this screen in case it was not among those cleared.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // With no parent resolved, or for any other item, the framework handles the selection.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gives null when no name is given or the name does not load; a simple name such as
     * "MainActivity" finds no class, and Up then falls through to the framework.
     */
    Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names == null || names.length == 0) {
            return null;
        }
        try {
            return Class.forName(names[0]);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
