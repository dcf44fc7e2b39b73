/*
 * Installs a process-wide uncaught exception handler that writes the trace to a file under
 * logPath/xCrash. It then archives and clears that folder through CrashFileUtils.saveCrashInfo and
 * finally passes the exception on to whichever handler was installed before.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CrashLogger implements CrashHandler {

    public final String logPath;
    public final String saveDir;

    public CrashLogger(String logPath, String saveDir) {
        this.logPath = logPath;
        this.saveDir = saveDir;
    }

    /**
     * The logPath argument is only logged; the archive is built from the fields set in the
     * constructor. A non-null emergency means the trace file could not be written.
     */
    public void handleCrash(String logPath, String emergency) {
        Logger.setTag("Exception");
        Logger.log("Exception", "logPath = " + logPath);
        if (null != emergency) {
            Logger.log("Exception", "emergency = " + emergency);
            Logger.log("Exception", "Disk is exhausted, crash report can not be stored.");
        }
        CrashFileUtils.saveCrashInfo(this.logPath, this.saveDir);
    }

    /**
     * Hands this process's uncaught exceptions to a CrashLogger: the trace is written into
     * logPath/xCrash (emergency carries it when that fails), the folder is packed into saveDir, and
     * the exception goes on to the handler that was there before.
     */
    public static void install(String logPath, String saveDir) {
        CrashLogger logger = new CrashLogger(logPath, saveDir);
        // Captured before it is replaced so the exception can be forwarded afterwards; when it is
        // null, nothing further is called.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            String trace = Log.getStackTraceString(e);
            String emergency = null;
            File dir = new File(logPath, "xCrash");
            dir.mkdirs();
            try (FileWriter out = new FileWriter(new File(dir, "crash_" + System.currentTimeMillis() + ".txt"))) {
                out.write(thread.getName() + "\n" + trace);
            } catch (IOException io) {
                emergency = trace;
            }
            logger.handleCrash(logPath, emergency);
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }
}
