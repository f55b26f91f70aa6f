/*
 * Runs Main under Robolectric with a shadow SoundPool that records rate, stop and release calls.
 * The tests send synthetic multi-finger touch events to note cells, then check which samples
 * played, which backgrounds changed, and when the pool and the media player were released. Touch
 * points are built in window coordinates and shifted into the target view's own coordinates, so
 * one view can receive a finger that lies over another cell. The demo and the background loop run
 * on time, so the tests wait for them with await, which idles the main looper in real time and can
 * take up to a minute.
 */
package com.meltatro.bluesHarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Sound mode, pitch by height, the scripted demo and the background loop of Main, laid out as
 * the user sees them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.RecordingSoundPool.class)
public class SoundTest {

    /** Robolectric's pool, also keeping the last rate set, counting stops and noting release. */
    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {
        /**
         * Static, because Robolectric creates the shadow and the tests read it through the class;
         * volatile so a write from another thread is seen by the polling test.
         */
        static volatile float rate;
        /**
         * Counts stop calls across all pools; setUp clears it, so each count belongs to one test.
         */
        static final AtomicInteger stops = new AtomicInteger();
        static volatile boolean released;

        /**
         * Replaces the shadow's own setRate, so only the last rate is kept.
         */
        @Implementation
        protected void setRate(int streamID, float rate) {
            RecordingSoundPool.rate = rate;
        }

        @Implementation
        protected void stop(int streamID) {
            stops.incrementAndGet();
        }

        /**
         * Replaces the shadow's own release, so the test only learns whether it was called.
         */
        @Implementation
        protected void release() {
            released = true;
        }
    }

    /**
     * Kept so that tests can drive pause, stop, restart and destroy themselves.
     */
    private ActivityController<Main> controller;
    private Main main;
    private ShadowSoundPool pool;

    @Before
    public void setUp() {
        StartTest.describeSounds();
        // Static recorder values last across tests in the same JVM, so they are cleared before the
        // activity is built.
        RecordingSoundPool.stops.set(0);
        RecordingSoundPool.released = false;
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        // Reads Main's private field sPool by reflection; renaming that field breaks every test
        // here in setUp.
        pool = shadowOf((SoundPool) ReflectionHelpers.getField(main, "sPool"));
    }

    private TextView cell(int row, int hole) {
        return (TextView) ((TableRow) main.findViewById(row)).getChildAt(hole - 1);
    }

    /** A window point in the middle of a cell's width, y pixels below its top. */
    private static int[] point(View cell, int y) {
        int[] xy = new int[2];
        cell.getLocationInWindow(xy);
        // getLocationInWindow gives the cell's top-left corner in window pixels, and half the
        // width centres x.
        return new int[]{xy[0] + cell.getWidth() / 2, xy[1] + y};
    }

    private static int[] middle(View cell) {
        return point(cell, cell.getHeight() / 2);
    }

