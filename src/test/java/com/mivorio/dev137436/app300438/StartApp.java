package com.mivorio.dev137436.app300438;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import station.StationServer;

/**
 * Starts the app under Robolectric the way a user opens it, with the stations' stand-in server
 * started first on port 8765 (where the screens' track arrays point): launches the launcher
 * activity (the home screen), prints what it shows and writes target/screens/home.png. With
 * -Dscreen=NAME (e.g. Radio41781) it then taps that entry on the home screen and shows the screen
 * it opens the same way, in target/screens/NAME.png. The app's services are joined as on a device
 * (AppRunner). Not a test: surefire runs it only when named, as in
 * mvn -q -B test -Dtest=StartApp -Dscreen=Radio41781 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        StationServer server = AppRunner.startStation(AppRunner.STATION_PORT);
        AppRunner app = new AppRunner();
        try {
            Context context = app.app;
            Activity home = app.open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
            show(home, "home");

            String screen = System.getProperty("screen", "");
            if (screen.length() > 0) {
                String[] classes = context.getResources().getStringArray(R.array.radio_screen_classes);
                int position = -1;
                for (int i = 0; i < classes.length; i++) {
                    if (classes[i].equals(screen) || classes[i].endsWith("." + screen))
                        position = i;
                }
                if (position == -1)
                    throw new IllegalArgumentException("The home screen has no entry " + screen);
                shadowOf((ListView) home.findViewById(R.id.screen_list)).performItemClick(position);
                show(app.openStarted(home), screen);
            }
        } finally {
            app.finish();
            server.stop();
        }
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
