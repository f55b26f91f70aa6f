/*
 * Immutable value holding one grid cell's octave, semitone and Type (STANDARD, OVER or BEND).
 */
package com.meltatro.bluesHarp;

class Note {

    final int octave;
    final int semitones;
    final Type type;

    enum Type {
        STANDARD, OVER, BEND;
    }

    Note( int octave, int semitones, Type type ) {

        this.octave = octave;
        this.semitones = semitones;
        this.type = type;
    }
}
