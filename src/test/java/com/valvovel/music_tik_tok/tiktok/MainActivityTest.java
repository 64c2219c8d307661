/*
 * Checks that the launcher lists a screen by its label and starts it on tap: a test activity is
 * registered with Robolectric's package manager under "Test screen", MainActivity is built, the
 * row with that text is clicked, and the next started intent must name the registered class.
 */
package com.valvovel.music_tik_tok.tiktok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheScreensByTitleAndOpensTheTappedOne() {
        ActivityInfo screen = new ActivityInfo();
        screen.name = AndromoActivityTest.TestScreen.class.getName();
        screen.packageName = RuntimeEnvironment.getApplication().getPackageName();
        screen.nonLocalizedLabel = "Test screen";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(screen);

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        int position = 0;
        // The scan has no bound of its own, so it depends on the label being in the list.
        while (!"Test screen".equals(list.getItemAtPosition(position).toString())) {
            position++;
        }
        list.performItemClick(list.getChildAt(position), position, position);

        assertEquals(screen.name, shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
