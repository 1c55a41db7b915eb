/*
 * Loads the image named by path or URL in the starting Intent into the full-screen view through
 * Glide.
 */
package com.melsavex.android.buyer.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melsavex.android.buyer.R;

/**
 * Shows one image of a share grid full screen. The grids start it with the image's path or URL
 * under "imgUrl" and its position under "position".
 */
public class ShowImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        // Glide loads off the main thread and swaps the placeholder for the image once it is
        // decoded, so onCreate returns before the picture is visible.
        Glide.with(this).load(getIntent().getStringExtra("imgUrl")).placeholder(R.mipmap.bg_mine_title)
                .into((ImageView) findViewById(R.id.image));
    }
}
