/*
 * Holds user-adjustable launcher settings with defaults set in the constructor. Each field has a
 * plain getter and setter that stores the value unchanged, with no validation.
 */
package com.welrovan;

public class AppSettings {
    private String Login;
    /**
     * RAM, Width and Height are stored as strings, so a setter accepts any text and callers must
     * parse the value before using it as a number.
     */
    private String RAM;
    private String Width;
    private String Height;
    private String tempFilePath;
    private String ComBox;
    private boolean ShowConsole;
    private boolean NotificationsEnabled;

    /**
     * The defaults are non-null, so a fresh instance returns no null from its string getters until
     * a setter stores null. Login, tempFilePath and ComBox start as empty strings.
     */
    public AppSettings() {
        this.Login = "";
        this.RAM = "2048";
        this.Width = "1280";
        this.Height = "720";
        this.tempFilePath = "";
        this.ComBox = "";
        this.ShowConsole = false;
        this.NotificationsEnabled = true;
    }

    public String getLogin() { return Login; }
    public void setLogin(String value) { this.Login = value; }
    
    public String getRam() { return RAM; }
    public void setRam(String value) { this.RAM = value; }
    
    public String getWidth() { return Width; }
    public void setWidth(String value) { this.Width = value; }
    
    public String getHeight() { return Height; }
    public void setHeight(String value) { this.Height = value; }
    
    public String getTempFilePath() { return tempFilePath; }
    public void setTempFilePath(String value) { this.tempFilePath = value; }
    
    public String getComBox() { return ComBox; }
    public void setComBox(String value) { this.ComBox = value; }
    
    public boolean isShowConsole() { return ShowConsole; }
    public void setShowConsole(boolean value) { this.ShowConsole = value; }
    
    public boolean isNotificationsEnabled() { return NotificationsEnabled; }
    public void setNotificationsEnabled(boolean value) { this.NotificationsEnabled = value; }
}
