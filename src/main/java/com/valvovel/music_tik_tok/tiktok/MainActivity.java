/*
 * Builds a menu of the app's other activities. onCreate reads every activity the package declares
 * and skips its own class. It fills two parallel lists: the class names go into the screens field,
 * and the labels go to a simple list adapter. A tap uses the row's position to look up the
 * matching class name and start that activity, so both lists must be filled in the same order.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the app's other activities, the playlist screens, by their manifest labels
 * and opens the one tapped. A screen is listed once the manifest declares it.
 */
public class MainActivity extends ListActivity {

    /**
     * Class names in the same order as the adapter's titles; onListItemClick indexes straight into
     * it by row position.
     */
    private final List<String> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager packageManager = getPackageManager();
        List<CharSequence> titles = new ArrayList<>();
        try {
            for (ActivityInfo info : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Skipping this class keeps the launcher from listing itself.
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info.name);
                    titles.add(info.loadLabel(packageManager));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail, so if it does the activity
            // crashes instead of showing an empty list.
            throw new IllegalStateException(e);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The position always fits, because every title shown was added together with its class
        // name.
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
