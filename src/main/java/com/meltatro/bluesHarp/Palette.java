package com.meltatro.bluesHarp;

class Palette {
  
    static int getBackgroundStandard(Note note) {
        switch (note.type) {
            case OVER:
                return R.drawable.note_over;
            case BEND:
                return R.drawable.note_bend;
            default:
                return R.drawable.note_standard;
        }
    }

    /**
     * Picks a highlight by 12-semitone band above the key; a key over 4 moves it up one
     * band. E.g. octave 1, semitone 5, key 2: 15/12 gives note_chosen_1.
     */
    static int getBackgroundChosen(Note note, int key) {
        int diff = note.octave * 12 + note.semitones - key;
	if (key > 4)
	    diff += 12;
        // Truncating division puts diff -11..-1 in band 0; bands outside 0..3 fall back to
        // note_chosen_0.
        switch (diff / 12) {
            case 0:
                return R.drawable.note_chosen_0;
            case 1:
                return R.drawable.note_chosen_1;
            case 2:
                return R.drawable.note_chosen_2;
            case 3:
                return R.drawable.note_chosen_3;
            default:
                return R.drawable.note_chosen_0;
        }
    }

}
