/*
 * Wraps a status string and a data object with a title, a URL, an image, and two prices kept as
 * strings.
 */
package com.melsavex.android.buyer.ui.model;

import java.io.Serializable;

public class SearchClipboardResponse implements Serializable {

    public ReturnData data;

    public String status;

    public class ReturnData implements Serializable{

        public String title;

        public String url;

        public String img;

        public String price;

        public String coupon_price;
    }
}
