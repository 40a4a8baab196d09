/*
 * Wraps the list of server versions, which starts as an empty ArrayList. getVersions returns the
 * stored list itself, so edits made through it change this config.
 */
package com.welrovan;

import java.util.ArrayList;
import java.util.List;

public class ServerVersionsConfig {
    private List<ServerVersion> Versions;
    
    public ServerVersionsConfig() {
        this.Versions = new ArrayList<>();
    }
    
    public List<ServerVersion> getVersions() { return Versions; }
    public void setVersions(List<ServerVersion> versions) { this.Versions = versions; }
}
