package ua.priverio.incubator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here: MainActivity run under Robolectric, its host on this machine, with the
 * incubator stand-in on the audio line playing the flags frames given in hex (-Dframes=HEX,HEX;
 * one default frame when none is given). Once they show, it writes a screenshot of the screen to
 * target/screenshot.png and prints its path. Not a test: surefire's default includes leave it
 * out, and README's start command names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp extends AppOnTheLine {
    @Test
    public void start() throws Exception {
        for (String hex : System.getProperty("frames", "0100c40eb50ea60e3735014400").split(",")) {
            // Two hex digits make one byte, so the default gives a 13-byte frame; an odd last
            // digit is dropped and a non-hex digit throws.
            byte[] frame = new byte[hex.length() / 2];
            // The cast wraps values above 127, e.g. "c4" is 196 and becomes -60.
            for (int i = 0; i < frame.length; i++) frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            show(frame);
        }
        View root = activity.getWindow().getDecorView();
        // A decor view not yet laid out has zero size, and createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
