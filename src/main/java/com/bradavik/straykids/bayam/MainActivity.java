/*
 * Shows the start screen as a ListView built in code: each row's label is read from a string
 * resource, and tapping row i starts the activity class at index i of SECTIONS. No layout file is
 * used; the list itself is the content view.
 */
package com.bradavik.straykids.bayam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the audio sections and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * SECTIONS and SECTION_TITLES are parallel arrays: the rows come from SECTION_TITLES and the
     * tap indexes SECTIONS by row, so both must keep the same length and order.
     */
    static final Class<?>[] SECTIONS = {
            Audio505793.class, Audio505805.class, Audio505808.class, Audio505814.class, Audio505832.class};
    static final int[] SECTION_TITLES = {
            R.string.Audio505793_activity_title,
            R.string.Audio505805_activity_title,
            R.string.Audio505808_activity_title,
            R.string.Audio505814_activity_title,
            R.string.Audio505832_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SECTION_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SECTION_TITLES[i]);
        }
        ListView list = new ListView(this);
        // A fixed id lets the framework save and restore the list's scroll state when the activity
        // is re-created.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(MainActivity.this, SECTIONS[position]));
            }
        });
        setContentView(list);
    }
}
