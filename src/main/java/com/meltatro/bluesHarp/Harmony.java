/*
 * Keeps a key index into keyNames and twelve flags for absolute pitch classes. Key changes rotate
 * the flags along with the key, so each selection keeps its interval from the key, and setArray
 * marks intervals counted from the current key.
 */
package com.meltatro.bluesHarp;

import java.util.Arrays;
import java.util.List;

class Harmony {
    private String[] keyNames = new String[]{
            "Ab", "A","Bb", "B", "C", "C#", "D", "Eb", "E","F", "F#", "G"
    };
    private int key = 4;
    private Boolean chosen[] = new Boolean[12];

    Harmony() {
        for (int i = 0 ; i < 12 ; i++) {
            chosen[i] = false;
        }
    }
    int getKey() { return key; }
    void keyIncrement() {
        key = (key + 1) % 12;
        Boolean marker = chosen[11];
        for (int i = 11 ; i > 0 ; i--) {
            chosen[i] = chosen[i - 1];
        }
        chosen[0] = marker;
    }
    void keyDecrement() {
        // Adding 11 instead of subtracting 1 keeps the result non-negative: key 0 becomes 11.
        key = (key + 11) % 12;
        Boolean marker = chosen[0];
        for (int i = 0 ; i < 11 ; i++) {
            chosen[i] = chosen[i + 1];
        }
        chosen[11] = marker;
    }

    void set(int index, boolean value) { chosen[index] = value; }

    private void setAllNotChosen() { for (int i = 0 ; i < 12 ; i++) { chosen[i] = false; }}
    void setArray(int[] array) {
        setAllNotChosen();
        for (int i = 0 ; i < array.length ; i++) {
            set((key + array[i]) % 12, true);
        }
    }
    List<Boolean> getList() { return Arrays.asList(chosen); }
    boolean getOne(int index) { return chosen[index]; }
    String getKeyName() { return keyNames[key]; }

}
