/*
 * Opens MainActivity under Robolectric and checks its section list row by row. The adapter must
 * hold one entry per SECTIONS class, and each entry must be the string of the matching
 * SECTION_TITLES resource. Clicking a row must start that row's class.
 */
package com.bradavik.straykids.bayam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheSectionsAndOpensTheOneTapped() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(android.R.id.content).getRootView().findViewById(android.R.id.list);
        assertEquals(MainActivity.SECTIONS.length, list.getAdapter().getCount());
        for (int i = 0; i < MainActivity.SECTIONS.length; i++) {
            assertEquals(activity.getString(MainActivity.SECTION_TITLES[i]), list.getAdapter().getItem(i));
            list.performItemClick(null, i, i);
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against its own intent only.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.SECTIONS[i].getName(), started.getComponent().getClassName());
        }
    }
}
