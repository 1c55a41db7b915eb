/*
 * Renders one share screen under Robolectric with native graphics, so a person can look at the
 * result without a device. The screen's simple class name and the JSON path come from system
 * properties, defaulting to ShareActivity and examples/share.json. The JSON is parsed into a
 * ShareInfo before the Activity is built. After setup, the decor view is drawn again and again
 * while the main looper's clock is advanced, so images that load later and fade in are settled in
 * the last frame.
 */
package com.melsavex.android.buyer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melsavex.android.buyer.ui.model.ShareInfo;
import com.melsavex.android.buyer.utils.JsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Starts one share screen as the app does, from an Intent whose "shareInfo" extra is read from a
 * JSON file, and writes a picture of it to target/SCREEN.png. The plain test run skips it:
 * mvn -B test -Dtest=Launch -Dscreen=MainShareActivity -DshareInfo=examples/share.json
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "ShareActivity");
        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("shareInfo", "examples/share.json"))),
                StandardCharsets.UTF_8);
        // Only classes in the ui package can be named; asSubclass throws ClassCastException when
        // the class is not an Activity, which stops the run before anything is drawn.
        Class<? extends Activity> type = Class.forName("com.melsavex.android.buyer.ui." + screen).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("shareInfo", JsonUtil.fromJson(json, ShareInfo.class));
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view after setup has laid it out; createBitmap throws on a zero
        // width or height.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Glide decodes on its own threads; its cross-fade starts at a draw and runs on the clock.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            // Each pass draws over the same bitmap, so the file holds only the last frame: about 1
            // s of real time (20 × 50 ms) and 8 s of looper time (20 × 400 ms).
            root.draw(new Canvas(picture));
        }
        // The target folder must already exist or FileOutputStream throws; for
        // -Dscreen=MainShareActivity the file is target/MainShareActivity.png.
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/" + screen + ".png");
    }
}
