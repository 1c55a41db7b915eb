/*
 * Lets the user pick goods images from a three-column grid and send them, with editable text, to
 * one of several social apps through share intents that are either bound to a package or aimed at
 * an explicit activity. initData builds goodsList from the ShareInfo extra. Inline base64 images
 * are decoded and written to the cache folder as local paths, and then the remote URLs are
 * appended. The adapter reports the selection through selectImageList. Each share button collects
 * the selected remote URLs that have no cache file yet, downloads them with MyAsyncTask, and calls
 * the share method chosen by shareType only after the last task finishes. A remote image is found
 * again by the name CACHE_PATH plus the MD5 of its URL plus ".jpg", which the download, the
 * missing-file check and the URI builder must all agree on.
 */
package com.melsavex.android.buyer.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavex.android.buyer.R;
import com.melsavex.android.buyer.common.MyApplication;
import com.melsavex.android.buyer.ui.adapter.GoodsGridRecyclerAdapter;
import com.melsavex.android.buyer.ui.model.ShareInfo;
import com.melsavex.android.buyer.utils.FileUtils;
import com.melsavex.android.buyer.utils.MD5Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements SelectImageListener so the adapter can hand over its selection map after a change;
 * until the first callback selectMap is null, and the share methods see no selection.
 */
public class MainShareActivity extends AppCompatActivity implements GoodsGridRecyclerAdapter.SelectImageListener {
    private RecyclerView grid;
    private GoodsGridRecyclerAdapter adapter;
    private TextView tvSelectCount;
    private EditText etShareText;
    private LinearLayout shareFriend;
    private LinearLayout shareQQ;
    private LinearLayout shareWeibo;
    private LinearLayout shareWeixin;
    private LinearLayout shareZone;

