package com.mivorio.dev137436.app300438;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric the way a user opens it, with the stations' stand-in server
 * started first on port 8765 (where the screens' track arrays point): launches the launcher
 * activity (the home screen), prints what it shows and writes target/screens/home.png. With
 * -Dscreen=NAME (e.g. Radio41781) it then taps that entry on the home screen and shows the screen
 * it opens the same way, in target/screens/NAME.png. The app's services are joined as on a device
 * (AppRunner, started as for the screen tests by ScreenTestBase). Not a test: surefire runs it only when named, as in
 * mvn -q -B test -Dtest=StartApp -Dscreen=Radio41781 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends ScreenTestBase {

    public StartApp() {
        super(null, true);
    }

    @Test
    public void start() throws Exception {
        Activity home = r.openHome();
        show(home, "home");

        String screen = System.getProperty("screen", "");
        if (screen.length() > 0)
            show(r.openFromHome(home, screen), screen);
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
