package unnamed;

public class CrashLogger implements CrashHandler {

    public final String logPath;
    public final String saveDir;

    public CrashLogger(String logPath, String saveDir) {
        this.logPath = logPath;
        this.saveDir = saveDir;
    }

    public void handleCrash(String logPath, String emergency) {
        Logger.setTag("Exception");
        Logger.log("Exception", "logPath = " + logPath);
        if (null != emergency) {
            Logger.log("Exception", "emergency = " + emergency);
            Logger.log("Exception", "Disk is exhausted, crash report can not be stored.");
        }
        CrashFileUtils.saveCrashInfo(this.logPath, this.saveDir);
    }
}
