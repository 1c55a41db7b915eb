/*
 * Holds the tests and helpers shared by both share screens. Each subclass names its Activity
 * through screen(), and JUnit runs every test here once for each subclass. Before each test, a
 * server on a port chosen by the system starts serving one fixed JPEG, and the screen is opened
 * with it; after each test, the server is stopped. Results are read the way a user would see them:
 * ticks from the centre pixel of the checkbox background, loaded images from the bitmap Glide
 * placed in the view, and shares from the Intents Robolectric records. Work on other threads is
 * awaited by sleeping briefly and pumping the main looper.
 */
package com.melsavex.android.buyer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.melsavex.android.buyer.R;
import com.melsavex.android.buyer.common.MyApplication;
import com.melsavex.android.buyer.ui.model.ShareInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What both share screens do alike, run once for each screen. A screen is opened as the app
 * opens it: an Intent with a ShareInfo holding one data-URI image and one http image, which a JDK
 * HttpServer on 127.0.0.1 serves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ShareScreenBase {
    /**
     * Share text put into the ShareInfo; the screens must show it, copy it to the clipboard and
     * send it as EXTRA_TEXT.
     */
    static final String TEXT = "夏季新款连衣裙，领券立减30元";
    /**
     * Colours of the embedded and served JPEGs. They differ by more than 12 in red, green and
     * blue, so near() can tell them apart even after JPEG loss.
     */
    static final int LOCAL_COLOR = 0xFF2196F3;
    static final int REMOTE_COLOR = 0xFF4CAF50;
    /**
     * Centre colour of a ticked checkbox background; an unticked background must differ from it by
     * more than 12 in some channel.
     */
    static final int TICKED_COLOR = 0xFFFF5722;
    /** Button, the app's package, what the intent targets, the toast when the app is missing. */
    static final String[][] BUTTONS = {
            {"shareWeixin", "com.tencent.mm", "com.tencent.mm/com.tencent.mm.ui.tools.ShareImgUI", "请先安装微信"},
            {"shareFriend", "com.tencent.mm", "com.tencent.mm/com.tencent.mm.ui.tools.ShareToTimeLineUI", "请先安装微信"},
            {"shareQQ", "com.tencent.mobileqq", "com.tencent.mobileqq/com.tencent.mobileqq.activity.JumpActivity", "请先安装QQ"},
            {"shareWeibo", "com.sina.weibo", "com.sina.weibo", "请先安装新浪微博"},
            {"shareZone", "com.qzone", "com.qzone", "请先安装QQ空间应用"},
    };

    /**
     * Started fresh for each test, so a test can stop it to make downloads fail.
     */
    HttpServer server;
    /**
     * Bytes the server returns; tests compare the cached download with these.
     */
    byte[] served;
    /**
     * Carries the port the system chose, so no fixed port is needed.
     */
    String url;
    Activity activity;
    /**
     * Kept so a test can drive the lifecycle, for example destroy the screen during a download;
     * open() replaces it together with activity.
     */
    ActivityController<? extends Activity> controller;

    /**
     * Each subclass returns the Activity under test; open() and the Intents here are built from
     * it.
     */
    abstract Class<? extends Activity> screen();

    @Before
    public void openScreen() throws Exception {
        // The server is set up before open() because the URL, including its port, goes into the
        // ShareInfo.
        served = jpeg(REMOTE_COLOR);
        // Port 0 lets the system pick a free port; a backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same 200 reply with a known length, so any URL on this server
        // downloads the same JPEG.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/goods.jpg";

        // One URL gives a two-item grid: the embedded image at position 0 and the URL at 1.
        activity = open(1);
    }

    /** Opens the screen from a ShareInfo with one data-URI image and the served image urls times. */
    Activity open(int urls) {
        ShareInfo info = new ShareInfo();
        info.share_content = TEXT;
        // The embedded image is a data URI holding a small JPEG; the screen saves it into the
        // cache folder when it opens.
        info.share_images.add("data:image/jpeg;base64," + Base64.encodeToString(jpeg(LOCAL_COLOR), Base64.DEFAULT));
        // nCopies repeats the same URL, so every URL item maps to one cache file; for example, 44
        // copies give 45 items.
        info.share_imageurls.addAll(Collections.nCopies(urls, url));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen()).putExtra("shareInfo", info);
        // setup() runs create, start, resume and visible, so layout and the first binding are done
        // when it returns.
        controller = Robolectric.buildActivity(screen(), intent).setup();
        return controller.get();
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void opensWithTextSavedImageAndUrlInGridFirstTicked() throws Exception {
        assertEquals(TEXT, ((EditText) activity.findViewById(R.id.etShareText)).getText().toString());
        // Opening the screen copies the share text to the clipboard.
        assertEquals(TEXT, clipboard().getText().toString());
        // Tests build paths as CACHE_PATH + name, which only works with the trailing separator.
        assertTrue(MyApplication.CACHE_PATH.endsWith(File.separator));
        File[] saved = new File(MyApplication.CACHE_PATH).listFiles();
        // Exactly one file exists: the saved embedded image. Opening caches nothing for the URL
        // item.
        assertEquals(1, saved.length);
        assertTrue(near(LOCAL_COLOR, centre(BitmapFactory.decodeFile(saved[0].getPath()))));

        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.grid);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(2, grid.getAdapter().getItemCount());
        // Both images load through Glide on other threads, so the test waits until each view shows
        // its colour.
        idleUntil(() -> near(LOCAL_COLOR, shown(image(0))) && near(REMOTE_COLOR, shown(image(1))));
        // The first item starts ticked, so the count begins at one.
        assertTrue(ticked(0));
        assertFalse(ticked(1));
        assertCount("已选1张");
    }

    @Test
    public void eachButtonSendsTheSelectedImageAndTextToItsApp() throws Exception {
        File saved = new File(MyApplication.CACHE_PATH).listFiles()[0];
        for (String[] button : BUTTONS) {
            // Installs add up across passes; this does no harm, because each button targets its
            // own package.
            install(button[1]);
            click(button[0]);
            // getNextStartedActivity removes the Intent it returns, so each pass sees only its own
            // share.
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(button[2], target(sent));
            assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
            assertEquals("image/*", sent.getType());
            assertEquals(TEXT, sent.getStringExtra(Intent.EXTRA_TEXT));
            // Only the ticked saved image is sent, as a file URI; the unticked URL is left out.
            assertEquals(Collections.singletonList(Uri.fromFile(saved)), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void aFailedDownloadSharesNothingAndSaysSo() throws Exception {
        // Stopping the server before the click makes the download of the ticked URL fail.
        server.stop(0);
        checkbox(1).performClick();
        install("com.tencent.mm");
        click("shareWeixin");
        // Waits for the progress dialog to close, which must happen on failure too.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("图片下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavingWhileDownloadingSharesNothingLater() throws Exception {
        checkbox(1).performClick();
        install("com.tencent.mm");
        click("shareWeixin");
        // Destroys the screen while the download is still running.
        controller.pause().stop().destroy();
        // About 0.5 s of real time (25 × 20 ms) for the download thread to finish, pumping the
        // looper each time so anything it posts gets run.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // No dialog may be left showing, and no share may start after the screen is gone.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scrollingKeepsEveryTickAsTheUserLeftIt() {
        // 44 URLs plus the embedded image make 45 items, or 15 rows in 3 columns, so scrolling
        // recycles holders.
        activity = open(44);
        // Unticking 0 and then ticking 1 leaves only 1 ticked on either screen.
        checkbox(0).performClick();
        checkbox(1).performClick();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.grid);
        for (int step = 0; step < 30; step++) {
            // Fifteen steps of 150 px down, then fifteen back up, ending at the top.
            grid.scrollBy(0, step < 15 ? 150 : -150);
            ShadowLooper.idleMainLooper();
            for (int position = 0; position < 45; position++) {
                // Positions that are not bound have no holder and are skipped.
                if (holder(position) != null) {
                    // Position 1 must read as ticked and every other bound item as unticked, so a
                    // reused view must not carry a tick to a new position.
                    assertEquals("position " + position, position == 1, ticked(position));
                }
            }
        }
        assertCount("已选1张");
    }

    @Test
    public void eachButtonToastsWhenItsAppIsMissing() {
        // No package is installed, so every button must refuse with its own toast.
        for (String[] button : BUTTONS) {
            click(button[0]);
            assertEquals(button[3], ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void copyDialogCopiesTextAndOpensWeChatOnlyWhenInstalled() {
        // Cleared first, so the copy checked below comes from the dialog and not from opening the
        // screen.
        clipboard().setText("");
        activity.findViewById(R.id.tvShare).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(TEXT, ((TextView) dialog.findViewById(R.id.tvShareContent)).getText().toString());
        assertEquals(TEXT, clipboard().getText().toString());

        // Without the package installed, confirm only shows a toast.
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        install("com.tencent.mm");
        dialog.findViewById(R.id.confirm).performClick();
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        // Once the package is installed, confirm starts that app's launcher Activity.
        assertEquals("com.tencent.mm/com.tencent.mm.ui.LauncherUI", target(launcher));
        assertEquals(Intent.ACTION_MAIN, launcher.getAction());
        assertTrue(launcher.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void backClosesTheScreen() {
        activity.findViewById(R.id.ivBack).performClick();
        // isFinishing turns true as soon as finish() is called, before onDestroy.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingAnImageShowsItInShowImageActivity() throws Exception {
        // Tapping the URL item opens the viewer with that item's URL and position.
        image(1).performClick();
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(1, show.getIntExtra("position", -1));
        assertEquals(url, show.getStringExtra("imgUrl"));

        // Robolectric only records started Intents, so the viewer is built here from the recorded
        // one.
        Activity shower = Robolectric.buildActivity(ShowImageActivity.class, show).setup().get();
        idleUntil(() -> near(REMOTE_COLOR, shown((ImageView) shower.findViewById(R.id.image))));
    }

    void click(String button) {
        // Looks up the view id by its resource name, so BUTTONS can list buttons as strings;
        // getIdentifier gives 0 for an unknown name.
        activity.findViewById(activity.getResources().getIdentifier(button, "id", activity.getPackageName())).performClick();
    }

    ImageView image(int position) {
        return (ImageView) holder(position).itemView.findViewById(R.id.image);
    }

    ImageView checkbox(int position) {
        return (ImageView) holder(position).itemView.findViewById(R.id.checkbox);
    }

    /**
     * Returns null for positions scrolled away or not yet laid out; image(), checkbox() and
     * ticked() then throw NullPointerException, so callers ask only about visible items.
     */
    RecyclerView.ViewHolder holder(int position) {
        return ((RecyclerView) activity.findViewById(R.id.grid)).findViewHolderForAdapterPosition(position);
    }

    boolean ticked(int position) {
        Drawable background = checkbox(position).getBackground();
        // The cast expects a BitmapDrawable background; any other kind throws ClassCastException.
        return near(TICKED_COLOR, centre(((BitmapDrawable) background).getBitmap()));
    }

    void assertCount(String expected) {
        TextView count = (TextView) activity.findViewById(R.id.tvSelectCount);
        assertEquals(expected, count.getText().toString());
        // Looks for a span over index 2 to 3, the one digit after the two-character prefix; for
        // example, in the text for one selected image, it covers the "1".
        ForegroundColorSpan[] red = ((Spanned) count.getText()).getSpans(2, 3, ForegroundColorSpan.class);
        // 0xffff0000 is opaque red as an ARGB int.
        assertEquals(0xffff0000, red[0].getForegroundColor());
        assertEquals(2, ((Spanned) count.getText()).getSpanStart(red[0]));
        assertEquals(3, ((Spanned) count.getText()).getSpanEnd(red[0]));
    }

    ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    static String target(Intent intent) {
        // Explicit Intents give package/class; those aimed only at a package, as some BUTTONS rows
        // expect, give the bare package name.
        return intent.getComponent() != null ? intent.getComponent().flattenToString() : intent.getPackage();
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's package manager so the screens' installed-app
        // checks find it; each test starts with none installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper while downloads and Glide work on their own threads. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // Up to 200 tries, each 20 ms of real time that advances the looper clock by 400 ms: about
        // 4 s real and 80 s simulated at most.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        }
        // Checks once more, so a timeout fails here instead of passing silently.
        assertTrue(done.call());
    }

    /** The colour at the centre of the image that Glide put in the view, 0 while none. */
    static int shown(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable instanceof TransitionDrawable) {
            // Glide's cross-fade wraps the placeholder and the image in a TransitionDrawable;
            // layer 1 is the loaded image.
            drawable = ((TransitionDrawable) drawable).getDrawable(1).getCurrent();
        }
        // Anything else, such as the placeholder, counts as nothing loaded yet.
        return drawable instanceof GlideBitmapDrawable ? centre(((GlideBitmapDrawable) drawable).getBitmap()) : 0;
    }

    static int centre(Bitmap bitmap) {
        // Samples the middle pixel, for example (8, 8) on the 16 × 16 test JPEGs.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static boolean near(int expected, int actual) {
        // Compares all four bytes, alpha included; & 0xff removes the sign extension from >>. For
        // example, 0xFF2196F3 against 0xFF2299F0 has a largest gap of 3, so the two match.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) > 12) {
                return false;
            }
        }
        return true;
    }

    static byte[] jpeg(int color) {
        // A uniform 16 × 16 square, saved below as a quality-100 JPEG, both for the data URI and
        // for the server reply.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
