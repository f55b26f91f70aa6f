package com.meltatro.bluesHarp;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: Robolectric builds Main as Android's launcher would, and the harp screen is up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The host's part: tells the stand-in player that every sound lasts four seconds. */
    static void describeSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    @Before
    public void setUp() {
        describeSounds();
    }

    @Test
    public void mainStartsInKeyCWithAllNoteCellsRegistered() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertEquals("C", ((TextView) main.findViewById(R.id.key)).getText().toString());
        int registered = 0;
        for (int row : new int[]{R.id.blow_specials, R.id.blows, R.id.draws, R.id.draw_specials,
                R.id.draw_step_bends, R.id.draw_last_bend}) {
            ViewGroup cells = main.findViewById(row);
            for (int i = 0; i < cells.getChildCount(); i++) {
                if (cells.getChildAt(i).hasOnClickListeners()) registered++;
            }
        }
        assertEquals(36, registered);
    }
}
