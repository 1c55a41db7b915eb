/*
 * Holds a status string and a data object with a help URL, share text with image URLs, and a
 * customer-service type and account.
 */
package com.melsavex.android.buyer.ui.model;

import java.io.Serializable;
import java.util.ArrayList;

public class GetGsMyInfo implements Serializable {

    public ReturnData data;

    public String status;

    /**
     * This and the next two classes are non-static inner classes, so Java serialization also
     * writes the enclosing instance.
     */
    public class ReturnData implements Serializable {

        public String helpUrl;
        public Share share;
        public CustomerService customer_service;
    }

    public class Share implements Serializable {
        public String share_content;
        public ArrayList<String> share_imageurls;
    }

    public class CustomerService implements Serializable {
        public String type;

        public String account;
    }
}
