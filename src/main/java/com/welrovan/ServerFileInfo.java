/*
 * Pairs a file name with a hash string. No constructor sets them, so both stay null until set.
 */
package com.welrovan;

public class ServerFileInfo {
    private String FileName;
    private String Hash;

    public String getFileName() { return FileName; }
    public void setFileName(String value) { this.FileName = value; }
    
    public String getHash() { return Hash; }
    public void setHash(String value) { this.Hash = value; }
}
