/*
 * Bundles one upload: a username, a filename, the file's bytes and a page name, all stored by the
 * constructor exactly as passed, with the byte array kept by reference.
 */
package com.valrovan.damingecg.ble;

public class BatchUploadItem {
    public String username;
    public String filename;
    public byte[] fileData;
    public String pageName;

    public BatchUploadItem(String username, String filename, byte[] fileData, String pageName)
    {
        this.username = username;
        this.filename = filename;
        this.fileData = fileData;
        this.pageName = pageName;
    }
}
