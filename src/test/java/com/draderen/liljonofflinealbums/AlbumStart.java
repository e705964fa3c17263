package com.draderen.liljonofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, run by the README's start command (not among the tests): opens the album screen that
 * -Dalbum names (Audio471013 by default) with the albums' host stand-in running, prints the
 * screen's title and rows and saves a picture of its window as target/ALBUM.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumStart {
    @Test
    public void start() throws Exception {
        Host.reset();
        String name = System.getProperty("album", "Audio471013");
        Activity screen = Host.launch(Class.forName(AlbumStart.class.getPackage().getName() + "." + name).asSubclass(Activity.class)).get();
        Host.until(() -> !Host.rows(screen).isEmpty());
        // Android measures a new window twice before its first layout; the second pass sees the
        // root's size, which caps the artwork.
        screen.findViewById(R.id.artwork).requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println(screen.getTitle());
        for (String row : Host.rows(screen))
            System.out.println("  " + row);
        View window = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: target/" + name + ".png");
    }
}
