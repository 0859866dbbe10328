/*
 * Mutable static values read directly by CrashHandler; every field but reportUrl stays null until
 * it is assigned.
 */
package crash.report;

/**
 * Values the crash reports carry. CrashReporter.install fills in the app and device fields;
 * reportUrl, where waiting reports are posted, is a setting: the system property
 * "crash.report.url", else the default below.
 */
public class ReportConfig {
    public static String appVersion;
    public static String packageName;
    public static String filesPath;
    public static String phoneModel;
    public static String androidVersion;
    /**
     * Read once, when the class initializes, so setting the property later has no effect.
     */
    public static String reportUrl = System.getProperty("crash.report.url", "http://localhost:8080/crash/report");
}
