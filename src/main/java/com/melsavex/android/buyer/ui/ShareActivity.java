/*
 * Lets the user select images from a grid and share them, with the text from an editable box, to
 * QQ Zone, WeChat chat or timeline, QQ or Weibo by sending an intent to that app's package or
 * activity. initData fills goodsList from the serialized ShareInfo: base64 images are decoded and
 * written to the cache folder as local paths, then remote URLs follow, and a list index serves
 * both as the grid position and as the key in selectMap. Each share button records shareType and
 * collects the selected remote images that are not yet cached. It then either shares at once or
 * starts one MyAsyncTask per missing file, and the last task to finish dispatches on shareType.
 * Cached copies of URLs are named by the MD5 of the URL, so getImageUris,
 * getDownloadFromSelectedMap and MyAsyncTask must all build the same path.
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
import com.melsavex.android.buyer.ui.adapter.GridRecyclerAdapter;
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
 * 分享
 */
public class ShareActivity extends AppCompatActivity implements GridRecyclerAdapter.SelectImageListener{
    private RecyclerView grid;
    private GridRecyclerAdapter adapter;
    /**
     * Holds local file paths first (decoded base64 images) and then remote URLs; an index here is
     * the grid position and the key used in selectMap.
     */
    private List<String> goodsList = new ArrayList<>();
    private TextView tvSelectCount;
    private TextView tvShare;
    private EditText etShareText;
    private LinearLayout shareZone;
    private LinearLayout shareFriend;
    private LinearLayout shareQQ;
    private LinearLayout shareWeibo;
    private LinearLayout shareWeixin;
    /**
     * Picks the share method that onPostExecute calls after downloads: 1 shareWeixinFriend, 2
     * shareWeixin, 3 shareQQ, 4 shareWeibo, 5 shareZone; it is 0 until a share button is tapped.
     */
    private int shareType = 0;
    GridLayoutManager gridManager;

    /**
     * Static, so it outlives any one instance of the activity; onDestroy empties it.
     */
    public static Map<Integer, String> imageMap = new HashMap<>();

    ShareInfo shareInfo;

