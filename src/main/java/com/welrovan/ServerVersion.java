/*
 * Describes one selectable server version: a display name, folder names for the version, Minecraft
 * and JDK, three required-zip strings, the server address and port, and a default flag. Every
 * member is a plain accessor with no validation, and no constructor sets any defaults.
 */
package com.welrovan;

public class ServerVersion {
    private String DisplayName;
    private String FolderName;
    private String MinecraftFolder;
    private String JDKFolder;
    private String RequiredZipJDK;
    private String RequiredZipMine;
    private String RequiredZipMods;
    private String ServerIp;
    /**
     * ServerPort is a primitive int, so it reads 0 when never set, while the string fields read
     * null.
     */
    private int ServerPort;
    /**
     * IsDefault starts false. Nothing in this class keeps it unique across versions, so a list may
     * mark several versions as default, or none.
     */
    private boolean IsDefault;
    
    public String getDisplayName() { return DisplayName; }
    public void setDisplayName(String displayName) { this.DisplayName = displayName; }
    
    public String getFolderName() { return FolderName; }
    public void setFolderName(String folderName) { this.FolderName = folderName; }
    
    public String getMinecraftFolder() { return MinecraftFolder; }
    public void setMinecraftFolder(String minecraftFolder) { this.MinecraftFolder = minecraftFolder; }
    
    /**
     * The accessors say Jdk while the field is JDKFolder; bean-style tools see the property as
     * jdkFolder.
     */
    public String getJdkFolder() { return JDKFolder; }
    public void setJdkFolder(String jdkFolder) { this.JDKFolder = jdkFolder; }
    
    public String getRequiredZipJDK() { return RequiredZipJDK; }
    public void setRequiredZipJDK(String requiredZipJDK) { this.RequiredZipJDK = requiredZipJDK; }
    
    public String getRequiredZipMine() { return RequiredZipMine; }
    public void setRequiredZipMine(String requiredZipMine) { this.RequiredZipMine = requiredZipMine; }
    
    public String getRequiredZipMods() { return RequiredZipMods; }
    public void setRequiredZipMods(String requiredZipMods) { this.RequiredZipMods = requiredZipMods; }
    
    /**
     * Filled from the versions XML tag SeverIp, whose spelling the server's file keeps.
     */
    public String getServerIp() { return ServerIp; }
    public void setServerIp(String serverIp) { this.ServerIp = serverIp; }
    
    public int getServerPort() { return ServerPort; }
    public void setServerPort(int serverPort) { this.ServerPort = serverPort; }
    
    /**
     * Following bean naming, these accessors expose a property called default rather than
     * IsDefault.
     */
    public boolean isDefault() { return IsDefault; }
    public void setDefault(boolean aDefault) { this.IsDefault = aDefault; }
}
