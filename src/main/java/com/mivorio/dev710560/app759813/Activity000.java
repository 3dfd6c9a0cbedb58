/*
 * Home screen list: each row is an audio screen's title from string resources, with a market entry
 * appended last. A tap starts the screen whose class name sits at the same index in SCREENS, or
 * opens the market from the last row.
 */
package com.mivorio.dev710560.app759813;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the audio screens by their titles and the market link. A tap opens the
 * screen, or the market.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

    /**
     * Class names are resolved against the package name. Entry i must be the screen titled by
     * TITLES[i], because one row position indexes both arrays.
     */
    static final String[] SCREENS = {
            "Audio275622", "Audio275623", "Audio275624", "Audio275625", "Audio275626", "Audio275627",
            "Audio275628", "Audio275629", "Audio275630", "Audio275631", "Audio275632"};

    private static final int[] TITLES = {
            R.string.Audio275622_activity_title, R.string.Audio275623_activity_title,
            R.string.Audio275624_activity_title, R.string.Audio275625_activity_title,
            R.string.Audio275626_activity_title, R.string.Audio275627_activity_title,
            R.string.Audio275628_activity_title, R.string.Audio275629_activity_title,
            R.string.Audio275630_activity_title, R.string.Audio275631_activity_title,
            R.string.Audio275632_activity_title};

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // The array has one slot more than the titles, for the market row: with 11 titles it holds
        // 12 entries, and the market is at index 11.
        String[] entries = new String[TITLES.length + 1];
        for (int i = 0; i < TITLES.length; i++) {
            entries[i] = getString(TITLES[i]);
        }
        entries[TITLES.length] = getString(R.string.Market234053_title);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 to 10 start screens, while position 11, the market row, goes to the else
        // branch.
        if (position < SCREENS.length) {
            Intent intent = new Intent();
            // The intent is explicit and built from the package name, so position 0 starts the
            // package's Audio275622 class.
            intent.setClassName(this, getPackageName() + "." + SCREENS[position]);
            startActivity(intent);
        } else {
            new Market234053().runIntent(this);
        }
    }
}
