package com.melsavex.android.buyer.ui.zxing.android;

/**
 * The source of the intent that initiated capture.
 */
public enum IntentSource {
    /** From a native application intent. */
    NATIVE_APP_INTENT,

    /** From a search from a link in the OneBox module. */
    PRODUCT_SEARCH_LINK,

    /** From a web link using the ZXING://SCAN API */
    ZXING_LINK,

    /** Not from another app (user opened Barcode Scanner directly */
    NONE,

}
