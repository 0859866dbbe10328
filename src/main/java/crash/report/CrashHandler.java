/*
 * Records an uncaught exception to a file and then passes it to the handler given at construction.
 * It reads the folder, version and device lines from ReportConfig's static fields, which need to
 * be set before a crash for the file name and header to hold real values.
 */
package crash.report;

import java.io.File;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception to &lt;version&gt;-&lt;time&gt;.stacktrace in the files folder (Android version
 * line, phone model line, then the trace), then hands it on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        File file = new File(ReportConfig.filesPath, ReportConfig.appVersion + "-" + System.currentTimeMillis() + ".stacktrace");
        try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
            out.println(ReportConfig.androidVersion);
            out.println(ReportConfig.phoneModel);
            ex.printStackTrace(out);
        } catch (Exception e) {
            // A failed write is only printed, so the exception still reaches the previous handler.
            e.printStackTrace();
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
