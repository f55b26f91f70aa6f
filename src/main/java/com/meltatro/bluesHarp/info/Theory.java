/*
 * Shows the theory screen, where one button plays or stops a bundled intro recording. A single
 * MediaPlayer, created in onCreate and released in onDestroy, is shared by two inner listeners.
 * Starter toggles playback on each click and swaps the button image between play and stop. Stopper
 * restores the play image when the recording ends on its own. onPause stops playback so the sound
 * does not go on once the screen leaves the foreground.
 */
package com.meltatro.bluesHarp.info;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.meltatro.bluesHarp.R;

import java.io.IOException;

public class Theory extends Activity {
    
    private class Stopper implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Runs only when playback reaches its natural end; a stop made by a click sets the
            // play image itself in onClick.
            button.setBackgroundResource(R.drawable.play);
        }
        
    }

    private class Starter implements View.OnClickListener {

        // raw resource id of the intro recording
        private Uri intro = Uri
                        .parse("android.resource://" + getPackageName() + "/" + R.raw.intro);

        @Override
        public void onClick(View v) {
            if (player.isPlaying()) {
                player.stop();
                button.setPressed(false);
                button.setBackgroundResource(R.drawable.play);
            } else {
                try {
                    // Reset returns the player to its idle state, which setDataSource needs after
                    // an earlier stop or completion.
                    player.reset();
                    player.setDataSource(Theory.this, intro);
                    player.prepare();
                    player.start();
                    button.setPressed(false);
                    button.setBackgroundResource(R.drawable.stop);

                } catch (IOException e) {
                    // The failure toast is shown and the button image is left unchanged.
                    showSoundFailure();
                }
            }
        }

    }

    private MediaPlayer player;
    private Button button;

    private void showSoundFailure() {
        Toast.makeText(this, "Sorry, no sound.", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theory);
        player = new MediaPlayer();
        button = (Button) findViewById(R.id.play);
        player.setOnCompletionListener(new Stopper());
        button.setOnClickListener(new Starter());
    }
    
}
