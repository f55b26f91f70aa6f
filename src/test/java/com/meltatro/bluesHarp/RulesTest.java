/*
 * Plain JUnit checks, with no Android runtime, of the classes under Main: Harmony's key index and
 * per-semitone marks, Palette's choice of background drawable, and Detector's lookup of numbered
 * rectangles. Keys and semitones are indices 0 to 11, with Ab = 0, B = 3, C = 4 and G = 11, as the
 * asserted names and values show.
 */
package com.meltatro.bluesHarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/**
 * The rules under Main's jobs: Harmony's key and marks, Palette's colours, Detector's areas.
 */
public class RulesTest {

    @Test
    public void harmonyKeyWrapsBothWaysAndTheMarksMoveWithIt() {
        Harmony harmony = new Harmony();
        // Marks are set by absolute semitone index, here C (4) and G (11).
        harmony.set(4, true);
        harmony.set(11, true);

        // Moving the key up by one moves every mark up by one as well: 4 becomes 5, and 11 wraps
        // to 0.
        harmony.keyIncrement();
        assertEquals("C#", harmony.getKeyName());
        assertTrue(harmony.getOne(5));
        assertTrue(harmony.getOne(0));
        assertFalse(harmony.getOne(4));
        assertFalse(harmony.getOne(11));

        // Two steps down from C# (5) give B (3), and the marks follow to 3 and 10.
        harmony.keyDecrement();
        harmony.keyDecrement();
        assertEquals("B", harmony.getKeyName());
        assertTrue(harmony.getOne(3));
        assertTrue(harmony.getOne(10));
        assertFalse(harmony.getOne(4));

        // Four more steps down run 3, 2, 1, 0 and then 11, so the name wraps from Ab to G.
        for (int i = 0; i < 4; i++) harmony.keyDecrement();
        assertEquals("G", harmony.getKeyName());
        harmony.keyIncrement();
        assertEquals("Ab", harmony.getKeyName());
        harmony.keyDecrement();
        // getKey gives the raw index, so G is confirmed as 11 after the round trip.
        assertEquals(11, harmony.getKey());
    }

    @Test
    public void harmonySetArrayReplacesEarlierMarksWithOffsetsFromTheKey() {
        Harmony harmony = new Harmony();
        // A mark made in key C at index 1, which the next step moves to 0; the expected list shows
        // index 0 false, so setArray drops earlier marks instead of adding to them.
        harmony.set(1, true);
        harmony.keyDecrement();
        harmony.setArray(new int[]{0, 10});

        // Key B (3): offsets 0 and 10 wrap to 3 and 1.
        assertEquals(Arrays.asList(false, true, false, true, false, false, false, false, false, false, false, false),
                harmony.getList());
    }

    @Test
    public void paletteChosenBandsCountTwelveSemitonesFromTheKey() {
        // Key C: C4 is band 0, C7 band 3, and Ab4 (diff -4) truncates into band 0.
        assertEquals(R.drawable.note_chosen_0, Palette.getBackgroundChosen(new Note(0, 4, Note.Type.STANDARD), 4));
        assertEquals(R.drawable.note_chosen_3, Palette.getBackgroundChosen(new Note(3, 4, Note.Type.STANDARD), 4));
        // The BEND type does not change the band: Ab4 is banded like a standard note.
        assertEquals(R.drawable.note_chosen_0, Palette.getBackgroundChosen(new Note(0, 0, Note.Type.BEND), 4));
        // A key above C moves every note up a band: G4 in key G is band 1.
        assertEquals(R.drawable.note_chosen_1, Palette.getBackgroundChosen(new Note(0, 11, Note.Type.STANDARD), 11));
        // Band 4 lies outside 0..3 and falls back to the first colour.
        assertEquals(R.drawable.note_chosen_0, Palette.getBackgroundChosen(new Note(3, 11, Note.Type.STANDARD), 5));
    }

    @Test
    public void paletteStandardBackgroundFollowsTheNoteType() {
        // With no mark, the background depends only on the note's type, and STANDARD, OVER and
        // BEND each have their own drawable.
        assertEquals(R.drawable.note_standard, Palette.getBackgroundStandard(new Note(0, 4, Note.Type.STANDARD)));
        assertEquals(R.drawable.note_over, Palette.getBackgroundStandard(new Note(0, 7, Note.Type.OVER)));
        assertEquals(R.drawable.note_bend, Palette.getBackgroundStandard(new Note(0, 5, Note.Type.BEND)));
    }

    @Test
    public void detectorFindsTheLaterOfOverlappingAreasAndNothingOutside() {
        Detector detector = new Detector(2);
        // The arguments read as left, top, width and height, so the two areas overlap on x 40 to
        // 49.
        detector.set(0, new Detector.Area(0, 0, 50, 50));
        detector.set(1, new Detector.Area(40, 0, 50, 50));

        assertEquals(0, detector.get(10, 10));
        // x 45 lies inside both areas, and the later index wins.
        assertEquals(1, detector.get(45, 10));
        // The last pixel inside area 1: 40 + 50 - 1 and 0 + 50 - 1.
        assertEquals(1, detector.get(89, 49));
        // x 90 = 40 + 50 and y 50 = 0 + 50 both miss, so the far edges are exclusive and a miss
        // gives -1.
        assertEquals(-1, detector.get(90, 10));
        assertEquals(-1, detector.get(10, 50));
    }

    @Test
    public void detectorHeightRatioIsMeasuredFromTheAreasTop() {
        Detector detector = new Detector(1);
        detector.set(0, new Detector.Area(0, 100, 40, 120));

        // (130 - 100) / 120 = 0.25: the ratio is the distance from the top divided by the area's
        // height.
        assertEquals(0.25f, detector.getHeightDeviationFromTop(0, 130), 0.0001f);
    }
}
