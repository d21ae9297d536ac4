package com.mivorio.dev137436.app300438;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import station.StationServer;

/**
 * Starts the app under Robolectric the way a user opens it, with the stations' stand-in server
 * started first: launches the launcher activity (the home screen), prints what it shows and writes
 * target/screens/home.png. With -Dscreen=NAME (e.g. Radio41781) it then taps that entry on the home
 * screen and shows the screen it opens the same way, in target/screens/NAME.png. Bound services
 * are created for real (robolectric.bindRealServices); started IntentServices (the playlist
 * managers) are run as they are started. Not a test: surefire runs it only when named, as in
 * mvn -q -B test -Dtest=StartApp -Dscreen=Radio41781 -Dsurefire.failIfNoSpecifiedTests=false
 * The server listens on port 8765 (or -Dstation.port=N).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        StationServer server = new StationServer(Integer.getInteger("station.port", 8765), "Song, with a comma").start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            Activity home = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            show(home, "home");

            String screen = System.getProperty("screen", "");
            if (screen.length() > 0) {
                String[] classes = app.getResources().getStringArray(R.array.radio_screen_classes);
                int position = -1;
                for (int i = 0; i < classes.length; i++) {
                    if (classes[i].equals(screen) || classes[i].endsWith("." + screen))
                        position = i;
                }
                if (position == -1)
                    throw new IllegalArgumentException("The home screen has no entry " + screen);
                shadowOf((ListView) home.findViewById(R.id.screen_list)).performItemClick(position);
                show(open(shadowOf(home).getNextStartedActivity()), screen);
            }
        } finally {
            server.stop();
        }
    }

    private static Activity open(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(name + " is listed but not in the build", e);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Lets the app run for a few seconds of its own time: the main looper, the IntentServices it
     * starts, and the work of its background threads.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                runIfIntentService(started);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void runIfIntentService(Intent intent) throws Exception {
        if (intent.getComponent() == null)
            return;
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type))
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + " ==");
        System.out.println("title: " + activity.getTitle());
        System.out.println("shows:");
        View decor = activity.getWindow().getDecorView();
        printShown(decor);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }

    private static void printShown(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0)
                System.out.println("  " + text);
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printShown(group.getChildAt(i));
        }
    }
}
