/*
 * Runs the three info activities that Main's options menu opens, each under Robolectric. Theory's
 * play button is followed through its MediaPlayer cycle: it starts, stops on a second click, stops
 * at the end of the track, stops on pause and is released on destroy. A separate test checks the
 * toast shown when the intro cannot be loaded. For Acknowledgments and Communicate, only the first
 * words of the text in their content view are checked.
 */
package com.meltatro.bluesHarp.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltatro.bluesHarp.MainTest;
import com.meltatro.bluesHarp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

/**
 * The screens that Main's options menu opens.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * Built from the android.resource URI of R.raw.intro, so each test can register media info or
     * an exception for the source that Theory is expected to load.
     */
    private DataSource intro;

    @Before
    public void setUp() {
        intro = DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://com.meltatro.bluesHarp/" + R.raw.intro));
    }

    @Test
    public void theoryPlaysAndStopsTheIntro() {
        // The intro is given a length of 3 s, so idling for 4 s later runs past its end.
        ShadowMediaPlayer.addMediaInfo(intro, new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityController<Theory> controller = Robolectric.buildActivity(Theory.class).setup();
        View play = controller.get().findViewById(R.id.play);
        // Reads Theory's private player field by reflection, so the test checks the same
        // MediaPlayer the button drives.
        MediaPlayer player = ReflectionHelpers.getField(controller.get(), "player");

        play.performClick();
        assertTrue(player.isPlaying());
        assertEquals(intro, shadowOf(player).getDataSource());
        assertEquals(R.drawable.stop, MainTest.background(play));
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play, MainTest.background(play));

        play.performClick();
        // Moving the looper clock 4 s lets the shadow player reach the end of the 3 s track and
        // fire completion, which must reset the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play, MainTest.background(play));

        play.performClick();
        // Pause stops playback; destroy is then expected to release the player, leaving the shadow
        // in END.
        controller.pause();
        assertFalse(player.isPlaying());
        controller.stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void theoryShowsAToastWhenTheIntroCannotBeRead() {
        // Registering an IOException for this source makes the shadow player throw it when Theory
        // sets the data source.
        ShadowMediaPlayer.addException(intro, new IOException());
        View play = Robolectric.setupActivity(Theory.class).findViewById(R.id.play);

        play.performClick();
        assertEquals("Sorry, no sound.", ShadowToast.getTextOfLatestToast());
        // A failed start leaves the button on play, not stop.
        assertEquals(R.drawable.play, MainTest.background(play));
    }

    private static String text(Class<? extends Activity> screen) {
        // android.R.id.content holds the activity's layout, whose first child is expected here to
        // be a TextView.
        ViewGroup content = Robolectric.setupActivity(screen).findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void acknowledgmentsOpensOnItsText() {
        assertTrue(text(Acknowledgments.class).startsWith("Thanks"));
    }

    @Test
    public void communicateOpensOnItsText() {
        assertTrue(text(Communicate.class).startsWith("Questions"));
    }
}
