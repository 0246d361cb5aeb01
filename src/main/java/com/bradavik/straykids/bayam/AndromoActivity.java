package com.bradavik.straykids.bayam;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the {@link #setContentView()} hook, sets up
 * the action bar and navigates Up to the first reachable parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ActivityHelper {
        /**
         * Up is possible when one of the screen's parent classes is a screen of this app.
         */
        public boolean isReachable(Activity activity, String themeName) {
            return (activity instanceof AndromoActivity) && (((AndromoActivity) activity).getParentClass() != null);
        }
    }

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        // The screen finishes its own content after this returns, so the colors are handed on later.
        TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        final int barColor = colors.getColor(0, -1);
        colors.recycle();
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(barColor, -1);
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, getParentClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first class of {@link #getParentClassNamesArray()} that is a screen of this app, or null.
     */
    Class<?> getParentClass() {
        for (String className : getParentClassNamesArray()) {
            try {
                getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
                return Class.forName(className);
            } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                // not a screen of this app
            }
        }
        return null;
    }

    public void onDelayedAdLoad() {
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onToolbarSwatchReady(int barColor, int bodyColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }
}
