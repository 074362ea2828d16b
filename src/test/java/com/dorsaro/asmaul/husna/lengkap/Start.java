/*
 * Launches the app as the launcher does and keeps the controller, so tests can later pause, stop
 * and destroy the activity. launch asks the package manager for the launch intent, loads the
 * activity class it names, runs it through setup to resumed, and then settles queued work. The
 * start test prints the screen's title, rows, current track and play button state to standard
 * output without asserting anything.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the app as the launcher does (the application, then the manifest's launcher activity
 * to resumed) and prints what the player screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class Start {

    /** The last launch, for taking the activity through the rest of its life. */
    static ActivityController<? extends Activity> launched;

    /** The launcher activity, resumed, with the app's services running behind it. */
    static Activity launch() throws Exception {
        // The launch intent comes from the manifest, so this follows whichever activity is marked
        // as launcher. A package without one gives null, and the next line throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup takes the activity through create, start, post-create, resume and visible in that
        // order.
        launched = Robolectric.buildActivity(launcher, launch).setup();
        // Lets work queued during setup run before the activity is handed back.
        Host.settle();
        return launched.get();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("Title:  " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Laid out at a phone size so the list has child rows to count.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is taken to be a TextView, and rows are numbered from 1 for reading.
            System.out.println("Row " + (i + 1) + ":  " + ((TextView) list.getChildAt(i)).getText());
        }
        System.out.println("Now playing:  " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        // A visible play button is reported as "play", otherwise as "pause".
        System.out.println("Button:  " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
    }
}
