/*
 * Drives a harmonica note grid. Each TableRow cell becomes a Note stored in richter, which is
 * looked up both by view and by semitone, and a click on a cell toggles that semitone in the
 * Harmony; reStyle repaints every cell from the Harmony's selection and key. The sound button
 * moves every cell's touch listener to Touchy. Touchy maps window coordinates through a Detector
 * built from soundViews to SoundPool samples, one slot per finger, bends pitch by finger height
 * and fades a note out on release. A demo thread started from the first hole cell replays clicks,
 * key changes and synthetic touches through runOnUiThread, timed by sleeps. onCreate must build
 * harmony, richter, switcher and touchy before prepareNotes and setupSound, because those two wire
 * listeners and fill soundViews.
 */
package com.meltatro.bluesHarp;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.meltatro.bluesHarp.info.Acknowledgments;
import com.meltatro.bluesHarp.info.Communicate;
import com.meltatro.bluesHarp.info.Theory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Main extends Activity {
    private Harmony harmony;
    private Button decrement;
    private Button increment;
    private Button soundOnButton;
    /**
     * Holds the soundOn flag, which the demo thread reads to decide whether to press the sound
     * button.
     */
    private TouchManager touchManager;
    private Harp<TextView> richter;
    private Switcher switcher;
    /**
     * Stays null until sound is first switched on; TouchManager builds it then and keeps it from
     * that point.
     */
    private Detector detector;
    private Touchy touchy;

    /**
     * Looping background track, started in onCreate and stopped by onPause, onStop and onDestroy.
     */
    MediaPlayer mp;
    /**
     * Plays at most 5 streams at once on the music stream; Touchy passes the sample IDs returned
     * in load order.
     */
    private SoundPool sPool = new SoundPool( 5, AudioManager.STREAM_MUSIC, 0 );
    /**
     * 10 blow cells, 10 draw cells, 7 blow specials, 6 draw specials, 2 step bends and 1 last bend
     * give 36 cells.
     */
    private final int AVAILABLE_NOTES = 36;
    /**
     * Index i holds the cell whose sample was loaded (i + 1)-th, so Touchy can use index + 1 as
     * the sample ID and key - 1 as the index.
     */
    private TextView[] soundViews = new TextView[ AVAILABLE_NOTES ];

    /**
     * Registers every playable cell of the grid; special rows are filled by two calls, one from
     * the left and one, with reversed arrays, from the right.
     */
    private void prepareNotes() {

        TableRow blowTR = (TableRow) findViewById( R.id.blows );
        indexNotes( blowTR, R.array.blow_semitones, R.array.blow_octaves, false, Note.Type.STANDARD );
        TableRow blowSpecialTR = (TableRow) findViewById( R.id.blow_specials );
        indexNotes( blowSpecialTR, R.array.blow_over_semitones, R.array.blow_over_octaves, false, Note.Type.OVER );
        indexNotes( blowSpecialTR, R.array.blow_bend_semitones_reversed, R.array.blow_bend_octaves_reversed, true, Note.Type.BEND );

        TableRow drawTR = (TableRow) findViewById( R.id.draws );
        indexNotes( drawTR, R.array.draw_semitones, R.array.draw_octaves, false, Note.Type.STANDARD );
        TableRow drawSpecialTR = (TableRow) findViewById( R.id.draw_specials );
        indexNotes( drawSpecialTR, R.array.draw_bend_semitones, R.array.draw_bend_octaves, false, Note.Type.BEND );
        indexNotes( drawSpecialTR, R.array.draw_over_semitones_reversed, R.array.draw_over_octaves_reversed, true, Note.Type.OVER );
        TableRow drawStepBendTR = (TableRow) findViewById( R.id.draw_step_bends );
        indexNotes( drawStepBendTR, R.array.draw_step_bend_semitones, R.array.draw_step_bend_octaves, false, Note.Type.BEND );
        TableRow drawLastBendTR = (TableRow) findViewById( R.id.draw_last_bend );
        indexNotes( drawLastBendTR, R.array.draw_last_bend_semitones, R.array.draw_last_bend_octaves, false, Note.Type.BEND );
    }

    /**
     * Reads two parallel resource arrays, the octave and semitone of each cell, and links each
     * cell's view to a Note in richter, with Switcher as its click listener.
     */
    private void indexNotes( TableRow tr, int notesSemitones, int notesOctaves, boolean reversed, Note.Type type ) {

        int[] octaves = getResources().getIntArray( notesOctaves );
        int[] semitones = getResources().getIntArray( notesSemitones );
        for ( int i = 0; i < semitones.length; i++ ) {

            // A negative semitone marks an empty cell, which gets no listener and no Harp entry.
            if ( semitones[i] < 0 ) continue;

            // reversed arrays are indexed from the right end of the row
            int child = i;
            if ( reversed ) {
                // For example, entry 0 lands on child 9 and entry 9 on child 0, so the row is
                // taken to have ten cells.
                child = 9 - i;
            }
            TextView noteView = (TextView) tr.getVirtualChildAt( child );
            noteView.setOnClickListener( switcher );
            // The Note keeps the type passed in, so the same row can hold BEND cells from one call
            // and OVER cells from the other.
            richter.add( new Note( octaves[i], semitones[i], type ), noteView );
        }
    }

    /**
     * One KeyMaster serves both key buttons and tells them apart by comparing the clicked view
     * with decrement.
     */
    private void prepareButtons() {

        decrement = (Button) findViewById( R.id.dec );
        increment = (Button) findViewById( R.id.inc );
        final TextView key = (TextView) findViewById( R.id.key );
        KeyMaster km = new KeyMaster( decrement, key );
        decrement.setOnClickListener( km );
        increment.setOnClickListener( km );

        soundOnButton = (Button) findViewById( R.id.touch );
        touchManager = new TouchManager();
        soundOnButton.setOnClickListener( touchManager );
    }

    /**
     * Loads ids[i] and stores child i at soundViews[i + shift] for every child of the row, so ids
     * needs one entry per child and the loads run in slot order.
     */
    private void setSound( TableRow tr, int[] ids, int shift ) {

        for ( int i = 0; i < tr.getVirtualChildCount(); i++ ) {

            sPool.load( this, ids[i], 1 );
            soundViews[ i + shift ] = (TextView) tr.getVirtualChildAt( i );
        }
    }

    /**
     * Loads all 36 samples in the same order as the soundViews slots they belong to: blows 0–9,
     * draws 10–19, blow specials 20–26, draw specials 27–32, step bends 33–34 and last bend 35.
     */
    private void setupSound() {

        // Makes the hardware volume keys control the music stream that the samples and the
        // background track use.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        int[] f_notes = {
                R.raw.c1f, R.raw.e1f, R.raw.g1f, R.raw.c2f, R.raw.e2f, R.raw.g2f, R.raw.c3f, R.raw.e3f, R.raw.g3f, R.raw.c4f
        };
        setSound( (TableRow) findViewById( R.id.blows ), f_notes, 0 );
        setSound( (TableRow) findViewById( R.id.draws ), new int[]{
                R.raw.d1f, R.raw.g11f, R.raw.b1f, R.raw.d2f, R.raw.f2f, R.raw.a2f, R.raw.b2f, R.raw.d3f, R.raw.f3f, R.raw.a3f
        }, 10 );
        TableRow blowSpecialTR = (TableRow) findViewById( R.id.blow_specials );
        soundViews[20] = (TextView) blowSpecialTR.getVirtualChildAt( 0 );
        soundViews[21] = (TextView) blowSpecialTR.getVirtualChildAt( 3 );
        soundViews[22] = (TextView) blowSpecialTR.getVirtualChildAt( 4 );
        soundViews[23] = (TextView) blowSpecialTR.getVirtualChildAt( 5 );
        soundViews[24] = (TextView) blowSpecialTR.getVirtualChildAt( 7 );
        soundViews[25] = (TextView) blowSpecialTR.getVirtualChildAt( 8 );
        soundViews[26] = (TextView) blowSpecialTR.getVirtualChildAt( 9 );
        // These seven loads follow the seven slot assignments above in the same order, giving
        // sample IDs 21–27 for slots 20–26.
        sPool.load( this, R.raw.eb1f, 1 );
        sPool.load( this, R.raw.eb2f, 1 );
        sPool.load( this, R.raw.f_sharp2f, 1 );
        sPool.load( this, R.raw.bb2f, 1 );
        sPool.load( this, R.raw.eb3f, 1 );
        sPool.load( this, R.raw.f_sharp3f, 1 );
        sPool.load( this, R.raw.bb3f, 1 );

        TableRow drawSpecial = (TableRow) findViewById( R.id.draw_specials );
        soundViews[27] =  (TextView) drawSpecial.getVirtualChildAt( 0 );
        soundViews[28] =  (TextView) drawSpecial.getVirtualChildAt( 1 );
        soundViews[29] =  (TextView) drawSpecial.getVirtualChildAt( 2 );
        soundViews[30] =  (TextView) drawSpecial.getVirtualChildAt( 3 );
        soundViews[31] =  (TextView) drawSpecial.getVirtualChildAt( 5 );
        soundViews[32] =  (TextView) drawSpecial.getVirtualChildAt( 6 );
        // These six loads pair, in order, with slots 27–32, the draw-special children 0, 1, 2, 3,
        // 5 and 6.
        sPool.load( this, R.raw.c_sharp1f, 1 );
        sPool.load( this, R.raw.f_sharp1f, 1 );
        sPool.load( this, R.raw.bb1f, 1 );
        sPool.load( this, R.raw.c_sharp2f, 1 );
        sPool.load( this, R.raw.ab2f, 1 );
        sPool.load( this, R.raw.c_sharp3f, 1 );

        TableRow drawSB = (TableRow) findViewById( R.id.draw_step_bends );
        soundViews[33] =  (TextView) drawSB.getVirtualChildAt( 1 );
        soundViews[34] =  (TextView) drawSB.getVirtualChildAt( 2 );
        // Two loads for slots 33 and 34, then one for slot 35, keeping the sample IDs in step with
        // the slots.
        sPool.load( this, R.raw.f1f, 1 );
        sPool.load( this, R.raw.a1f, 1 );

        TableRow drawLB = (TableRow) findViewById( R.id.draw_last_bend );
        soundViews[35] = (TextView) drawLB.getVirtualChildAt( 2 );
        sPool.load( this, R.raw.ab1f, 1 );
    }

    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        setContentView( R.layout.main );

        harmony = new Harmony();
        richter = new Harp<TextView>();
        switcher = new Switcher();
        touchy = new Touchy();
        // prepareNotes needs richter and switcher already built, and prepareButtons creates the
        // touchManager that the demo reads.
        prepareNotes();
        prepareButtons();
        // A long press on the main table opens the note-sequence context menu.
        registerForContextMenu( findViewById( R.id.main_table ) );

        setupSound();
        // MediaPlayer.create builds the looping background player.
        mp = MediaPlayer.create( getApplicationContext(), R.raw.back2 );
        mp.setLooping( true );
        Runnable backgroundRunnable = new Runnable() {

            @Override
            public void run() {

                // Runs off the UI thread; an exception from prepare is printed and start is still
                // attempted.
                try {

                    mp.prepare();
                } catch ( IllegalStateException e ) {

                    e.printStackTrace();
                } catch ( IOException e ) {

                    e.printStackTrace();
                }
                mp.start();
            }
        };
        new Thread( backgroundRunnable ).start();

        TableRow tr =  (TableRow) findViewById( R.id.holes );
        final TextView first = (TextView) tr.getVirtualChildAt( 0 );
        // The colour marks the first hole as the cell that starts the demo.
        first.setTextColor( getResources().getColor( R.color.hole_with_scenario ) );
        first.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {

                // The flag stops a second demo from starting; it is cleared at the end of a full
                // run, or by onStop and onDestroy.
                if ( songIsPlaying ) return;
                songIsPlaying = true;

                song = new Thread() {

                    @Override
                    public void run() {

                        try {

                            runOnUiThread( new Runnable() {

                                @Override
                                public void run() {

                                    first.setTextColor( getResources().getColor( R.color.hole_performing_scenario ) );
                                }
                            } );
                            sleep( 1000 );
                            runOnUiThread( new Runnable() {

                                @Override
                                public void run() {

                                    // Replacing the Harmony throws away the user's selection and
                                    // key, so the demo starts from a fresh state.
                                    harmony = new Harmony();
                                    reStyle();
                                }
                            } );
                            sleep( 1000 );

                            runOnUiThread( new Runnable() {

                                @Override
                                public void run() {

                                    // Sound must be on so that playHole's synthetic events reach
                                    // Touchy rather than the default listener.
                                    if ( !touchManager.soundOn ) {

                                        soundOnButton.performClick();
                                    }
                                }
                            } );

                            // An interrupt in this sleep is kept, so the next playHole ends the
                            // demo.
                            Main.sleep( Thread.currentThread(), 1500 );

                            // Arguments are a soundViews index, hold time and pause time in ms;
                            // for example, 11 is the second draw cell and 29 the third
                            // draw-special cell.
                            playHole( 11, 800, 0 );
                            playHole( 29, 700, 0 );
                            playHole( 3, 700, 400 );
                            playHole( 11, 600, 0 );
                            playHole( 29, 500, 200 );
                            playHole( 30, 350, 0 );
                            playHole( 3, 700, 700 );
                            playHole( 11, 600, 100 );
                            playHole( 29, 500, 200 );
                            playHole( 3, 700, 400 );
                            playHole( 29, 400, 200 );
                            playHole( 11, 1000, 200 );


                            // A plain sleep that throws on interrupt, so an interrupt from onStop
                            // or onDestroy ends the demo here.
                            sleep( 2000 );


                            // Each pass clicks decrement, shows it pressed for 200 ms, releases it
                            // and waits 500 ms, until the Harmony's key reaches 11.
                            while( harmony.getKey() != 11 ) {

                                runOnUiThread( new Runnable() {

                                    @Override
                                    public void run() {

                                        decrement.performClick();
                                        decrement.setPressed( true );
                                    }
                                } );
                                sleep( 200 );

                                runOnUiThread( new Runnable() {

                                    @Override
                                    public void run() {

                                        decrement.setPressed( false );
                                    }
                                } );
                                sleep( 500 );
                            }

                            runOnUiThread( new Runnable() {

                                @Override
                                public void run() {

                                    // Sound is switched off before the clicks below, so the demo
                                    // ends this phase with sound off.
                                    if ( touchManager.soundOn ) {

                                        soundOnButton.performClick();
                                    }
                                }
                            } );

                            sleep( 1500 );

                            // The same slot indices as the phrase above; clicking each cell runs
                            // Switcher, so its semitone is toggled in the Harmony and every cell
                            // of that semitone repaints.
                            int[] smokeNoteArray = new int[]{ 11, 29, 3, 30 };
                            for ( int i = 0; i < smokeNoteArray.length; i++ ) {

                                final int index = i;
                                runOnUiThread( new Runnable() {

                                    @Override
                                    public void run() {

                                        soundViews[ smokeNoteArray[ index ] ].performClick();
                                    }
                                } );
                                sleep( 1500 );
                            }


                            // Same press-and-release pacing as the decrement loop, stepping up
                            // until the key reaches 3.
                            while( harmony.getKey() != 3 ) {

                                runOnUiThread( new Runnable() {

                                    @Override
                                    public void run() {

                                        increment.performClick();
                                        increment.setPressed( true );
                                    }
                                } );
                                sleep( 200 );

                                runOnUiThread( new Runnable() {

                                    @Override
                                    public void run() {

                                        increment.setPressed( false );
                                    }
                                } );
                                sleep( 500 );
                            }

                            runOnUiThread( new Runnable() {

                                @Override
                                public void run() {

                                    if ( !touchManager.soundOn ) {

                                        soundOnButton.performClick();
                                    }
                                }
                            } );

                            Main.sleep( Thread.currentThread(), 1500 );

                            // Second phrase, on slots 12, 13, 4 and 14, with nearly the same
                            // timings as the first.
                            playHole( 12, 800, 0 );
                            playHole( 13, 700, 0 );
                            playHole( 4, 700, 400 );
                            playHole( 12, 600, 0 );
                            playHole( 13, 500, 200 );
                            playHole( 14, 350, 0 );
                            playHole( 4, 700, 700 );
                            playHole( 12, 600, 0 );
                            playHole( 13, 500, 200 );
                            playHole( 4, 700, 400 );
                            playHole( 13, 500, 100 );
                            playHole( 12, 1000, 200 );

                            Main.sleep( Thread.currentThread(), 1500 );
                            // Only a full run clears the flag here; on interrupt the catch below
                            // leaves it, because onStop and onDestroy clear it themselves.
                            songIsPlaying = false;
                            runOnUiThread( new Runnable() {

                                @Override
                                public void run() {

                                    first.setTextColor( getResources().getColor( R.color.index_standard ) );
                                }
                            } );
                        } catch ( InterruptedException e ) {
                        }
                    }

                };
                song.start();
            }
        } );
    }

    /**
     * Plays one demo note by sending Touchy a start event, holding for holdMillis, sending a stop
     * event, then waiting pauseMillis; the sleeps throw InterruptedException, which ends the demo.
     */
    private void playHole( final int soundIndex, int holdMillis, int pauseMillis ) throws InterruptedException {

        runOnUiThread( new Runnable() {

            @Override
            public void run() {

                // MotionEvent.obtain takes (downTime, eventTime, action, x, y, metaState); the
                // slot index rides in action and 111 in metaState, and Touchy reads both back. The
                // target is the first view of semitone 0, which only needs Touchy attached.
                richter.getList( 0 ).get( 0 ).dispatchTouchEvent( MotionEvent.obtain( 100L, 100L, soundIndex, 1.0f, 1.0f, 111 ) );
                Log.i( "ZZZ", "YE!" );
            }
        } );

        Thread.sleep( holdMillis );

        runOnUiThread( new Runnable() {

            @Override
            public void run() {

                // Meta state 112 tells Touchy to stop slot 0; the action value 1 is not used on
                // that path.
                richter.getList( 0 ).get( 0 ).dispatchTouchEvent( MotionEvent.obtain( 100L, 100L, 1, 1.0f, 1.0f, 112 ) );
            }
        } );

        Thread.sleep( pauseMillis );
    }

    /**
     * Repaints the grid and releases both buttons, since an interrupted demo can stop between
     * setPressed(true) and setPressed(false).
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        reStyle();
        increment.setPressed( false );
        decrement.setPressed( false );
        TableRow tr =  (TableRow) findViewById( R.id.holes );
        TextView first = (TextView) tr.getVirtualChildAt( 0 );
        first.setTextColor( getResources().getColor( R.color.hole_with_scenario ) );
    }

    @Override
    protected void onDestroy() {

        // Interrupts a running demo, shuts down the fade executor, then stops and releases both
        // players so that nothing plays after the activity ends.
        super.onDestroy();
        if ( song != null && songIsPlaying ) {
            song.interrupt();
            songIsPlaying = false;
        }
        touchy.exit();
        if ( mp.isPlaying() ) {

            mp.stop();
        }
        mp.release();
        sPool.release();
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Leaving the screen interrupts the demo; its next plain sleep throws and the thread
        // returns.
        if ( song != null && songIsPlaying ) {
            song.interrupt();
            songIsPlaying = false;
        }
        if ( mp.isPlaying() ) {

            mp.stop();
        }
    }

    protected void onPause() {

        super.onPause();
        if ( mp.isPlaying() ) {

            mp.stop();
        }
    }

    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {

        super.onCreateContextMenu( menu, v, menuInfo );
        menu.setHeaderTitle( "Note sequences" );
        getMenuInflater().inflate( R.menu.main_context_menu, menu );
    }

    /**
     * Each item replaces the Harmony's selection with a fixed set of values and repaints the grid;
     * other items go to the superclass.
     */
    public boolean onContextItemSelected( MenuItem item ) {

        switch( item.getItemId() ) {

            case R.id.major_chord:

                harmony.setArray( new int[]{ 0, 4, 7 } );
                reStyle();
                return true;
            case R.id.major_pentatonic:

                harmony.setArray( new int[]{ 0, 2, 4, 7, 9 } );
                reStyle();
                return true;
            case R.id.blues_scale:

                harmony.setArray( new int[]{ 0, 3, 5, 6, 7, 10 } );
                reStyle();
                return true;
            default:

                return super.onContextItemSelected( item );
        }
    }

    public boolean onCreateOptionsMenu( Menu menu ) {

        getMenuInflater().inflate( R.menu.main_menu, menu );
        return true;
    }

    /**
     * Opens the matching information activity; the default branch also returns true, so every item
     * counts as handled.
     */
    public boolean onOptionsItemSelected( MenuItem item ) {

        switch( item.getItemId() ) {

            case R.id.theory:
                intentActivity( Theory.class );
                return true;
            case R.id.acknowledgments:
                intentActivity( Acknowledgments.class );
                return true;
            case R.id.communicate:
                intentActivity( Communicate.class );
                return true;
            default:
                return true;
        }
    }

    private void intentActivity( Class<?> c ) {

        Intent intent = new Intent( getBaseContext(), c );
        startActivity( intent );
    }

    /**
     * The chosen background depends on both the cell's Note and the current key.
     */
    private void makeStyleChosen( TextView view ) {

        Note n = richter.getOne( view );

        view.setBackgroundResource( Palette.getBackgroundChosen( n, harmony.getKey() ) );
        view.setTextColor( getResources().getColor( R.color.index_chosen ) );
    }

    private void makeStyleStandard( TextView view ) {

        view.setBackgroundResource( Palette.getBackgroundStandard( richter.getOne( view ) ) );
        view.setTextColor( getResources().getColor( R.color.index_standard ) );
    }

    /**
     * Walks the 12 semitone lists, 0 to 11, and paints each view as chosen or standard depending
     * on whether the Harmony selects its semitone.
     */
    private void reStyle() {

        for ( int i = 0; i < 12; i++ ) {

            List<TextView> lt = richter.getList( i );
            if ( harmony.getOne( i ) ) {
                for ( TextView t : lt ) {
                    makeStyleChosen( t );
                }
            } else {
                for ( TextView t : lt ) {
                    makeStyleStandard( t );
                }
            }
        }
    }

    /**
     * The highlight shown while a finger or the demo holds the cell.
     */
    private void makeStyleTouched( TextView view ) {

        view.setBackgroundResource( R.drawable.note_touched );
        view.setTextColor( getResources().getColor( R.color.index_chosen ) );
    }

    /**
     * Toggles a whole semitone, not a single cell; for example, clicking any cell with semitones 4
     * flips entry 4 in the Harmony and repaints every cell in list 4.
     */
    private class Switcher implements View.OnClickListener {

        @Override
        public void onClick( View view ) {

            Note n = richter.getOne( (TextView) view );
            boolean chosen = harmony.getOne( n.semitones );
            List<TextView> lv = richter.getList( n.semitones );

            if ( chosen ) {

                harmony.set( n.semitones, false );
                for ( TextView tv : lv ) {
                    makeStyleStandard( tv );
                }
            } else {

                harmony.set( n.semitones, true );
                for ( TextView tv : lv ) {
                    makeStyleChosen( tv );
                }
            }
        }
    }

    /**
     * Toggles sound mode by swapping the touch listener on every grid cell and keeping soundOn in
     * step with the button's background.
     */
    private class TouchManager implements View.OnClickListener {

        /**
         * Returning false lets the view handle the touch as normal, so clicks reach Switcher again
         * while sound is off.
         */
        private View.OnTouchListener touchyDefault = new View.OnTouchListener() {

            public boolean onTouch( View v, MotionEvent event ) {

                return false;
            }
        };
        boolean soundOn = false;

        @Override
        public void onClick( View view ) {

            if ( soundOn ) {

                view.setBackgroundResource( R.drawable.sound_default );
                setCommonOnTouchListener( touchyDefault );
                soundOn = false;
            } else {

                // Built on the first enable, when the views have been laid out and have positions
                // and sizes; later enables reuse it.
                if( detector == null ) {

                    detector = new Detector( AVAILABLE_NOTES );

                    int margin = getResources().getDimensionPixelOffset( R.dimen.hole_margin );
                    for ( int i = 0; i < soundViews.length; i++ ) {

                        View v = soundViews[ i ];
                        int[] xy = new int[2];
                        v.getLocationInWindow( xy );
                        int w = v.getWidth();
                        int h = v.getHeight();
                        // Each area is the view's window rectangle grown by margin on every side;
                        // for example, a 40×60 view at (100, 200) with margin 5 gives area (95,
                        // 195, 50, 70).
                        detector.set( i, new Detector.Area( xy[0] - margin, xy[1] - margin, w + ( margin * 2 ), h + ( margin * 2 ) ) );
                    }
                }

                view.setBackgroundResource( R.drawable.sound_pressed );
                // Touchy returns true from onTouch and so consumes the touches, which keeps clicks
                // from reaching Switcher while sound is on.
                setCommonOnTouchListener( touchy );
                soundOn = true;
            }
        }

        /**
         * Applies the listener to every view in the 12 semitone lists of richter.
         */
        private void setCommonOnTouchListener( View.OnTouchListener instance ) {

            for ( int i = 0; i < 12; i++ ) {

                List<TextView> l = richter.getList( i );
                for ( TextView textView : l ) {

                    textView.setOnTouchListener( instance );
                }
            }
        }
    }

    /**
     * Steps the Harmony key up or down, shows its name and repaints, since chosen backgrounds
     * depend on the key.
     */
    private class KeyMaster implements View.OnClickListener {

        private View decrement;
        private TextView key;

        KeyMaster( Button decrement, TextView key ) {

            this.decrement = decrement;
            this.key = key;
        }

        @Override
        public void onClick( View view ) {

            if ( decrement.equals( view ) ) {

                harmony.keyDecrement();
            } else {

                harmony.keyIncrement();
            }
            key.setText( harmony.getKeyName() );
            reStyle();
        }
    }

    private boolean songIsPlaying = false;
    private Thread song;

    /**
     * Plays samples per touch slot; the slot is the pointer ID, and slot 0 is used for ACTION_DOWN
     * and for the demo's synthetic events.
     */
    private class Touchy implements View.OnTouchListener {

        void exit() {

            eService.shutdown();
        }

        final int TOUCH_MAX_COUNT = 10;
        /**
         * keys holds the playing sample ID per slot; -1 marks a stopped slot, 0 one never
         * used.
         */
        int[] streamIDs = new int[ TOUCH_MAX_COUNT ];
        /**
         * Each stored value is also soundViews index + 1, which stop and speedChange subtract back
         * to find the cell.
         */
        int[] keys = new int[ TOUCH_MAX_COUNT ];
        /**
         * Reused buffer that receives the touched view's position in the window.
         */
        int[] coordinates = new int[2];
        /**
         * The total rate span of 1/32, spread evenly on both sides of 1.0 by speedChange.
         */
        final float RATE_RANGE = 0.03125f;
        /**
         * Runs the Stopper fades off the UI thread; onDestroy shuts it down through exit.
         */
        private ExecutorService eService = Executors.newFixedThreadPool( TOUCH_MAX_COUNT );

        @Override
        public boolean onTouch( View view, MotionEvent event ) {

            // synthetic events sent by playHole: 111 starts a note, 112 stops it
            if ( event.getMetaState() == 111 ) {

                Log.i( "ZZZ", "YEP!" );
                // The synthetic event carries the slot index in its action field, so + 1 gives the
                // sample ID.
                play( 0, event.getAction() + 1 );
                return true;
            }
            if ( event.getMetaState() == 112 ) {

                stop( 0 );
                return true;
            }
            // Event coordinates are relative to the view, so adding its window position gives the
            // window coordinates the Detector areas use.
            view.getLocationInWindow( coordinates );
            switch ( event.getAction() & MotionEvent.ACTION_MASK ) {

                case MotionEvent.ACTION_DOWN:

                    int x = (int) event.getX() + coordinates[0];
                    int y = (int) event.getY() + coordinates[1];

                    // A touch outside every area gives key 0, which play ignores.
                    int key = detector.get( x, y ) + 1;
                    int pointerId = 0;
                    play( pointerId, key );
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:

                    // The changed pointer's index is packed in the action bits and recovered by
                    // masking and shifting.
                    int pointerIndex = ( event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    // Pointer indexes of 10 or more are ignored; the slot itself is the pointer
                    // ID.
                    if ( pointerIndex < TOUCH_MAX_COUNT ) {

                        int x_d = (int) event.getX( pointerIndex ) + coordinates[0];
                        int y_d = (int) event.getY( pointerIndex ) + coordinates[1];

                        int key_d = detector.get( x_d, y_d ) + 1;
                        pointerId = event.getPointerId( pointerIndex );
                        play( pointerId, key_d );
                    }
                    break;

                case MotionEvent.ACTION_MOVE:

                    for ( int i = 0; i < event.getPointerCount(); i++ ) {

                        // At most the first 10 pointers are tracked.
                        if ( i >= TOUCH_MAX_COUNT ) break;

                        int x_m = (int) event.getX( i ) + coordinates[0];
                        int y_m = (int) event.getY( i ) + coordinates[1];

                        int key_m = detector.get( x_m, y_m ) + 1;
                        pointerId = event.getPointerId( i );

                        // A finger off every cell (key 0) stops the slot and skips the rest for
                        // this pointer.
                        if ( key_m < 1 ) {

                            stop( pointerId );
                            continue;
                        }

                        // Sliding onto another cell stops the old note and starts the new one; a
                        // stay on the same cell keeps it sounding, its pitch following the height.
                        if ( keys[ pointerId ] != key_m ) {

                            stop( pointerId );
                            play( pointerId, key_m );
                        } else {

                            speedChange( pointerId, y_m );
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:

                    pointerIndex = ( event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    if ( pointerIndex < TOUCH_MAX_COUNT ) {

                        pointerId = event.getPointerId( pointerIndex );
                        stop( pointerId );
                    }
                    break;

                case MotionEvent.ACTION_UP:

                    // The last finger up stops its own slot.
                    pointerId = event.getPointerId( 0 );
                    stop( pointerId );
                    break;
            }
            return true;
        }

        /**
         * Sets a held stream's rate from the finger's position within its cell; with middle
         * 1.015625, a deviation of 0 gives 1.015625, 0.5 gives 1.0 and 1 gives 0.984375.
         */
        private void speedChange( int slot, int y_m ) {

            float middle = 1 + ( RATE_RANGE / 2 );
            float deviation = detector.getHeightDeviationFromTop( keys[ slot ] - 1, y_m );
            float current = middle - deviation * RATE_RANGE;
            sPool.setRate( streamIDs[ slot ], current );
        }

        /**
         * Highlights the cell and starts its sample in the slot; a key of 0 or less does nothing,
         * and any stream already in the slot is not stopped here, which is why the move case calls
         * stop first.
         */
        private void play( int slot, int key ) {

            if ( key > 0 ) {

                makeStyleTouched( soundViews[ key - 1 ] );

                keys[slot] = key;
                // Arguments are sample ID key, full left and right volume, priority 1, loop 0
                // (play once) and rate 1.0; the returned stream ID is kept for setRate and the
                // fade.
                streamIDs[slot] = sPool.play( key, 1.0f, 1.0f, 1, 0, 1.0f );
            }
        }

        /**
         * Marks the slot stopped first; a second stop then sees -1, computes -2 and does nothing,
         * as does a never-used slot holding 0.
         */
        private void stop( int slot ) {

            int soundIndex = keys[slot] - 1;
            keys[slot] = -1;

            if ( soundIndex > -1 ) {

                TextView view = soundViews[soundIndex];
                // Restores the cell's look from the current Harmony, since the selection may have
                // changed while the note was held.
                if ( harmony.getOne( richter.getOne( view ).semitones ) ) {

                    makeStyleChosen( view );
                } else {

                    makeStyleStandard( view );
                }

                // The fade runs on the pool, so the UI thread is not blocked for its roughly 348
                // ms.
                eService.execute( new Stopper( streamIDs[ slot ] ) );
            }
        }

        private class Stopper implements Runnable {
            private int streamID;

            Stopper( int streamID ) {

                this.streamID = streamID;
            }

            @Override
            public void run() {

                // 29 steps from 29/30 down to 1/30, 12 ms apart, about 348 ms in all, before the
                // stream is stopped.
                for ( int i = 29; i > 0; i-- ) {

                    sPool.setVolume( streamID, i/30f, i/30f );
                    sleep( Thread.currentThread(), 12 );
                }
                sPool.stop( streamID );
            }
        }
    }

    /**
     * sleep is static, so this always sleeps the calling thread; an interrupt is logged and kept
     * on the thread, so the caller's next plain sleep ends it.
     */
    private static void sleep( Thread thread, long millis ) {

        try {
            thread.sleep( millis );
        } catch ( InterruptedException e ) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
