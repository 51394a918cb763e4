package com.dalnetia.vtex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its Android host: starts the stand-in server, creates the
 * application, launches the launcher activity with the launcher intent, lets the first screen load,
 * prints its title and texts, and writes a screenshot to target/start-screen.png.
 * Run with {@code mvn test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        AppTestCase.useAndroidPlatform();
        Activity activity = AppTestCase.launch().get();
        Intent next = null;
        for (int i = 0; i < 300 && next == null && !activity.isFinishing(); i++) {
            AppTestCase.idle(100);
            next = shadowOf(activity).getNextStartedActivity();
        }
        if (next == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        if (next != null) {
            activity = Robolectric.buildActivity(Main.class, next).setup().get();
        }
        AppTestCase.idle(5000);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        for (String text : AppTestCase.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
