/*
 * Holds one process-wide instance whose getters supply the base addresses, ports, charsets, keys
 * and report paths that the app's network code builds on. getInstance creates the default instance
 * lazily. setConstant swaps in an instance that came from another component as a serialized extra,
 * and later getInstance calls return that copy. No setters exist, so a given instance's values
 * never change once it is built.
 */
package com.valrovan.damingecg.global;

import java.io.Serializable;

/**
 * Server addresses, keys and paths shared by the app and its services. Activities hand the
 * instance to the services in the "constantData" extra, and the services put it back with
 * setConstant, so it is Serializable. Every address points at this machine.
 */
public class Constant implements Serializable {

    /** Port of the HTTPS request server behind getRequestUrl. */
    public static final int REQUEST_PORT = 8443;
    /** The manifest's signature permission that receivers registered below Android 13 ask of senders. */
    public static final String BROADCAST_PERMISSION = "com.valrovan.damingecg.permission.BROADCAST";
    /** Port of the socket file upload server. */
    public static final int FILE_SERVER_PORT = 9099;
    /** Port of the OSS endpoint. */
    public static final int OSS_PORT = 9000;

    /**
     * Read and written only inside the two synchronized static methods, so the swap and the lazy
     * creation are seen whole by every thread. It stays null until the first getInstance.
     */
    private static Constant instance;

    /** Callers append "<method>.action", so this ends with "/". */
    private String requestUrl = "https://localhost:" + REQUEST_PORT + "/app/";
    /**
     * The upload host and port are instance fields rather than static constants, so they travel
     * with the instance when it is serialized into an extra.
     */
    private String UPLOAD_FILE_SERVER_DOMAIN = "localhost";
    private int UPLOAD_FILE_SERVER_PORT = FILE_SERVER_PORT;
    /** Charset of the upload server's replies. */
    private String UPLOAD_FILE_SERVER_FILE_CODE = "UTF-8";
    /**
     * Both OSS endpoints are built from OSS_PORT when the instance is constructed and hold the
     * same address.
     */
    private String OSS_ENDPOINT = "http://localhost:" + OSS_PORT;
    private String OSS_IMAGE_ENDPOINT = "http://localhost:" + OSS_PORT;
    private String OSS_ACCESSKEY = "local-access-key";
    private String OSS_SECRETKEY = "local-secret-key";
    private String OSS_BUCKETNAME = "local-bucket";
    /** Callers append the account code, then "&reportDate=...". */
    private String sysfragment_report_path = "https://localhost:" + REQUEST_PORT
            + "/app/sysfragment/report.html?accountCode=";
    /**
     * Like the sysfragment path, this ends with the accountCode parameter open. Account code A1
     * gives docReport.html?accountCode=A1, and the caller adds any further parameters.
     */
    private String report_docurl_path = "https://localhost:" + REQUEST_PORT
            + "/app/report/docReport.html?accountCode=";
    private String WXAPPID = "wx_local_app_id";
    private String WXSECRET = "wx_local_app_secret";

    /**
     * Private, so instances come only from getInstance or from deserializing one that another
     * component handed over.
     */
    private Constant() {
    }

    /**
     * Built on first use, and again after setConstant(null).
     */
    public static synchronized Constant getInstance() {
        // The null check runs inside the synchronized method, so two first callers still get one
        // shared instance.
        if (instance == null) {
            instance = new Constant();
        }
        return instance;
    }

    /**
     * Replaces the instance with one received from another component.
     */
    public static synchronized void setConstant(Constant constant) {
        // Takes the reference as given. Callers that kept the old instance keep reading it, and
        // only later getInstance calls see the replacement.
        instance = constant;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getUPLOAD_FILE_SERVER_DOMAIN() {
        return UPLOAD_FILE_SERVER_DOMAIN;
    }

    public int getUPLOAD_FILE_SERVER_PORT() {
        return UPLOAD_FILE_SERVER_PORT;
    }

    public String getUPLOAD_FILE_SERVER_FILE_CODE() {
        return UPLOAD_FILE_SERVER_FILE_CODE;
    }

    public String getOSS_ENDPOINT() {
        return OSS_ENDPOINT;
    }

    public String getOSS_IMAGE_ENDPOINT() {
        return OSS_IMAGE_ENDPOINT;
    }

    public String getOSS_ACCESSKEY() {
        return OSS_ACCESSKEY;
    }

    public String getOSS_SECRETKEY() {
        return OSS_SECRETKEY;
    }

    public String getOSS_BUCKETNAME() {
        return OSS_BUCKETNAME;
    }

    public String getSysfragment_report_path() {
        return sysfragment_report_path;
    }

    public String getReport_docurl_path() {
        return report_docurl_path;
    }

    public String getWXAPPID() {
        return WXAPPID;
    }

    public String getWXSECRET() {
        return WXSECRET;
    }
}
