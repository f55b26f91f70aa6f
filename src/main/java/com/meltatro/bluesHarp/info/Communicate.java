/*
 * Displays the communicate screen from its layout on creation and adds no further behavior.
 */
package com.meltatro.bluesHarp.info;

import android.app.Activity;
import android.os.Bundle;

import com.meltatro.bluesHarp.R;

public class Communicate extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.communicate);
    }

}