    /**
     * The same list object that getDownloadFromSelectedMap returns; its size is the number of
     * finished tasks onPostExecute waits for before sharing.
     */
    ArrayList<String> needDownloadImg =  new ArrayList<>();
    int downloadCount = 0;
    boolean downloadFailed = false;
    /**
     * Each task adds itself in onPreExecute so that onDestroy can cancel it.
     */
    ArrayList<MyAsyncTask> downloadTasks = new ArrayList<>();
    /**
     * Shown by a share button when downloads are needed, and dismissed by the last onPostExecute
     * or by onDestroy.
     */
    ProgressDialog progressDialog;
    /**
     * Set from the adapter's selection callback; it is null until the first selection, and until
     * then getImageUris and getDownloadFromSelectedMap yield empty lists.
     */
    Map<Integer,Boolean> selectMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // All five share buttons follow the same steps with their own package and shareType: show
        // a toast if the app is not installed, otherwise reset the download state and either start
        // downloads or share right away.
        shareZone = (LinearLayout) findViewById(R.id.shareZone);
        shareZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean has = isAvilible(ShareActivity.this,"com.qzone");
                if (has){
                    shareType = 5;
                    ArrayList<String> downloadImgs = getDownloadFromSelectedMap();
                    if (downloadImgs.size() > 0) {
                        // The dialog reference is kept so the last finished download task can
                        // dismiss it before sharing.
                        progressDialog = ProgressDialog.show(ShareActivity.this, "提示", "请稍后...");
                        for (int i = 0; i < downloadImgs.size(); i++) {
                            // On the default AsyncTask executor these tasks run one after another;
                            // the share happens in onPostExecute once all of them have finished,
                            // not here.
                            new MyAsyncTask().execute(downloadImgs.get(i));
                        }
                    } else {
                        shareZone();
                    }
                }else{
                    Toast.makeText(ShareActivity.this,"请先安装QQ空间应用",Toast.LENGTH_SHORT).show();
                }
            }
        });
        shareFriend = (LinearLayout) findViewById(R.id.shareFriend);
        shareFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasWeiixin = isAvilible(ShareActivity.this,"com.tencent.mm");
                if (hasWeiixin){
                    // This button uses type 2, which both onPostExecute and the direct path below
                    // map to shareWeixin, the timeline share.
                    shareType = 2;
                    ArrayList<String> downloadImgs = getDownloadFromSelectedMap();
                    if (downloadImgs.size() > 0) {
                        progressDialog = ProgressDialog.show(ShareActivity.this, "提示", "请稍后...");
                        for (int i = 0; i < downloadImgs.size(); i++) {
                            new MyAsyncTask().execute(downloadImgs.get(i));
                        }
                    } else {
                        shareWeixin();
                    }
                }else{
                    Toast.makeText(ShareActivity.this,"请先安装微信",Toast.LENGTH_SHORT).show();
                }
            }
        });
        shareQQ = (LinearLayout) findViewById(R.id.shareQQ);
        shareQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean has = isAvilible(ShareActivity.this,"com.tencent.mobileqq");
                if (has){
                    shareType = 3;
                    ArrayList<String> downloadImgs = getDownloadFromSelectedMap();
                    if (downloadImgs.size() > 0) {
                        progressDialog = ProgressDialog.show(ShareActivity.this, "提示", "请稍后...");
                        for (int i = 0; i < downloadImgs.size(); i++) {
                            new MyAsyncTask().execute(downloadImgs.get(i));
                        }
                    } else {
                        shareQQ();
                    }
                }else{
                    Toast.makeText(ShareActivity.this,"请先安装QQ",Toast.LENGTH_SHORT).show();
                }
            }
        });
        shareWeibo = (LinearLayout) findViewById(R.id.shareWeibo);
        shareWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean has = isAvilible(ShareActivity.this,"com.sina.weibo");
                if (has){
                    shareType = 4;
                    ArrayList<String> downloadImgs = getDownloadFromSelectedMap();
                    if (downloadImgs.size() > 0) {
                        progressDialog = ProgressDialog.show(ShareActivity.this, "提示", "请稍后...");
                        for (int i = 0; i < downloadImgs.size(); i++) {
                            new MyAsyncTask().execute(downloadImgs.get(i));
                        }
                    } else {
                        shareWeibo();
                    }
                }else{
                    Toast.makeText(ShareActivity.this,"请先安装新浪微博",Toast.LENGTH_SHORT).show();
                }
            }
        });
        shareWeixin = (LinearLayout) findViewById(R.id.shareWeixin);
        shareWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasWeiixin = isAvilible(ShareActivity.this,"com.tencent.mm");
                if (hasWeiixin){
                    // Type 1 leads to shareWeixinFriend, the chat share, on both the download path
                    // and the direct path.
                    shareType = 1;
                    ArrayList<String> downloadImgs = getDownloadFromSelectedMap();
                    if (downloadImgs.size() > 0) {
                        progressDialog = ProgressDialog.show(ShareActivity.this, "提示", "请稍后...");
                        for (int i = 0; i < downloadImgs.size(); i++) {
                            new MyAsyncTask().execute(downloadImgs.get(i));
                        }
                    } else {
                        shareWeixinFriend();
                    }
                }else{
                    Toast.makeText(ShareActivity.this,"请先安装微信",Toast.LENGTH_SHORT).show();
                }
            }
        });
        etShareText = (EditText) findViewById(R.id.etShareText);
        tvSelectCount = (TextView) findViewById(R.id.tvSelectCount);
        tvShare = (TextView) findViewById(R.id.tvShare);
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a dialog with the share text and copies that text to the clipboard; its
                // confirm button only opens WeChat's launcher screen so the user can paste, and no
                // intent carries the text.
                LinearLayout layout = (LinearLayout) LayoutInflater.from(ShareActivity.this).inflate(R.layout.dialog, null);
                // 先得到构造器
                AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
                Dialog dialog = builder.create();
                dialog.show();
                Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                //set window padding
                window.getDecorView().setPadding(0, 0, 0, 0);
                //set window w=match_parent,h=wrap_content
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);

                // The content view is set after show(), so the AlertDialog's own content,
                // installed while it is shown, does not replace it; the views are then looked up
                // in the inflated layout.
                dialog.getWindow().setContentView(layout);
                TextView tvShareContent = (TextView)layout.findViewById(R.id.tvShareContent);
                // Without shareInfo the dialog keeps the layout's default text and the clipboard
                // is left unchanged.
                if(shareInfo != null) {
                    tvShareContent.setText(shareInfo.share_content);

                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(shareInfo.share_content);
                }

                TextView confirm = (TextView)layout.findViewById(R.id.confirm);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean hasWeiixin = isAvilible(ShareActivity.this,"com.tencent.mm");
                        if (hasWeiixin){
                            Intent intent = new Intent();
                            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            // NEW_TASK starts WeChat in its own task rather than on top of this
                            // activity's stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setComponent(cmp);
                            startActivity(intent);
                        }else{
                            Toast.makeText(ShareActivity.this,"请先安装微信",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        grid = (RecyclerView) findViewById(R.id.grid);
        //固定列数
        gridManager = new GridLayoutManager(this,3);
        grid.setLayoutManager(gridManager);

        // Runs after the grid has its layout manager, because initData attaches the adapter to it.
        initData();
    }

    private void initData(){
        // Reads the ShareInfo extra, turns each base64 image into a cache file path, appends the
        // URLs, binds the adapter, and puts the share text in the edit box and on the clipboard;
        // images are decoded and written on the main thread.
        Intent it = getIntent();
        if (it != null){
            shareInfo = (ShareInfo)it.getSerializableExtra("shareInfo");

            // Decoded images come first, so their positions are 0..n-1 and URLs start at n; for
            // example, 2 base64 images and 3 URLs give positions 0-1 local and 2-4 remote.
            for(int i = 0;i<shareInfo.share_images.size();i++){
                String imgPath = base64ToBitmap(shareInfo.share_images.get(i));
                goodsList.add(imgPath);
            }

            goodsList.addAll(shareInfo.share_imageurls);

            adapter = new GridRecyclerAdapter(this,goodsList);
            grid.setAdapter(adapter);
            // The activity is the listener, so selection changes arrive in selectImageList.
            adapter.setSelectImageListener(this);

            etShareText.setText(shareInfo.share_content);

            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(shareInfo.share_content);
        }
    }
    /**
     * 检查当前手机是否安装了某个应用
     *
     * @param context     当前界面的实例
     * @param packageName 目标包名
     * @return true表示有所要找的应用，否则false
     */
    public static boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();//获取packagemanager
        // Flag 0 asks for package entries without extra details; the loop is a linear search by
        // exact package name and returns false for an empty or null list.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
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

    /**
     * Encodes a bitmap as JPEG at quality 100 and returns its Base64 text, including the line
     * breaks that Base64.DEFAULT inserts; it returns null for a null bitmap or on IOException, and
     * closing the ByteArrayOutputStream a second time in finally is allowed.
     */
    public static String bitmapToBase64(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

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

    /**
     * Turns a data URI string into a saved image file and returns that file's path.
     */
    public String base64ToBitmap(String base64Data) {
        // 跳过开头23个字符的 data URI 前缀
        String base64 = base64Data.substring(23, base64Data.length());
        // With a 123-character input, characters 23 to 122 (100 characters) are decoded; an input
        // shorter than 23 characters throws StringIndexOutOfBoundsException from substring.
        byte[] bytes = Base64.decode(base64,Base64.DEFAULT);
        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The file is named by the MD5 of the data, so two images never share a file, and the
        // returned path points into MyApplication.CACHE_PATH.
        return saveBitmap(bm, MD5Utils.compute(base64Data) + ".jpg");
    }

    /**
     * Writes the bitmap into the cache folder under fileName, overwriting any existing file, and
     * returns the cache path plus the name.
     */
    public String saveBitmap(Bitmap bm, String fileName) {
        //自定义文件存放路径
        FileUtils.createFolder(MyApplication.CACHE_PATH);
        File f = new File(MyApplication.CACHE_PATH, fileName);
        // FileOutputStream below also creates the file, so a failure here is only logged and the
        // write is still attempted.
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            // The data is PNG-encoded whatever the extension of the name; PNG is lossless, so the
            // quality value 90 has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Plain concatenation, built the same way as the cache paths in getImageUris and
        // MyAsyncTask, so the names match only while all three keep this form.
        return MyApplication.CACHE_PATH+fileName;
    }

    /**
     * 获取图片文件集合
     * @return
     */
    private ArrayList<Uri> getImageUris(){
        // Builds file Uris for the selected items: entries containing "http" anywhere are treated
        // as remote and mapped to their cached copy, and the rest are local paths used as they
        // are; local files come first, then cached remote ones, whatever the key order.
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        ArrayList<String> nohttpUrls = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();

        if (selectMap != null && selectMap.size() > 0){
            Set<Integer> ketSet = selectMap.keySet();
            Iterator<Integer> it = ketSet.iterator();
            while(it.hasNext()){
                Integer key = it.next();
                String imgUrl = goodsList.get(key);
                if (imgUrl.indexOf("http") == -1){
                    nohttpUrls.add(imgUrl);
                }else{
                    urls.add(imgUrl);
                }
            }

            for(int i=0;i<nohttpUrls.size();i++){
                Uri uri = Uri.fromFile(new File(nohttpUrls.get(i)));
                imageUris.add(uri);
            }
            for (int j=0;j<urls.size();j++){
                // A selected URL maps to CACHE_PATH + MD5(URL) + ".jpg", which is the file
                // MyAsyncTask writes; the Uri is built even if that file is absent.
                Uri uri = Uri.fromFile(new File(MyApplication.CACHE_PATH+ MD5Utils.compute(urls.get(j))+".jpg"));
                imageUris.add(uri);
            }
        }
        return imageUris;
    }

    /**
     * 获取需要下载的图片文件
     * @return
     */
    private ArrayList<String> getDownloadFromSelectedMap(){
        // needDownloadImg, downloadCount and downloadFailed are shared with
        // MyAsyncTask.onPostExecute, so they are reset here before any download task for this share
        // is started.
        needDownloadImg.clear();
        downloadCount = 0;
        downloadFailed = false;

        if (selectMap != null && selectMap.size() > 0){
            Set<Integer> ketSet = selectMap.keySet();
            Iterator<Integer> it = ketSet.iterator();
            while(it.hasNext()){
                Integer key = it.next();
                String imgPath = goodsList.get(key);

                // Only remote entries need downloading, and only when their cached copy does not
                // exist yet, so an earlier download of the same URL is reused.
                if (imgPath.indexOf("http") != -1){
                    File f = new File(MyApplication.CACHE_PATH + MD5Utils.compute(imgPath)+".jpg");
                    if (!f.exists()) {
                        needDownloadImg.add(imgPath);
                    }
                }
            }
        }
        // Returns the field itself, not a copy, so onPostExecute compares its count against
        // exactly this list.
        return needDownloadImg;
    }

    /**
     * QQ空间
     */
    private void shareZone(){
        // With images, sends ACTION_SEND_MULTIPLE to the QQ Zone package with file Uris, the
        // edited text as EXTRA_TEXT and as "Kdescription", and puts the text on the clipboard;
        // without images, it sends plain text only.
        ArrayList<Uri> imageUris = getImageUris();
        Intent shareIntent = new Intent();
        shareIntent.setPackage("com.qzone");

        if (imageUris.size() > 0){
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");
            shareIntent.putExtra("Kdescription",etShareText.getText().toString());

            // Copies the text so it can be pasted in the target app; the text-only branch does not
            // copy it.
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(etShareText.getText().toString());

            startActivity(shareIntent);
        }else{
            shareIntent.setType("text/plain");
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            startActivity(shareIntent);
        }
    }

    /**新浪微博
     */
    private void shareWeibo(){
        // Same steps as shareZone, aimed at the Weibo package.
        ArrayList<Uri> imageUris = getImageUris();
        Intent shareIntent = new Intent();
        shareIntent.setPackage("com.sina.weibo");

        if (imageUris.size() > 0){
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");
            shareIntent.putExtra("Kdescription",etShareText.getText().toString());

            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(etShareText.getText().toString());

            startActivity(shareIntent);
        }else{
            shareIntent.setType("text/plain");
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            startActivity(shareIntent);
        }
    }

    /**
     * 分享给微信好友
     */
    private void shareWeixinFriend(){
        // Targets WeChat's ShareImgUI activity directly by ComponentName in both branches, so no
        // chooser appears; with no images it sends a text/plain ACTION_SEND to that same activity.
        ArrayList<Uri> imageUris = getImageUris();
        Intent shareIntent = new Intent();

        if (imageUris.size() > 0){
            ComponentName comp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");
            shareIntent.putExtra("Kdescription",etShareText.getText().toString());

            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(etShareText.getText().toString());

            startActivity(shareIntent);
        }else{
            shareIntent.setType("text/plain");
            ComponentName comp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");

            shareIntent.setComponent(comp);

            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            startActivity(shareIntent);
        }
    }

    /**
     * 分享到朋友圈
     */
    private void shareWeixin(){
        // Unlike the other share methods, with no images this one shows a toast and sends nothing,
        // so the timeline share needs at least one selected image.
        ArrayList<Uri> imageUris = getImageUris();
        if (imageUris != null && imageUris.size() != 0){
            Intent shareIntent = new Intent();

            if (imageUris.size() > 0){
                ComponentName comp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");

                shareIntent.setComponent(comp);
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                shareIntent.setType("image/*");
                shareIntent.putExtra("Kdescription",etShareText.getText().toString());

                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(etShareText.getText().toString());

                startActivity(shareIntent);
            }else{
                shareIntent.setType("text/plain");

                ComponentName comp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");

                shareIntent.setComponent(comp);
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
                startActivity(shareIntent);
            }
        }else{
            Toast.makeText(this, "请先选中图片并保存到手机",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * QQ
     */
    private void shareQQ(){
        // Targets QQ's JumpActivity by ComponentName in both branches; images go as EXTRA_STREAM
        // file Uris with the text alongside.
        ArrayList<Uri> imageUris = getImageUris();
        Intent shareIntent = new Intent();

        if (imageUris.size() > 0){
            ComponentName comp = new ComponentName("com.tencent.mobileqq","com.tencent.mobileqq.activity.JumpActivity");
            shareIntent.setComponent(comp);
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            shareIntent.setType("image/*");

            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(etShareText.getText().toString());

            shareIntent.putExtra("Kdescription",etShareText.getText().toString());
            startActivity(shareIntent);
        }else{
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            ComponentName comp = new ComponentName("com.tencent.mobileqq","com.tencent.mobileqq.activity.JumpActivity");
            shareIntent.setComponent(comp);
            shareIntent.putExtra(Intent.EXTRA_TEXT, etShareText.getText().toString());
            startActivity(shareIntent);
        }
    }

    /**
     * Called by the adapter with its selection map and a position. When more than one key is
     * present, every other visible cell is unticked and one other key is removed, so map {4, 7}
     * with position 7 becomes {7}; after that the count label is refreshed.
     */
    @Override
    public void selectImageList(Map<Integer,Boolean> selectMap,int position) {
        if (selectMap.size() > 1){
            Iterator<Integer> it = selectMap.keySet().iterator();
            Integer key = 0;
            while(it.hasNext()){
                Integer key1 = it.next();
                if (key1 != position){
                    key = key1;
                    GridRecyclerAdapter.ViewHolder holder = (GridRecyclerAdapter.ViewHolder)grid.findViewHolderForAdapterPosition(key);
                    // An image scrolled out of the grid has no view to untick.
                    if (holder != null){
                        holder.checkbox.setBackgroundResource(R.mipmap.cart_riadio);
                    }
                }
            }
            // Only the last non-position key visited is removed; with {4, 7} and position 7 that
            // key is 4.
            selectMap.remove(key);
        }
        // Stores the reference itself, not a copy.
        this.selectMap=selectMap;

        tvSelectCount.setText("已选"+selectMap.size()+"张");

        //设置某一段文本的字体色
        SpannableStringBuilder builder =new SpannableStringBuilder(tvSelectCount.getText().toString());
        ForegroundColorSpan redSpan =new ForegroundColorSpan(Color.RED);
        // Colors the character at index 2, which is the first digit of the count: in "已选1张" that
        // is "1", and for 12 images only the "1" turns red.
        builder.setSpan(redSpan,2,3,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tvSelectCount.setText(builder);
    }

    @Override
    protected void onDestroy() {
        // The static map is emptied here because it outlives the activity.
        imageMap.clear();
        // Downloads still running share nothing from a destroyed activity, and their dialog goes.
        for (MyAsyncTask task : downloadTasks){
            // cancel(true) may interrupt doInBackground, and a cancelled task gets onCancelled
            // instead of onPostExecute, so no share starts.
            task.cancel(true);
        }
        if (progressDialog != null){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Downloads one URL into memory and writes it to the cache under the MD5 name that
     * getImageUris expects; the status it returns is counted in onPostExecute on the main thread.
     */
    class MyAsyncTask extends AsyncTask<String,Integer,Integer> {
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread when execute is called, so downloadTasks is
            // only touched from that thread.
            downloadTasks.add(this);
        }
        @Override
        protected Integer doInBackground(String... strings) {
            InputStream inputStream = null;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                URL url = new URL(strings[0]);
                URLConnection conn = url.openConnection();
                conn.connect();
                inputStream = conn.getInputStream();
                // getContentLength is -1 when the server sends no length, which makes the computed
                // percentage negative; the progress is published, but onProgressUpdate does
                // nothing with it.
                long file_length = conn.getContentLength();
                int total_length = 0;
                byte[] data = new byte[1024];
                while (true) {
                    int len = inputStream.read(data);
                    if (len != -1) {
                        total_length += len;
                        // For example, 51200 of 102400 bytes read gives (51200 / 102400f) * 100 =
                        // 50.
                        int value = (int) ((float) total_length / file_length * 100);
                        publishProgress(value);
                        outputStream.write(data, 0, len);
                    } else {
                        break;
                    }
                }
                // The whole image is held in memory before the file is opened, so a failed read
                // leaves no file behind.
                byte[] result = outputStream.toByteArray();

                // This is the same name that getDownloadFromSelectedMap checks for and that
                // getImageUris turns into a Uri.
                String saveImagePath = MyApplication.CACHE_PATH+ MD5Utils.compute(strings[0])+".jpg";

                FileOutputStream outStream = new FileOutputStream(saveImagePath);
                try {
                    outStream.write(result);
                } finally {
                    outStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A close failure also reports 0; a return inside finally overrides the
                        // method's normal return.
                        return 0;
                    }
                }
            }
            // 1 means the image was saved and 0 means any exception occurred.
            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Integer s) {
            // Runs on the main thread once per finished task, whether doInBackground returned 1 or
            // 0. When the count reaches the size of needDownloadImg, the share for shareType
            // starts, or a toast tells that a download failed and nothing is shared.
            downloadCount ++;
            if (s == 0){
                downloadFailed = true;
            }
            // Equality with the list size means every task started for this share has reported;
            // for example, with 3 URLs the third call either shares or shows the toast.
            if (downloadCount == needDownloadImg.size()){
                // progressDialog was assigned before these tasks were started, so it is non-null
                // here.
                progressDialog.dismiss();
                if (downloadFailed){
                    Toast.makeText(ShareActivity.this,"图片下载失败",Toast.LENGTH_SHORT).show();
                }else if(shareType == 1){
                    shareWeixinFriend();
                }else if(shareType == 2){
                    shareWeixin();
                }else if(shareType == 3){
                    shareQQ();
                }else if(shareType == 4){
                    shareWeibo();
                }else if(shareType == 5){
                    shareZone();
                }
            }

        }
    }
}
