package com.mivorio.dev710560.app759813;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the screen's setContentView() hook, then sets up the
 * toolbar from R.id.toolbar, with Up to the parent screen named by getParentClassNamesArray() when
 * isParentReachable(). Each start is reported to Analytics as a page view.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go Up to its parent under a given style: it can when the style
     * is "material" and the screen names a parent.
     */
    public static class ActivityHelper {
        public boolean isReachable(Activity activity, String theme) {
            return "material".equals(theme) && activity instanceof MivorioActivity
                    && ((MivorioActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** The toolbar's colours are applied once the screen has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            toolbar.setBackgroundColor(color);
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            int textColor = theme != 0 ? ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme)) : -1;
            if (theme != 0) {
                toolbar.setTitleTextColor(textColor);
            }
            onToolbarSwatchReady(color, textColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackPageView(getActivityTypeForAnalytics());
    }

    /**
     * Adds RECEIVER_NOT_EXPORTED where the platform asks for an export flag: the app's receivers
     * only hear its own broadcasts.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Finishes the options menu after the screen has inflated its own items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideHome) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the toolbar's colour and text colour are known; -1 for either means none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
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

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }
}
