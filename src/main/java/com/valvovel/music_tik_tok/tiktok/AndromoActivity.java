package com.valvovel.music_tik_tok.tiktok;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: lays out the screen through the setContentView() hook, makes the
 * layout's toolbar the action bar, leads Up to the parent screen, hands the theme's toolbar colour
 * to onToolbarSwatchReady once the screen's views exist, and calls onDelayedAdLoad a little later.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether the screen's parent (Up) is a screen of this app. */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClassName() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1: no dark swatch, the screens take their control colours from the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent().setClassName(this, getParentClassName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class of getParentClassNamesArray() that is an activity of this app, or null. */
    private String getParentClassName() {
        for (String name : getParentClassNamesArray()) {
            try {
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app: try the next one
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void onToolbarSwatchReady(int vibrantColor, int darkColor) {
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
