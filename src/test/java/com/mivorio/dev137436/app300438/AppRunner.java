package com.mivorio.dev137436.app300438;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import station.StationServer;

/**
 * Joins the app's parts under Robolectric the way the system does on a device: the screens'
 * bindService reaches one real AudioService, the intents they start reach that service's
 * onStartCommand or run in the IntentService they name (the playlist managers), and the player
 * plays any data source. Shared by the screen tests and StartApp.
 */
final class AppRunner {
    static final int STATION_PORT = 8765;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audioController;
    final AudioService audio;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private int startId;

    AppRunner() {
        // Every data source is a ten-minute track, ready at once. A file descriptor (an asset's) is
        // known by its offset, so that a test can give tags to an asset before the app opens it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(AudioService.ACTION_START)));
    }

    /**
     * The stations' stand-in on the port the screens' arrays name. Another build on this machine
     * may hold the port for a while: it is tried again for up to two minutes.
     */
    static StationServer startStation(int port) throws IOException, InterruptedException {
        for (long end = System.currentTimeMillis() + 120_000; ; Thread.sleep(500)) {
            try {
                return new StationServer(port, "Song, with a comma").start();
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end)
                    throw busy;
            }
        }
    }

    /** Starts the activity as the system does for the intent, and lets the app run. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        run();
        return controller.get();
    }

    /** Starts the activity that the intent names. */
    Activity open(Intent intent) {
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(intent.getComponent().getClassName() + " is listed but not in the build", e);
        }
    }

    /** Opens the app as the launcher does: the activity of its launch intent (the home screen). */
    Activity openHome() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Taps the home screen's entry of the screen (its class name, or that name without the package)
     * and opens the screen it starts.
     */
    Activity openFromHome(Activity home, String screen) {
        String[] classes = app.getResources().getStringArray(R.array.radio_screen_classes);
        int position = -1;
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(screen) || classes[i].endsWith("." + screen))
                position = i;
        }
        if (position == -1)
            throw new IllegalArgumentException("The home screen has no entry " + screen);
        shadowOf((ListView) home.findViewById(R.id.screen_list)).performItemClick(position);
        return openStarted(home);
    }

    /** Opens the activity that the given one started last. */
    Activity openStarted(Activity from) {
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** The controller of an activity opened here, to take it through its lifecycle. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> controllerOf(T activity) {
        for (ActivityController<? extends Activity> controller : opened) {
            if (controller.get() == activity)
                return (ActivityController<T>) controller;
        }
        throw new IllegalArgumentException(activity + " was not opened here");
    }

    /** Recreates the activity from its saved state, as a turn of the screen does, and lets the app run. */
    <T extends Activity> T recreate(T activity) {
        T again = controllerOf(activity).recreate().get();
        run();
        return again;
    }

    /** Leaves the activity as the system does when the user leaves it. */
    void close(Activity activity) {
        for (ActivityController<? extends Activity> controller : opened) {
            if (controller.get() == activity)
                controller.pause().stop().destroy();
        }
        opened.removeIf(controller -> controller.get() == activity);
        run();
    }

    /** Closes what is still open, and the audio service. */
    void finish() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(opened))
            close(controller.get());
        audioController.destroy();
    }

    /**
     * Delivers the services started so far and runs what the main looper has due, until nothing
     * is left.
     */
    void run() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                deliver(intent);
        } while (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null);
    }

    /** Lets the app's clock go on by the given time, running what falls due. */
    void runFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        run();
    }

    /** Runs the app until the condition holds, while background threads (AsyncTasks) work. */
    void runUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("The app did not get there in 15 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null)
            return;
        if (component.getClassName().equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, ++startId);
            return;
        }
        try {
            Class<?> type = Class.forName(component.getClassName());
            if (IntentService.class.isAssignableFrom(type))
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
