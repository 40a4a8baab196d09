/*
 * Carries the values needed to start the game: a forge jar, classpath, natives path, launch
 * parameters and main class. All are plain strings with no defaults, so each getter returns null
 * until its setter runs.
 */
package com.welrovan;

public class LaunchConfig {
    private String forgeJar;
    private String ClassPath;
    private String NativesPath;
    private String LaunchParameters;
    private String MainClass;
    
    // Геттеры и сеттеры
    public String getForgeJar() { return forgeJar; }
    /**
     * Each setter stores its argument as given, with no path or format checks, so callers must
     * supply strings that are ready to use.
     */
    public void setForgeJar(String forgeJar) { this.forgeJar = forgeJar; }
    
    public String getClassPath() { return ClassPath; }
    public void setClassPath(String classPath) { this.ClassPath = classPath; }
    
    public String getNativesPath() { return NativesPath; }
    public void setNativesPath(String nativesPath) { this.NativesPath = nativesPath; }
    
    public String getLaunchParameters() { return LaunchParameters; }
    public void setLaunchParameters(String launchParameters) { this.LaunchParameters = launchParameters; }
    
    public String getMainClass() { return MainClass; }
    public void setMainClass(String mainClass) { this.MainClass = mainClass; }
}
