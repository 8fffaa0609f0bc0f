/*
 * Checks the about screen end to end under Robolectric: it opens the main activity, picks the
 * about entry in the navigation drawer, then starts the activity that choice launched and reads
 * back its text.
 */
package com.veldeto.threealerts.threealerts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutFromTheDrawerShowsTheAppNameAndVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_about, 0);

        // Built from the intent the drawer actually started, so the test fails if the about item
        // launches a different screen.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        ViewGroup content = about.findViewById(android.R.id.content);
        // AboutActivity passes a bare TextView to setContentView, so that view is the content
        // frame's first child.
        assertEquals("Three Alerts 1.0", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