    /** Sends target a touch event of the given action with one finger at each point. */
    private static void touch(View target, int action, int[]... points) {
        // MotionEvent coordinates are relative to the view that receives the event, so each window
        // point is shifted by the target's window origin.
        int[] origin = new int[2];
        target.getLocationInWindow(origin);
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow array order, so the finger at points[0] keeps id 0 while it stays
            // first.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0] - origin[0];
            coords[i].y = points[i][1] - origin[1];
        }
        // After the coordinates: meta and button state 0, x and y precision 1, then device, edge
        // flags, source and flags 0.
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(View cell) {
        touch(cell, MotionEvent.ACTION_DOWN, middle(cell));
        touch(cell, MotionEvent.ACTION_UP, middle(cell));
        // Idling lets the click that a View posts on ACTION_UP run before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    private static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls with real sleeps instead of advancing a fake clock; the last idle and check report
        // the state even when time runs out.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    @Test
    public void soundModePlaysEachFingersCellAndStopsTogglingTheHarmony() throws InterruptedException {
        View sound = main.findViewById(R.id.touch);
        TextView c4 = cell(R.id.blows, 1);
        TextView g4 = cell(R.id.draws, 2);
        TextView c5 = cell(R.id.blows, 4);

        // Turns sound mode on, which the pressed background shows.
        sound.performClick();
        assertEquals(R.drawable.sound_pressed, MainTest.background(sound));
        // A finger down on blow 1 plays c1f and paints the cell as touched.
        touch(c4, MotionEvent.ACTION_DOWN, middle(c4));
        assertTrue(pool.wasResourcePlayed(R.raw.c1f));
        assertEquals(R.drawable.note_touched, MainTest.background(c4));

        // The move still goes to c4, which took the down event, but the finger now lies over g4:
        // the finger's cell is found by position, so g4's sample plays and c4 goes back to
        // standard.
        touch(c4, MotionEvent.ACTION_MOVE, middle(g4));
        assertTrue(pool.wasResourcePlayed(R.raw.g11f));
        assertEquals(R.drawable.note_standard, MainTest.background(c4));
        assertEquals(R.drawable.note_touched, MainTest.background(g4));

        // The pointer index sits in the upper bits of the action: a second finger, index 1, goes
        // down on blow 4 while the first stays on g4.
        touch(c4, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), middle(g4), middle(c5));
        assertTrue(pool.wasResourcePlayed(R.raw.c2f));
        touch(c4, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), middle(g4), middle(c5));
        touch(c4, MotionEvent.ACTION_UP, middle(g4));
        assertEquals(R.drawable.note_standard, MainTest.background(g4));
        assertEquals(R.drawable.note_standard, MainTest.background(c5));
        // One stop each for the c4, g4 and c5 sounds started above; the wait lets them arrive
        // after the touch events return.
        assertTrue(await(() -> RecordingSoundPool.stops.get() == 3, 3000));

