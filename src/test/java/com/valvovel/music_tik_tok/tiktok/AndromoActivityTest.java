/*
 * Tests the AndromoActivity base under Robolectric through a small subclass built the way the
 * playlist screens are built. The subclass inflates the music-controls stub in onCreate, after
 * super.onCreate. It records the colours of the swatch callback and whether the stub had already
 * been inflated by then. The first test checks that the toolbar is the action bar and shows the
 * title, and that the swatch arrives after the views exist. The second test checks that Up starts
 * MainActivity and finishes the screen.
 */
package com.valvovel.music_tik_tok.tiktok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ViewStub;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen on the base, built as the playlist screens build theirs. */
    public static class TestScreen extends AndromoActivity {
        int[] swatch;
        boolean controlsInflated;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Sets the title through the base's own setter, which the test later checks on both
            // the Toolbar and the support action bar.
            setToolbarTitle(R.string.Audio580132_activity_title);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id its own layout gives it, instead
            // of taking one from the stub.
            stub.setInflatedId(-1);
            stub.inflate();
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected void onToolbarSwatchReady(int vibrantColor, int darkColor) {
            swatch = new int[]{vibrantColor, darkColor};
            // This is true only if music_controls now finds a LinearLayout rather than the
            // ViewStub, so it proves that onCreate's inflation happened before the swatch was
            // delivered.
            controlsInflated = findViewById(R.id.music_controls) instanceof LinearLayout;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }
    }

    @Test
    public void toolbarIsTheTitledActionBarAndTheSwatchComesAfterTheViews() {
        // setup() runs create, start and resume, so the swatch callback has already happened when
        // this returns.
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();

        String title = screen.getString(R.string.Audio580132_activity_title);
        assertEquals(title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(title, screen.getSupportActionBar().getTitle());
        // The vibrant colour must equal the theme's colorPrimary, and the dark colour is expected
        // to be -1.
        assertArrayEquals(new int[]{ThemeUtils.getAttrColor(screen, R.attr.colorPrimary), -1}, screen.swatch);
        assertTrue(screen.controlsInflated);
    }

    @Test
    public void upLeadsToTheLauncher() {
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();

        // clickMenuItem returns true only when the screen handled the item.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
