/*
 * Runs the shared share-screen tests against MainShareActivity and adds what is different there.
 * Several images can be ticked at once, and the shareFriend button sends all ticked images
 * together. With nothing ticked, shareFriend refuses, but the other buttons fall back to sending
 * text alone. In the inherited fixture, position 0 is the saved embedded image, ticked on open,
 * and position 1 is the served URL.
 */
package com.melsavex.android.buyer.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.melsavex.android.buyer.common.MyApplication;
import com.melsavex.android.buyer.utils.MD5Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainShareActivityTest extends ShareScreenBase {

    @Override
    Class<? extends Activity> screen() {
        return MainShareActivity.class;
    }

    @Test
    public void ticksSeveralImagesAndCountsThem() {
        // Position 0 starts ticked, so ticking 1 adds to the selection instead of replacing it.
        checkbox(1).performClick();
        assertTrue(ticked(0));
        assertTrue(ticked(1));
        assertCount("已选2张");

        // Unticking 0 leaves 1 alone, and the count drops from 2 to 1.
        checkbox(0).performClick();
        assertFalse(ticked(0));
        assertTrue(ticked(1));
        assertCount("已选1张");
    }

    @Test
    public void sharesTheSavedAndTheDownloadedImageTogether() throws Exception {
        // After opening, the cache folder holds only the saved embedded image, so entry 0 is that
        // file.
        File saved = new File(MyApplication.CACHE_PATH).listFiles()[0];
        // A downloaded copy is named by the MD5 of its URL plus .jpg, so its path is known before
        // it exists.
        File cached = new File(MyApplication.CACHE_PATH + MD5Utils.compute(url) + ".jpg");
        List<Uri> both = Arrays.asList(Uri.fromFile(saved), Uri.fromFile(cached));
        checkbox(1).performClick();
        install("com.tencent.mm");
        click("shareFriend");
        // The download runs off the main thread; peek leaves the Intent in place, so
        // getNextStartedActivity below still finds it.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The cached bytes equal what the server sent, so the file is the download itself and not
        // a re-encoded image.
        assertArrayEquals(served, Files.readAllBytes(cached.toPath()));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm/com.tencent.mm.ui.tools.ShareToTimeLineUI", target(sent));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(TEXT, sent.getStringExtra(Intent.EXTRA_TEXT));
        // The streams follow grid order: the saved image first, then the downloaded one.
        assertEquals(both, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Now cached, so the next share goes out at once, without a download.
        click("shareFriend");
        // The first Intent was already taken off the queue above, so this reads the second share's
        // Intent.
        assertEquals(both, shadowOf(activity).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withNothingTickedMomentsToastsAndOthersSendTextOnly() {
        // Unticking the only ticked image leaves the selection empty.
        checkbox(0).performClick();
        assertCount("已选0张");
        install("com.tencent.mm");
        install("com.sina.weibo");
        // shareFriend needs at least one image, so it shows a toast and starts nothing.
        click("shareFriend");
        assertEquals("请先选中图片并保存到手机", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Other buttons still share: one ACTION_SEND with text/plain and no stream extra.
        click("shareWeibo");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sina.weibo", target(sent));
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(TEXT, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(sent.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void bitmapToBase64GivesAJpegOnBothScreensAndNullForNull() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(LOCAL_COLOR);
        // Each screen has its own static bitmapToBase64, and both must give the same kind of
        // result.
        for (String base64 : new String[]{ShareActivity.bitmapToBase64(bitmap), MainShareActivity.bitmapToBase64(bitmap)}) {
            byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the Base64 holds JPEG data.
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
            Bitmap back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(8, back.getWidth());
            // JPEG is lossy, so the colour is compared within near()'s tolerance rather than
            // exactly.
            assertTrue(near(LOCAL_COLOR, centre(back)));
        }
        assertNull(ShareActivity.bitmapToBase64(null));
        assertNull(MainShareActivity.bitmapToBase64(null));
    }
}
