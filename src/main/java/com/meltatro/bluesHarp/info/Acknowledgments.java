/*
 * Displays the acknowledgments screen by inflating its layout when the activity is created, with
 * no other behavior.
 */
package com.meltatro.bluesHarp.info;

import android.app.Activity;
import android.os.Bundle;

import com.meltatro.bluesHarp.R;

public class Acknowledgments extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acknowledgments);
    }

}
