package com.mivorio.dev516013.app667950;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar and its title, Up navigation to
 * the parent screen, and reports the toolbar colours to the subclass.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached with the toolbar's Up button.
     */
    static class NavigationHelper {
        /**
         * Up is offered only for the "material" navigation style, and only when the first parent
         * class name is an activity of this app.
         */
        boolean isReachable(MivorioActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && activity.getParentClass() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, R.attr.colorAccent});
        int swatchColor = colors.getColor(0, -1);
        int highlightColor = colors.getColor(1, -1);
        colors.recycle();
        if (getHandleCustomWindowColor() && swatchColor != -1) {
            getWindow().setStatusBarColor(swatchColor);
        }
        onToolbarSwatchReady(swatchColor, highlightColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logScreen(getActivityTypeForAnalytics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parentClass = getParentClass();
            if (!isDetailActivity() && parentClass != null) {
                Intent intent = new Intent(this, parentClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first class of getParentClassNamesArray, or null when there is none or it is unknown.
     */
    Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null && names.length > 0) {
            try {
                return Class.forName(names[0]);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Lets a subclass finish its options menu through the base; the menu is shown when this
     * returns true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateBaseMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected abstract void setContentView();

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected void onToolbarSwatchReady(int swatchColor, int highlightColor) {
    }
}
