/*
 * Drives a Robolectric-built Main through clicks, long presses and options-menu actions, then
 * checks the backgrounds and text colours of the note cells and the key label. setUp registers
 * media durations through StartTest.describeSounds before building the activity, so each test
 * starts from a fresh, fully set-up Main in key C. The cell helper turns a row id and a 1-based
 * hole number into that row's view. The background helper reads which drawable resource a view's
 * background came from, and SoundTest and InfoTest reuse it.
 */
package com.meltatro.bluesHarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TableRow;
import android.widget.TextView;

import com.meltatro.bluesHarp.info.Acknowledgments;
import com.meltatro.bluesHarp.info.Communicate;
import com.meltatro.bluesHarp.info.Theory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The harmony, key, note sequence and options menu jobs of Main, as a user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Rebuilt before every test, so marks and key changes never carry over from one test to the
     * next.
     */
    private Main main;

    @Before
    public void setUp() {
        // Must come before the build, because Robolectric's shadow MediaPlayer rejects a data
        // source it has no media info for.
        StartTest.describeSounds();
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * Holes count from 1 as on the harp, so hole n is the row's child at index n - 1; the cast
     * expects every child to be a TextView.
     */
    private TextView cell(int row, int hole) {
        return (TextView) ((TableRow) main.findViewById(row)).getChildAt(hole - 1);
    }

    /**
     * Public and static so the other test classes compare backgrounds the same way, against
     * R.drawable ids.
     */
    public static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Resolves a colour resource to its ARGB int, the form getCurrentTextColor returns.
     */
    private int color(int id) {
        return main.getResources().getColor(id);
    }

    @Test
    public void tappingANoteMarksItsSemitoneInEveryBandAndTappingAgainClearsIt() {
        // Hole 1 blow is C in key C; the checks below expect that semitone lit at holes 1, 4, 7
        // and 10, one drawable per band from 0 to 3.
        cell(R.id.blows, 1).performClick();

        int[] bands = {R.drawable.note_chosen_0, R.drawable.note_chosen_1, R.drawable.note_chosen_2, R.drawable.note_chosen_3};
        int[] holes = {1, 4, 7, 10};
        for (int i = 0; i < 4; i++) {
            assertEquals(bands[i], background(cell(R.id.blows, holes[i])));
            assertEquals(color(R.color.index_chosen), cell(R.id.blows, holes[i]).getCurrentTextColor());
        }
        // Hole 2 is another semitone in the same row and stays standard, so a mark follows the
        // semitone, not the row.
        assertEquals(R.drawable.note_standard, background(cell(R.id.blows, 2)));

        // A tap on hole 4, another cell of the same semitone, clears all four, so the toggle is
        // kept per semitone rather than per cell.
        cell(R.id.blows, 4).performClick();
        for (int hole : holes) {
            assertEquals(R.drawable.note_standard, background(cell(R.id.blows, hole)));
            assertEquals(color(R.color.index_standard), cell(R.id.blows, hole).getCurrentTextColor());
        }
    }

    @Test
    public void stepButtonsMoveTheKeyAndItsMarksWrappingBetweenGAndAb() {
        TextView key = main.findViewById(R.id.key);
        cell(R.id.blows, 1).performClick();

        // One step down from C gives B: the mark leaves blow 1 and moves with the key, showing at
        // draw 3 in band 1 and draw 7 in band 2.
        main.findViewById(R.id.dec).performClick();
        assertEquals("B", key.getText().toString());
        assertEquals(R.drawable.note_standard, background(cell(R.id.blows, 1)));
        assertEquals(R.drawable.note_chosen_1, background(cell(R.id.draws, 3)));
        assertEquals(R.drawable.note_chosen_2, background(cell(R.id.draws, 7)));

        // Four more steps down go B, Bb, A, Ab and then G; the next step up wraps from G to Ab,
        // and one step down wraps back.
        for (int i = 0; i < 4; i++) main.findViewById(R.id.dec).performClick();
        assertEquals("G", key.getText().toString());
        main.findViewById(R.id.inc).performClick();
        assertEquals("Ab", key.getText().toString());
        main.findViewById(R.id.dec).performClick();
        assertEquals("G", key.getText().toString());
        // After both wraps the mark sits at draw 2 in band 1.
        assertEquals(R.drawable.note_chosen_1, background(cell(R.id.draws, 2)));
    }

    @Test
    public void longPressOffersNoteSequencesAndTheBluesScaleMarksItsIntervals() {
        main.findViewById(R.id.main_table).performLongClick();
        // The dialog is shown through the main looper, so it must be idled before the latest
        // dialog can be read.
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Note sequences", shadowOf(menu).getTitle().toString());

        // Item index 2 is expected to be the blues scale, marked from the current key.
        shadowOf(menu).clickOnItem(2);
        // In key C: C, Eb, F, F#, G and Bb are marked, nothing else.
        TextView[] marked = {cell(R.id.blows, 1), cell(R.id.blow_specials, 1), cell(R.id.draw_step_bends, 2),
                cell(R.id.draw_specials, 2), cell(R.id.blows, 3), cell(R.id.draw_specials, 3)};
        for (TextView view : marked) {
            assertEquals(color(R.color.index_chosen), view.getCurrentTextColor());
        }
        // Marks are checked by text colour because marked cells share one colour, while their
        // background drawable changes with the band.
        TextView[] unmarked = {cell(R.id.draws, 1), cell(R.id.blows, 2), cell(R.id.draws, 3), cell(R.id.draws, 6),
                cell(R.id.draw_specials, 1), cell(R.id.draw_last_bend, 3)};
        for (TextView view : unmarked) {
            assertEquals(color(R.color.index_standard), view.getCurrentTextColor());
        }
    }

    @Test
    public void optionsMenuStartsEachInfoScreen() {
        // Parallel arrays: the i-th menu id is expected to start the i-th activity.
        Class<?>[] screens = {Theory.class, Acknowledgments.class, Communicate.class};
        int[] items = {R.id.theory, R.id.acknowledgments, R.id.communicate};
        for (int i = 0; i < 3; i++) {
            // Sends the id through the window's options panel, as a menu tap would; the call
            // returns true only if the item was handled.
            assertTrue(main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, items[i], 0));
            // Takes the oldest intent that has not been read yet, so each pass of the loop sees
            // the one its own menu action started.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}
