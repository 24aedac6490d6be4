import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * The console view of a multi-module run for the dynamic display: a table with a row for each
 * module and its live progress, refreshed while the scans run, and a summary at the end.
 */
public class ConsoleOutput {

    /** Heading of the module name column; ViaMultiModule pads it to the widest module name. */
    static String PROJECT = "Project";

    private static final String ROW_FORMAT = "%-4s %s  %-20s %s%n";
    private static final String SUMMARY_FORMAT = "%-4s %s  %-20s %-9s %s%n";

    private final Collection<ModuleDetails> modules;
    private final String error;
    private final long startTime = System.currentTimeMillis();
    private volatile boolean errorLine;
    private boolean summaryPrinted;

    /**
     * C'tor for ConsoleOutput
     *
     * @param modules the modules of the run, in table order
     * @param error   the NOTE line about invalid entries, empty when there were none
     */
    public ConsoleOutput(Collection<ModuleDetails> modules, String error) {
        this.modules = modules;
        this.error = error;
    }

    /**
     * print the heading row, a row for each module and the NOTE line
     */
    public synchronized void firstTablePrint() {
        printRows();
        System.out.print(error);
    }

    /**
     * print the elapsed time and a row for each module; called by ExecutorConsoleManager
     */
    public synchronized void printStatus() {
        System.out.println("Elapsed time: " + getElapsedRunningTime());
        printRows();
    }

    private void printRows() {
        System.out.printf(ROW_FORMAT, "#", PROJECT, "Status", "Progress");
        for (ModuleDetails moduleDetails : modules) {
            System.out.printf(ROW_FORMAT, moduleDetails.getIndex(), name(moduleDetails),
                    moduleDetails.getScanStatus(), progress(moduleDetails));
        }
    }

    /**
     * @return what the progress column shows for the module
     */
    protected String progress(ModuleDetails moduleDetails) {
        return moduleDetails.getProgress();
    }

    private String name(ModuleDetails moduleDetails) {
        return StringUtils.rightPad(moduleDetails.getModuleName(), PROJECT.length());
    }

    /**
     * @return the time since the run started, as HH:mm:ss
     */
    public String getElapsedRunningTime() {
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * @return true when no module is waiting or in progress
     */
    public boolean isAllModulesComplete() {
        return modules.stream().noneMatch(moduleDetails -> moduleDetails.getScanStatus() == ScanStatus.WAITING
                || moduleDetails.getScanStatus() == ScanStatus.IN_PROGRESS);
    }

    public void setErrorLine(boolean errorLine) {
        this.errorLine = errorLine;
    }

    /**
     * print each module's final status, duration and log file, and the note about errors where a
     * module reported any. Scans that end together may all call it; it prints once.
     */
    public synchronized void printSummary() {
        if (summaryPrinted) {
            return;
        }
        summaryPrinted = true;
        System.out.println("Summary:");
        System.out.printf(SUMMARY_FORMAT, "#", PROJECT, "Status", "Duration", "Log file");
        for (ModuleDetails moduleDetails : modules) {
            System.out.printf(SUMMARY_FORMAT, moduleDetails.getIndex(), name(moduleDetails),
                    moduleDetails.getScanStatus(), moduleDetails.getDurationTime(), moduleDetails.getLogFilePath());
        }
        if (errorLine) {
            System.out.println("Some modules reported errors. Please read their log files for details.");
        }
    }
}
