/*
 * Runs the app headless to show its look: sends each letter of the keys system property as a D-pad
 * key, lets the looper settle after each, then renders the whole window into a PNG. Native
 * graphics mode gives the bitmap real drawing.
 */
package com.google.android.checkers;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app in Robolectric, its host here: sends the D-pad keys of -Dkeys (u d l r c)
 * and draws the window into target/checkers.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

  // Runs the app with the keys given and draws its window.
  @Test
  public void play() throws Exception {
    final Checkers activity = Robolectric.buildActivity(Checkers.class).setup().get();
    // With no keys property, the window is drawn just as it starts.
    for (final char KEY : System.getProperty("keys", "").toCharArray()) {
      // The key codes of up, down, left, right and centre follow each other.
      final int code = KeyEvent.KEYCODE_DPAD_UP + "udlrc".indexOf(KEY);
      activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
      // A minute of looper time lets the computer reply and the slide end before the next key.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }
    final View root = activity.getWindow().getDecorView();
    final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
        Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The target directory must already exist; try-with-resources closes the stream.
    try (FileOutputStream out = new FileOutputStream("target/checkers.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
