/*
 * Pairs a document id with an array of status strings, both set only through the constructor; the
 * array is stored and returned as passed, so callers share it.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

/**
 * Holds a document id together with its status list.
 *
 */
public class OverwriteDocument {
    private String document_id;
    private String[] status;

    public OverwriteDocument (String document_id, String[] status) {
        this.document_id = document_id;
        this.status = status;
    }

    public String getDocument_id() {
        return document_id;
    }

    public String[] getStatus() {
        return status;
    }
}
