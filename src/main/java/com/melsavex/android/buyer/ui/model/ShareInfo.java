package com.melsavex.android.buyer.ui.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Carries share text, a link and two string lists that start empty rather than null, so they can
 * be iterated at once.
 */
public class ShareInfo implements Serializable {
    public String share_content;
    public ArrayList<String> share_imageurls = new ArrayList<String>();
    public ArrayList<String> share_images = new ArrayList<String>();
    public String share_infourl;
}
