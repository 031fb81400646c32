package com.dorralor.keinradio;

import android.graphics.Bitmap;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the app against the station stand-in, doing only the host's part,
 * prints what the screen shows and saves it to target/kein-radio.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land")
public class KeinRadioExample {
    @Test public void listen() throws Exception {
        AndroidHost.startPlaybackService();
        MainActivity activity = MainActivityTest.open();
        PerformerStage stage = MainActivityTest.find(activity.getWindow().getDecorView(), PerformerStage.class, null);
        MainActivityTest.find(activity.getWindow().getDecorView(), android.widget.Button.class, "Play").performClick();
        AndroidHost.until(() -> MainActivityTest.draw(stage).highlighted, 30);
        System.out.println("Status row: " + MainActivityTest.statusRow(activity).getText());
        System.out.println("Stage:      " + stage.getContentDescription());
        System.out.println("Stage card: " + MainActivityTest.draw(stage).text);
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/kein-radio.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/kein-radio.png");
    }
}
