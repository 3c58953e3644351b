package ua.priverio.incubator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs MainActivity with the incubator stand-in on its audio line. */
public abstract class AppOnTheLine {
    IncubatorStandIn incubator;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startTheApp() throws Exception {
        // The permission is granted before setup so onCreate starts recording straight away
        // instead of asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        incubator = IncubatorStandIn.connect();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closeTheApp() {
        // Destroying the activity runs onDestroy, which stops the audio-in thread and releases the
        // track.
        controller.pause().stop().destroy();
    }

    /** Plays a frame and lets the app handle it. */
    void show(byte[] frame) throws InterruptedException {
        incubator.play(frame);
        incubator.awaitPlayed();
        // Runs the onStatus and onBytes tasks that the decoder callbacks posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