        // In sound mode a tap plays the note instead of marking it, so the cell ends standard, not
        // chosen.
        tap(c4);
        assertEquals(R.drawable.note_standard, MainTest.background(c4));
        // With sound mode off, taps mark again: C goes to band 0.
        sound.performClick();
        assertEquals(R.drawable.sound_default, MainTest.background(sound));
        tap(c4);
        assertEquals(R.drawable.note_chosen_0, MainTest.background(c4));
    }

    @Test
    public void aFingerStayingOnItsCellBendsThePitchWithItsHeight() {
        TextView e4 = cell(R.id.blows, 2);
        main.findViewById(R.id.touch).performClick();
        touch(e4, MotionEvent.ACTION_DOWN, middle(e4));

        // y 0 is the cell's top and height - 1 its bottom; the expected rate is about 1.016 at the
        // top and 0.984 at the bottom, an equal bend up or down.
        touch(e4, MotionEvent.ACTION_MOVE, point(e4, 0));
        assertEquals(1.016f, RecordingSoundPool.rate, 0.004f);
        touch(e4, MotionEvent.ACTION_MOVE, point(e4, e4.getHeight() - 1));
        assertEquals(0.984f, RecordingSoundPool.rate, 0.004f);
        // Moving within one cell only changes the rate, and e1f is started once.
        assertEquals(1, pool.getResourcePlaybacks(R.raw.e1f).size());
    }

    @Test
    public void aFingerOffEveryCellPlaysNothing() {
        TextView c4 = cell(R.id.blows, 1);
        main.findViewById(R.id.touch).performClick();
        // y 5000 lies far below the table, so the finger is over no cell while x stays in hole 1's
        // column.
        int[] below = {middle(c4)[0], 5000};

        touch(c4, MotionEvent.ACTION_DOWN, below);
        touch(c4, MotionEvent.ACTION_MOVE, below);
        touch(c4, MotionEvent.ACTION_UP, below);
        // Nothing plays and c4 stays standard, even though every event was sent to c4.
        assertFalse(pool.wasResourcePlayed(R.raw.c1f));
        assertEquals(R.drawable.note_standard, MainTest.background(c4));
    }

    @Test
    public void backgroundLoopPlaysUntilTheScreenPausesAndPlayersAreReleasedAtDestroy() throws InterruptedException {
        // mp is Main's background MediaPlayer, read directly; the wait allows time before playback
        // begins.
        assertTrue(await(() -> main.mp.isPlaying(), 3000));
        controller.pause();
        // Checked right after pause with no wait, so pausing must stop playback at once.
        assertFalse(main.mp.isPlaying());
        controller.stop().destroy();
        // END is the shadow player's state after release, so destroy must release the player as
        // well as the pool.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(main.mp).getState());
        assertTrue(RecordingSoundPool.released);
    }

    private int labelColor() {
        // Hole 1's label in the holes row starts the demo, and its text colour shows whether the
        // demo is running.
        return cell(R.id.holes, 1).getCurrentTextColor();
    }

    private int color(int id) {
        return main.getResources().getColor(id);
    }

    @Test
    public void demoPlaysTheRiffStepsToBTapsItsNotesAndPlaysItAThirdUp() throws InterruptedException {
        // Marks C first; the later check on blow 1 shows that the demo removes this mark.
        cell(R.id.blows, 1).performClick();
        cell(R.id.holes, 1).performClick();
        // First waits for the running colour, then up to 60 s for the standard colour, because the
        // whole demo plays in real time.
        assertTrue(await(() -> labelColor() == color(R.color.hole_performing_scenario), 3000));
        assertTrue(await(() -> labelColor() == color(R.color.index_standard), 60000));

        assertEquals("B", ((TextView) main.findViewById(R.id.key)).getText().toString());
        assertEquals(R.drawable.sound_pressed, MainTest.background(main.findViewById(R.id.touch)));
        // The riff's G, Bb, C and C# were tapped in key G, so B, D, E and F are marked in key B.
        for (TextView marked : new TextView[]{cell(R.id.draws, 3), cell(R.id.draws, 4), cell(R.id.blows, 5), cell(R.id.draws, 5)}) {
            assertEquals(color(R.color.index_chosen), marked.getCurrentTextColor());
        }
        assertEquals(color(R.color.index_standard), cell(R.id.blows, 1).getCurrentTextColor());
        // The riff's samples in key G, then the same riff in key B.
        for (int sample : new int[]{R.raw.g11f, R.raw.bb1f, R.raw.c2f, R.raw.c_sharp2f, R.raw.b1f, R.raw.d2f, R.raw.e2f, R.raw.f2f}) {
            assertTrue(pool.wasResourcePlayed(sample));
        }
        // None of the key-B notes is G, so all four plays of g11f come from the riff in key G.
        assertEquals(4, pool.getResourcePlaybacks(R.raw.g11f).size());
    }

    @Test
    public void leavingTheScreenEndsTheDemoAndASecondTapStartsNoOther() throws InterruptedException {
        View label = cell(R.id.holes, 1);
        label.performClick();
        assertTrue(await(() -> labelColor() == color(R.color.hole_performing_scenario), 3000));
        // A second click while the demo runs; the later checks show it starts no further demo.
        label.performClick();

        // Pausing and stopping the activity is expected to cancel the demo's pending steps.
        controller.pause().stop();
        // A demo left running would switch sound mode on two seconds after its start.
        assertFalse(await(() -> MainTest.background(main.findViewById(R.id.touch)) == R.drawable.sound_pressed, 3000));
        controller.restart();
        // After restart the label shows the colour for a demo that is ready but not running.
        assertEquals(color(R.color.hole_with_scenario), labelColor());
    }

    @Test
    public void leavingTheScreenInTheDemosPauseBeforeTheRiffEndsIt() throws InterruptedException {
        cell(R.id.holes, 1).performClick();
        // Sound mode turning on shows the demo has passed its opening pause.
        assertTrue(await(() -> MainTest.background(main.findViewById(R.id.touch)) == R.drawable.sound_pressed, 4000));

        controller.pause().stop().destroy();
        // The riff's second note comes about 2.3 s after sound mode is on.
        assertFalse(await(() -> pool.wasResourcePlayed(R.raw.bb1f), 4000));
    }
}
