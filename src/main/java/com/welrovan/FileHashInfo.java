/*
 * Pairs a file name with its expected hash string. Both fields start null, since no constructor
 * sets them.
 */
package com.welrovan;

public class FileHashInfo {
    private String FileName;
    private String ExpectedHash;

    public String getFileName() { return FileName; }
    public void setFileName(String value) { this.FileName = value; }
    
    public String getExpectedHash() { return ExpectedHash; }
    public void setExpectedHash(String value) { this.ExpectedHash = value; }
}
