/*
 * Runs the shared share-screen tests against ShareActivity and adds its single-selection rules.
 * Ticking one image unticks any other, and ticking the same image again clears the selection, even
 * after scrolling has reused views. Sharing a ticked URL first downloads it into the cache while a
 * progress dialog shows, and only then sends the share.
 */
package com.melsavex.android.buyer.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.melsavex.android.buyer.R;

import com.melsavex.android.buyer.common.MyApplication;
import com.melsavex.android.buyer.utils.MD5Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareActivityTest extends ShareScreenBase {

    @Override
    Class<? extends Activity> screen() {
        return ShareActivity.class;
    }

    @Test
    public void tickingAnotherImageUnticksTheOldOne() {
        // Position 0 starts ticked, so ticking 1 moves the selection instead of adding to it.
        checkbox(1).performClick();
        assertFalse(ticked(0));
        assertTrue(ticked(1));
        assertCount("已选1张");

        // A second click on the same box clears it, leaving nothing selected.
        checkbox(1).performClick();
        assertFalse(ticked(1));
        assertCount("已选0张");
    }

    @Test
    public void tickingAfterScrollingUnticksTheOldImageNotAnother() {
        // Twelve URLs plus the embedded image make 13 items, or 5 rows in the 3-column grid.
        activity = open(12);
        checkbox(4).performClick();
        ((RecyclerView) activity.findViewById(R.id.grid)).scrollBy(0, 110);
        // The layout pass after scrolling rebinds holders; the old tick at 4 must be the one
        // cleared, not the tick on whatever item now uses its view.
        ShadowLooper.idleMainLooper();
        checkbox(7).performClick();
        assertFalse(ticked(4));
        assertTrue(ticked(7));
        assertCount("已选1张");
    }

    @Test
    public void sharingATickedUrlDownloadsItFirst() throws Exception {
        checkbox(1).performClick();
        install("com.tencent.mm");
        click("shareWeixin");
        // The progress dialog shows at once, before the download thread has finished.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The dialog is dismissed by the time the share Intent is started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        File cached = new File(MyApplication.CACHE_PATH + MD5Utils.compute(url) + ".jpg");
        assertArrayEquals(served, Files.readAllBytes(cached.toPath()));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm/com.tencent.mm.ui.tools.ShareImgUI", target(sent));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(TEXT, sent.getStringExtra(Intent.EXTRA_TEXT));
        // Only the ticked URL is sent, because clicking 1 unticked the saved image at 0.
        assertEquals(Collections.singletonList(Uri.fromFile(cached)), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
