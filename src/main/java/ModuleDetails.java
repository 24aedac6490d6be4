import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The details of one module (project) of a multi-module run: its paths, its log file and how far
 * its scan has got. A scan thread writes them while the console thread reads them.
 */
public class ModuleDetails {

    private static final Logger logger = LoggerFactory.getLogger(ModuleDetails.class);

    private static final String PROGRESS_FORMAT = "total %3s%%, step %3s%%";

    private final String appPath;
    private final String logFilePath;
    private volatile String moduleName;
    private volatile int index;
    private volatile ScanStatus scanStatus = ScanStatus.WAITING;
    private volatile ProgressThreshold progressThreshold = ProgressThreshold.ZERO;
    private volatile String durationTime = "";
    // the last progress read from the scanner, and what the dynamic table shows of it
    protected volatile String totalProgress = "0";
    private volatile String stepProgress = "0";
    private volatile String progress = String.format(PROGRESS_FORMAT, 0, 0);
    private final List<String> euaLogs = new ArrayList<>();
    private final List<String> fsaLogs = new ArrayList<>();

    /**
     * C'tor for ModuleDetails
     *
     * @param directory   project folder of the module; not kept, since ExecuteFSA holds it for the scan
     * @param appPath     application path handed to the scanner
     * @param moduleName  name shown in the console and used in the log file name
     * @param logFilePath full path of the module's log file
     * @param index       row number in the console table
     */
    public ModuleDetails(String directory, String appPath, String moduleName, String logFilePath, int index) {
        this.appPath = appPath;
        this.moduleName = moduleName;
        this.logFilePath = logFilePath;
        this.index = index;
    }

    /**
     * refresh the progress that the dynamic table shows from the total and step progress
     */
    public void updateProgress() {
        progress = String.format(PROGRESS_FORMAT, totalProgress, stepProgress);
    }

    /**
     * @return true when this program or the scanner recorded a message about the module
     */
    public boolean isErrors() {
        return !euaLogs.isEmpty() || !fsaLogs.isEmpty();
    }

    /**
     * append the given lines to the module's log file
     *
     * @param lines lines to append
     */
    public void writeLogs(List<String> lines) {
        try {
            Files.write(Paths.get(logFilePath), lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.error("Failed to write the log file {}: {}", logFilePath, e.getMessage());
        }
    }

    /**
     * append the scanner's messages, the final scan status and the duration to the log file
     */
    public void writeFinishLines() {
        List<String> lines = new ArrayList<>(fsaLogs);
        lines.add("Scan status: " + scanStatus);
        lines.add("Duration: " + durationTime);
        writeLogs(lines);
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getAppPath() {
        return appPath;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public ScanStatus getScanStatus() {
        return scanStatus;
    }

    public void setScanStatus(ScanStatus scanStatus) {
        this.scanStatus = scanStatus;
    }

    public ProgressThreshold getProgressThreshold() {
        return progressThreshold;
    }

    public void setProgressThreshold(ProgressThreshold progressThreshold) {
        this.progressThreshold = progressThreshold;
    }

    public String getDurationTime() {
        return durationTime;
    }

    public void setDurationTime(String durationTime) {
        this.durationTime = durationTime;
    }

    public void setTotalProgress(String totalProgress) {
        this.totalProgress = totalProgress;
    }

    public void setStepProgress(String stepProgress) {
        this.stepProgress = stepProgress;
    }

    public String getProgress() {
        return progress;
    }

    public List<String> getEuaLogs() {
        return euaLogs;
    }

    public List<String> getFsaLogs() {
        return fsaLogs;
    }
}
