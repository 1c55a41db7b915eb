/*
 * Wraps a status string and a nested Serializable data object of four plain, unvalidated string
 * fields.
 */
package com.melsavex.android.buyer.ui.model;

import java.io.Serializable;

public class SaveCodeResponse implements Serializable{

    public ReturnData data;

    public String status;

    public class ReturnData implements Serializable{
        public String app_host;

        public String taoke_id;

        public String domain;

        public String username;
    }
}
