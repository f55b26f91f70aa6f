/*
 * Buckets views by their note's semitone (0–11) and links each view back to its Note; getList
 * returns the live bucket. Re-adding a view replaces its link but lists it again.
 */
package com.meltatro.bluesHarp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class Harp<T> {
    private final int semitones_MAX = 12;
    private ArrayList<T> note_views[] = new ArrayList[semitones_MAX];
    private HashMap<T, Note> links;

    Harp() {
        for (int i = 0 ; i < semitones_MAX ; i++) {
            note_views[i] = new ArrayList<>();
        }
        links =  new HashMap<>();
    }
    void add(Note note, T view) {
        note_views[note.semitones].add(view);
        links.put(view, note);
    }
    Note getOne(T view) {
        return links.get(view);
    }
    List<T> getList(int semitones) {
        return note_views[semitones];
    }
}