    private TextView tvShare;
    /**
     * Every grid entry in adapter order: decoded local file paths first, then remote URLs
     * unchanged; selection keys are indexes into this list.
     */
    private List<String> goodsList = new ArrayList<>();
    /**
     * Only its keys and its size are read here, the keys as positions into goodsList.
     */
    Map<Integer, Boolean> selectMap;
    /**
     * Created by a share click that has downloads to wait for, replacing any earlier reference;
     * dismissed by the last finishing task or in onDestroy.
     */
    ProgressDialog progressDialog;
    /**
     * Picks the share run after downloads finish: 1 shareWeixinFriend (shareWeixin button), 2
     * shareWeixin (shareFriend button), 3 shareQQ, 4 shareWeibo, 5 shareZone; 0 until a button is
     * clicked.
     */
    private int shareType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // The back arrow just finishes the activity; any running downloads are cancelled in
        // onDestroy.
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The five share buttons follow one pattern: check that the target package is installed,
        // record shareType, then either start one download per missing remote image or share at
        // once.
        shareZone = (LinearLayout) findViewById(R.id.shareZone);
        shareZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean has = isAvilible(MainShareActivity.this, "com.qzone");
                if (has) {
                    shareType = 5;
                    ArrayList<String> downloadImgs = getDownloadFromSelectedMap();
                    if (downloadImgs.size() > 0) {
                        progressDialog = ProgressDialog.show(MainShareActivity.this, "提示", "请稍后...");
                        for (int i = 0; i < downloadImgs.size(); i++) {
                            // Tasks are started with execute, so on the default AsyncTask executor
                            // they run one after another; the share itself waits for onPostExecute
                            // of the last one.
                            new MyAsyncTask().execute(downloadImgs.get(i));
                        }
                    } else {

                        // No selected remote image is missing from the cache, so local files and
                        // cached downloads can be shared straight away.
                        shareZone();
                    }
                } else {
                    Toast.makeText(MainShareActivity.this, "请先安装QQ空间应用", Toast.LENGTH_SHORT).show();
                }
            }
        });

        shareFriend = (LinearLayout) findViewById(R.id.shareFriend);
        shareFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button sets type 2, which leads to shareWeixin and the ShareToTimeLineUI
                // target.
                boolean hasWeiixin = isAvilible(MainShareActivity.this, "com.tencent.mm");
                if (hasWeiixin) {
                    shareType = 2;
                    ArrayList<String> downloadImgs = getDownloadFromSelectedMap();
                    if (downloadImgs.size() > 0) {
                        progressDialog = ProgressDialog.show(MainShareActivity.this, "提示", "请稍后...");
                        for (int i = 0; i < downloadImgs.size(); i++) {
                            new MyAsyncTask().execute(downloadImgs.get(i));

                        }
                    } else {
                        // shareWeixin needs at least one selected image and otherwise only shows a
                        // toast.
                        shareWeixin();
                    }

                } else {
                    Toast.makeText(MainShareActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
                }
            }
        });

        shareQQ = (LinearLayout) findViewById(R.id.shareQQ);
        shareQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean has = isAvilible(MainShareActivity.this, "com.tencent.mobileqq");
                if (has) {
                    shareType = 3;
                    ArrayList<String> downloadImgs = getDownloadFromSelectedMap();
                    if (downloadImgs.size() > 0) {
                        progressDialog = ProgressDialog.show(MainShareActivity.this, "提示", "请稍后...");
                        for (int i = 0; i < downloadImgs.size(); i++) {
                            new MyAsyncTask().execute(downloadImgs.get(i));

                        }
                    } else {
                        shareQQ();
                    }


                } else {
                    Toast.makeText(MainShareActivity.this, "请先安装QQ", Toast.LENGTH_SHORT).show();
                }
            }
        });

        shareWeibo = (LinearLayout) findViewById(R.id.shareWeibo);
        shareWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each install check looks for the same package that the matching share method
                // sends to.
                boolean has = isAvilible(MainShareActivity.this, "com.sina.weibo");
                if (has) {
                    shareType = 4;
                    ArrayList<String> downloadImgs = getDownloadFromSelectedMap();
                    if (downloadImgs.size() > 0) {
                        progressDialog = ProgressDialog.show(MainShareActivity.this, "提示", "请稍后...");
                        for (int i = 0; i < downloadImgs.size(); i++) {
                            new MyAsyncTask().execute(downloadImgs.get(i));

                        }
                    } else {
                        shareWeibo();
                    }

                } else {
                    Toast.makeText(MainShareActivity.this, "请先安装新浪微博", Toast.LENGTH_SHORT).show();
                }
            }
        });

        shareWeixin = (LinearLayout) findViewById(R.id.shareWeixin);
        shareWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasWeiixin = isAvilible(MainShareActivity.this, "com.tencent.mm");
                if (hasWeiixin) {
                    // This button sets type 1, which leads to shareWeixinFriend and the ShareImgUI
                    // target.
                    shareType = 1;
                    ArrayList<String> downloadImgs = getDownloadFromSelectedMap();
                    if (downloadImgs.size() > 0) {
                        progressDialog = ProgressDialog.show(MainShareActivity.this, "提示", "请稍后...");
                        for (int i = 0; i < downloadImgs.size(); i++) {
                            new MyAsyncTask().execute(downloadImgs.get(i));

                        }
                    } else {
                        shareWeixinFriend();
                    }

                } else {
                    Toast.makeText(MainShareActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
                }
            }
        });


        etShareText = (EditText) findViewById(R.id.etShareText);
        tvSelectCount = (TextView) findViewById(R.id.tvSelectCount);
        tvShare = (TextView) findViewById(R.id.tvShare);
        // Opens a dialog that shows the share text and copies it to the clipboard; its confirm
        // button opens WeChat's launcher screen so the user can paste the text there.
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout layout = (LinearLayout) LayoutInflater.from(MainShareActivity.this).inflate(R.layout.dialog, null);
                Dialog dialog = new AlertDialog.Builder(MainShareActivity.this).create();
                // The window is sized and given the custom layout after show; setting the window's
                // content view replaces the AlertDialog's default content with the inflated dialog
                // layout.
                dialog.show();
                Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                dialog.getWindow().setContentView(layout);
                TextView tvShareContent = (TextView) layout.findViewById(R.id.tvShareContent);
                // shareInfo is set in initData; when it is null the dialog still opens, with empty
                // text, and the clipboard is left as it was.
                if (shareInfo != null) {
                    tvShareContent.setText(shareInfo.share_content);
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(shareInfo.share_content);
                }
                TextView confirm = (TextView) layout.findViewById(R.id.confirm);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean hasWeiixin = isAvilible(MainShareActivity.this, "com.tencent.mm");
                        if (hasWeiixin) {
                            Intent intent = new Intent();
                            // An explicit component with MAIN, LAUNCHER and NEW_TASK opens
                            // WeChat's main screen as a launcher tap would; no text is passed, so
                            // the user pastes it from the clipboard.
                            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setComponent(cmp);
                            startActivity(intent);
                        } else {
                            Toast.makeText(MainShareActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        });

        grid = (RecyclerView) findViewById(R.id.grid);
        // Three images per row; initData runs last because it uses grid and etShareText, which are
        // found above.
        GridLayoutManager gridManager = new GridLayoutManager(this, 3);
        grid.setLayoutManager(gridManager);
        initData();
    }

    /**
     * Read from the "shareInfo" extra in initData and read again when the tvShare dialog opens.
     */
    ShareInfo shareInfo;

    /**
     * Builds goodsList with decoded inline images first, each as a cache-file path, followed by
     * the remote URLs; adapter positions and selection keys depend on this order. For example, two
     * inline images and three URLs give positions 0 to 1 local and 2 to 4 remote. It also fills
     * the text box and the clipboard with the share content.
     */
    private void initData() {
        Intent it = getIntent();
        if (it != null) {
            shareInfo = (ShareInfo) it.getSerializableExtra("shareInfo");
            for (int i = 0; i < shareInfo.share_images.size(); i++) {
                // Each inline image is written to a file now, so the grid and the later share
                // intents can use a plain path.
                String imgPath = base64ToBitmap(shareInfo.share_images.get(i));
                goodsList.add(imgPath);
            }
            goodsList.addAll(shareInfo.share_imageurls);
            adapter = new GoodsGridRecyclerAdapter(this, goodsList);
            grid.setAdapter(adapter);
            // Selection changes from the adapter now arrive in selectImageList.
            adapter.setSelectImageListener(this);
            etShareText.setText(shareInfo.share_content);
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // 将文本内容放到系统剪贴板里。
            cm.setText(shareInfo.share_content);

        }
    }

    /**
     * Static, so one map is shared by all instances; in the code here it is only cleared, in
     * onDestroy.
     */
    public static Map<Integer, String> imageMap = new HashMap<Integer, String>();


    //判断是否安装了指定包名的应用
    public static boolean isAvilible(Context context, String packageName) {
        //获取packagemanager
        final PackageManager packageManager = context.getPackageManager();
        //获取所有已安装程序的包信息
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);

        // Scans the whole installed-package list with exact name comparison; a null list counts as
        // not installed.
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    //bitmap-base64
    public static String bitmapToBase64(Bitmap bitmap) {
        // Returns null for a null bitmap or when an IOException is caught; otherwise the JPEG
        // bytes at quality 100, encoded with Base64.DEFAULT, which breaks the output into lines.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                // Closing a ByteArrayOutputStream does not discard its buffer, so toByteArray
                // still returns the data; the finally block closes it once more.
                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    //base64--bitmap
    public String base64ToBitmap(String base64Data) {
        // Expects exactly 23 characters of header before the base64 payload, and input shorter
        // than that throws; the whole input, header included, is hashed for the file name.
        String base64Pic = base64Data.substring(23, base64Data.length());//去掉前23个字符的data头
        byte[] bytes = Base64.decode(base64Pic, Base64.DEFAULT);
        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The file name is the MD5 of the data, so each image keeps its own file.
        return saveBitmap(bm, MD5Utils.compute(base64Data) + ".jpg");
    }

    /**
     * Creates the cache folder and file if needed, writes the bitmap as PNG (PNG ignores the
     * quality value 90), and returns CACHE_PATH joined directly to the name. The returned path
     * matches the file written only when CACHE_PATH ends with a separator. Write errors are
     * printed, and the path is still returned.
     */
    public String saveBitmap(Bitmap bm, String fileName) {
        FileUtils.createFolder(MyApplication.CACHE_PATH);
        File f = new File(MyApplication.CACHE_PATH, fileName);
        // FileOutputStream would create the file anyway; an existing file is truncated and
        // overwritten.
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return MyApplication.CACHE_PATH + fileName;
    }


    /**
     * Returns file URIs for the selected images: local files first, then the cache file of each
     * remote URL. Within each group the order follows the adapter's TreeMap, ascending positions,
     * not the order of selection. Empty when nothing is selected.
     */
    private ArrayList<Uri> getImageUris() {
        ArrayList<Uri> imageUris = new ArrayList<>();
        ArrayList<String> nohttpUrls = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        if (selectMap != null && selectMap.size() > 0) {
            Set<Integer> ketSet = selectMap.keySet();
            Iterator<Integer> it = ketSet.iterator();
            while (it.hasNext()) {
                Integer key = it.next();
                String imgUrl = goodsList.get(key);
                // Any entry containing "http" anywhere is treated as remote and mapped to its
                // cache file; every other entry is used as a local path.
                if (imgUrl.indexOf("http") == -1) {
                    nohttpUrls.add(imgUrl);
                } else {
                    urls.add(imgUrl);
                }
            }
            for (int i = 0; i < nohttpUrls.size(); i++) {
                Uri uri = Uri.fromFile(new File(nohttpUrls.get(i)));
                imageUris.add(uri);
            }

            for (int j = 0; j < urls.size(); j++) {
                // Uses the same CACHE_PATH plus MD5 plus ".jpg" name that MyAsyncTask writes and
                // getDownloadFromSelectedMap checks.
                Uri uri = Uri.fromFile(new File(MyApplication.CACHE_PATH + MD5Utils.compute(urls.get(j)) + ".jpg"));
                imageUris.add(uri);
            }
        }
        return imageUris;
    }

    /**
     * Filled by getDownloadFromSelectedMap; its size is the number of finished tasks that
     * onPostExecute waits for before sharing.
     */
    ArrayList<String> needDownloadImg = new ArrayList<>();

    /**
     * Collects the selected remote URLs that have no cache file yet. Local paths and already
     * downloaded URLs are left out, so an empty result means the share can run at once. The
     * returned list is this field itself, not a copy.
     */
    private ArrayList<String> getDownloadFromSelectedMap() {
        // Resetting these here gives each share click a fresh download count.
        needDownloadImg.clear();
        downloadCount = 0;
        downloadFailed = false;
        if (selectMap != null && selectMap.size() > 0) {
            Set<Integer> ketSet = selectMap.keySet();
            Iterator<Integer> it = ketSet.iterator();
            while (it.hasNext()) {
                Integer key = it.next();
                String imgPath = goodsList.get(key);
                if (imgPath.indexOf("http") != -1) {
                    File f = new File(MyApplication.CACHE_PATH + MD5Utils.compute(imgPath) + ".jpg");
                    if (!f.exists()) {
                        needDownloadImg.add(imgPath);
                    }
                }
            }
        }
        return needDownloadImg;
    }

    /**
     * Incremented on the main thread in onPostExecute and compared with needDownloadImg's size.
     */
    int downloadCount = 0;//下载的数量
    /**
     * Set by any task that returns 0 and checked once all tasks have finished.
     */
    boolean downloadFailed = false;
    /**
     * Every task started here, kept so onDestroy can cancel them; entries are never removed.
     */
    ArrayList<MyAsyncTask> downloadTasks = new ArrayList<>();


    /**
     * With images it sends ACTION_SEND_MULTIPLE restricted to com.qzone, carrying the text as
     * EXTRA_TEXT and under "Kdescription" and also copying it to the clipboard; without images it
     * sends plain text with ACTION_SEND. If the package has no matching activity, startActivity
     * throws ActivityNotFoundException.
     */
    private void shareZone() {
        ArrayList<Uri> imageUris = getImageUris();
        Intent shareIntent = new Intent();
        shareIntent.setPackage("com.qzone");

        if (imageUris.size() > 0) {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");
            shareIntent.putExtra("Kdescription", etShareText.getText().toString());
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // 将文本内容放到系统剪贴板里。
            cm.setText(etShareText.getText().toString());
            startActivity(shareIntent);

        } else {
            shareIntent.setType("text/plain");
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            startActivity(shareIntent);
        }
    }


    /**
     * Builds the same intents as shareZone, bound to com.sina.weibo instead.
     */
    private void shareWeibo() {
        ArrayList<Uri> imageUris = getImageUris();
        Intent shareIntent = new Intent();
        shareIntent.setPackage("com.sina.weibo");
        if (imageUris.size() > 0) {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");
            shareIntent.putExtra("Kdescription", etShareText.getText().toString());
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // 将文本内容放到系统剪贴板里。
            cm.setText(etShareText.getText().toString());
            startActivity(shareIntent);

        } else {
            shareIntent.setType("text/plain");
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            startActivity(shareIntent);
        }
    }

    /**
     * Targets WeChat's ShareImgUI activity explicitly in both branches; the image branch adds the
     * URIs as EXTRA_STREAM, and the text branch sends only EXTRA_TEXT.
     */
    private void shareWeixinFriend() {
        ArrayList<Uri> imageUris = getImageUris();
        Intent shareIntent = new Intent();

        if (imageUris.size() > 0) {
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");
            shareIntent.putExtra("Kdescription", etShareText.getText().toString());
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // 将文本内容放到系统剪贴板里。
            cm.setText(etShareText.getText().toString());
            startActivity(shareIntent);

        } else {
            shareIntent.setType("text/plain");
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            startActivity(shareIntent);
        }
    }

    //微信朋友圈
    private void shareWeixin() {
        // At least one image is required: with none it shows a toast and returns before any intent
        // is built.
        ArrayList<Uri> imageUris = getImageUris();
        if (imageUris == null || imageUris.size() == 0) {
            Toast.makeText(this, "请先选中图片并保存到手机", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent shareIntent = new Intent();
        if (imageUris.size() > 0) {
            // The explicit ShareToTimeLineUI target receives all selected URIs in one
            // ACTION_SEND_MULTIPLE intent.
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");
            shareIntent.putExtra("Kdescription", etShareText.getText().toString());
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // 将文本内容放到系统剪贴板里。
            cm.setText(etShareText.getText().toString());
            startActivity(shareIntent);

        } else {
            shareIntent.setType("text/plain");
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            startActivity(shareIntent);
        }
    }

    /**
     * Sends to QQ's JumpActivity explicitly; the image branch carries URIs, text and the clipboard
     * copy as in the other methods, and the text branch sends plain text only.
     */
    private void shareQQ() {
        ArrayList<Uri> imageUris = getImageUris();
        Intent shareIntent = new Intent();
        if (imageUris.size() > 0) {
            ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // 将文本内容放到系统剪贴板里。
            cm.setText(etShareText.getText().toString());
            shareIntent.putExtra("Kdescription", etShareText.getText().toString());
            startActivity(shareIntent);
        } else {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            shareIntent.setComponent(comp);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            startActivity(shareIntent);

        }
    }

    /**
     * Called by the adapter with its current selection; the count text is rebuilt, and the red
     * span covers index 2, the first character after the two-character prefix. For 3 selected the
     * text is 已选3张 and the span colours the 3.
     */
    @Override
    public void selectImageList(Map<Integer, Boolean> selectMap, int position) {
        this.selectMap = selectMap;
        tvSelectCount.setText("已选" + selectMap.size() + "张");
        SpannableStringBuilder builder = new SpannableStringBuilder(tvSelectCount.getText().toString());

        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
        builder.setSpan(redSpan, 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvSelectCount.setText(builder);
    }

    /**
     * Downloads one URL into its cache file on a worker thread and returns 1 on success or 0 on
     * any failure. onPreExecute and onPostExecute run on the main thread, so the shared counters
     * and lists are touched only there.
     */
    class MyAsyncTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            // Registered before the background work starts, so onDestroy can cancel it.
            downloadTasks.add(this);
        }

        @Override
        protected Integer doInBackground(String... params) {
            InputStream inputStream = null;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                URL url = new URL(params[0]);
                URLConnection conn = url.openConnection();
                conn.connect();
                inputStream = conn.getInputStream();
                // getContentLength gives -1 when the server sends no length, which makes the
                // percentage negative. With a length, 512 of 2048 bytes gives 25.
                long file_length = conn.getContentLength();
                int len = 0;
                byte[] data = new byte[1024];
                int total_length = 0;
                while ((len = inputStream.read(data)) != -1) {
                    total_length += len;
                    int value = (int) ((total_length / (float) file_length) * 100);
                    publishProgress(value);//更新进度
                    outputStream.write(data, 0, len);
                }
                // The whole image is held in memory before the file is opened, so a failure while
                // reading leaves no cache file behind.
                byte[] result = outputStream.toByteArray();//转换成字节;
                // Must stay identical to the names built in getImageUris and
                // getDownloadFromSelectedMap. The cache folder is created only in saveBitmap, so
                // this write relies on that folder already existing.
                String saveImagePath = MyApplication.CACHE_PATH + MD5Utils.compute(params[0]) + ".jpg";
                //保存图片到缓存目录
                FileOutputStream fileOutputStream = new FileOutputStream(saveImagePath);
                try {
                    fileOutputStream.write(result);
                } finally {
                    fileOutputStream.close();
                }
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            } finally {
                // A return inside finally replaces the earlier result, so a failed close turns a
                // completed download into 0.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            }
        }

        /**
         * Published progress values are received here and not shown anywhere.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Integer value) {

            // Successes and failures are counted alike, so the completion check is still reached
            // when some downloads fail.
            downloadCount = downloadCount + 1;
            if (value == 0) {
                downloadFailed = true;
            }

            // The dialog is dismissed once, when the last task finishes, and the share starts
            // unless a download failed, which a toast tells instead.
            // progressDialog was shown by the click that started the downloads.
            if (downloadCount == needDownloadImg.size()) {
                progressDialog.dismiss();
                if (downloadFailed) {
                    Toast.makeText(MainShareActivity.this, "图片下载失败", Toast.LENGTH_SHORT).show();
                } else if (shareType == 1) {
                    shareWeixinFriend();
                } else if (shareType == 2) {
                    shareWeixin();
                } else if (shareType == 3) {
                    shareQQ();
                } else if (shareType == 4) {
                    shareWeibo();
                } else if (shareType == 5) {
                    shareZone();
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        // imageMap is static, so clearing it here empties it for every instance.
        imageMap.clear();
        // Downloads still running share nothing from a destroyed activity, and their dialog goes.
        for (MyAsyncTask task : downloadTasks) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no share starts
            // from a finished activity; passing true also interrupts the worker thread.
            task.cancel(true);
        }
        // Null when no download was ever started.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
