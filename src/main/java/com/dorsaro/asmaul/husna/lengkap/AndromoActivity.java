/*
 * Gives every screen the same start: onCreate asks the subclass for its layout, then makes that
 * layout's toolbar view, when there is one, the support action bar. onPostCreate then hands the
 * subclass the toolbar's colour and a contrasting colour. Every options menu gets an About item
 * that opens the about screen. A nested helper reports whether any class named in a string array
 * can be loaded.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass sets its layout in setContentView(), whose toolbar
 * becomes the action bar. The options menu offers About.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /** Sets the screen's layout; it is called from onCreate before the subclass looks up views. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // The lookup runs only after setContentView(), so the layout must already be inflated. A
        // layout without an R.id.toolbar view leaves the field null, and every later use of it
        // checks for that.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    /** Once the subclass has built its views, they are told the toolbar's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        // Only a plain colour background yields a swatch. A gradient, an image or a missing
        // toolbar skips the callback, so subclasses cannot count on it being called.
        if (background instanceof ColorDrawable) {
            int color = ((ColorDrawable) background).getColor();
            onToolbarSwatchReady(color, ThemeUtils.getContrastColor(color));
        }
    }

    /** The toolbar's background colour and a foreground colour that reads on it. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Adds the About item to the subclass's menu; the flag is the subclass's own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDashboard) {
        // CATEGORY_SECONDARY sorts the item after primary items. Its title is the
        // about_dialog_title format with the app name filled in.
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, getString(R.string.about_dialog_title, getString(R.string.app_name)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether one of the screens above an activity, named in its activity_000_classes
     * array, is a class of this app.
     */
    static class ParentReachabilityChecker {

        /**
         * Returns true as soon as the first listed name loads with Class.forName. Returns false
         * when none loads or the array is empty.
         */
        boolean isParentReachable(Activity activity, String theme) {
            for (String className : activity.getResources().getStringArray(R.array.activity_000_classes)) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this app; the next one may be.
                }
            }
            return false;
        }
    }
}
