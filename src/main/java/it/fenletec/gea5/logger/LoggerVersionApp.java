package it.fenletec.gea5.logger;

import com.google.gson.annotations.Expose;

/**
 * Body of logger/versionapp: which action the terminal ran, with which app version.
 */
public class LoggerVersionApp {

    @Expose
    public String action;

    @Expose
    public String version_app;

    @Expose
    public String terminale;

    public LoggerVersionApp(String action, String versionApp, String terminale) {
        this.action = action;
        this.version_app = versionApp;
        this.terminale = terminale;
    }
}
