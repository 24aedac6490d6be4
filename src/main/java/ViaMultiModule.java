/*
 * Turns numbered entries of a loaded setup Properties into per-module scans. Each
 * ProjectFolderPath<n> key is paired with AppPath<n> and altName<n>, and a ModuleDetails record is
 * built for it. When the entry has an app path, a java -jar command for the FSA jar is queued as
 * an ExecuteFSA task. runAllModules then pads names, prints the first console table, starts the
 * periodic refresher and blocks while a work-stealing pool runs the tasks. The tasks share the
 * modules collection, consoleOutput and executorConsoleManager with the outer object, and a task
 * that finds all modules complete stops the refresher and prints the summary.
 */
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// main class for the flow of running EUA for multi-module projects
public class ViaMultiModule {

    private static final String LOGS = "Logs";
    private static final String JAVA = "java";
    private static final String JAR = "-jar";
    private static final String PROJECT = "-project";
    private static final String C_PARAMETER = "-c";

    private static final String APP_PATH = "-appPath";
    private static final String D_PARAMETER = "-d";
    private static final String TXT = ".txt";
    private static final String DASH = "-";
    private static final String SPACE = " ";
    private static final String EMPTY_STRING = "";

    /**
     * Seconds between console refreshes handed to ExecutorConsoleManager: 10 for the dynamic
     * display, 60 for the threshold display.
     */
    private static final int DELAY_SECONDS_DYNAMIC_MODE = 10;
    private static final int DELAY_SECONDS_THRESHOLD_MODE = 60;

    private static final String ALT_NAME = "altName";

    /**
     * Target parallelism passed to Executors.newWorkStealingPool in runAllModules.
     */
    private static int NUM_THREADS = 8;

    private static final String VIA_DEBUG_PARAMETER = "-viaDebug";
    private static final String VIA_MODE_PARAMETER = "-euaMode";
    private static final String VIA_PRODUCT_NAME_PARAMETER = "-product";

    /**
     * Modules shown on the console, in insertion order; entries whose altName repeats are taken
     * out again, and the rest are padded and renumbered by fixModulesNameAndIndex.
     */
    private Collection<ModuleDetails> modules = new LinkedList<>();
    private String fsaJarPath;
    private String fsaConfigFilePath;
    private Properties propertiesSetupFile;

    private String logsFolder;
    private ConsoleOutput consoleOutput;
    private ExecutorConsoleManager executorConsoleManager;
    private boolean thresholdLogs;
    private final  Logger logger = LoggerFactory.getLogger(ViaMultiModule.class);

    private String viaDebug;
    private String viaMode;
    private String productName;

    /**
     * C'tor for ViaMultiModule
     *
     * @param commandLineArgs parsed command line parameters
     * @param thresholdLogs true for threshold status display, false for dynamic
     * @param propertiesSetupFile properties object with the setupFile properties
     * @param logsFolder full path of the created logs folder

     */
    public ViaMultiModule(CommandLineArgs commandLineArgs, boolean thresholdLogs,
                          Properties propertiesSetupFile, String logsFolder) {
        this.fsaJarPath = commandLineArgs.fsaJarPath;
        this.fsaConfigFilePath = commandLineArgs.configFilePath;
        this.propertiesSetupFile = propertiesSetupFile;
        this.logsFolder = logsFolder;
        this.thresholdLogs = thresholdLogs;

        // Reduced to a flag passed on as text: any non-empty value gives "true", and a missing or
        // empty option gives "false".
        this.viaDebug = commandLineArgs.viaDebug != null && !commandLineArgs.viaDebug.isEmpty() ? "true" : "false";
        // Mode and product name stay null when the options are absent, and then the matching
        // argument pairs are left off the FSA command.
        this.viaMode = commandLineArgs.mode;
        this.productName = commandLineArgs.productName;
    }


    /**
     * run over project folders collection, and run fsa on each project
     */
    public void runAllModules() {
        final String projectFolderPathProperty = "ProjectFolderPath";
        final String appPathProperty = "AppPath";
        // creates a thread pool
        ExecutorService executorService = Executors.newWorkStealingPool(NUM_THREADS);

        Collection<ExecuteFSA> threadsCollection = new LinkedList<>();
        // Starts at -1 so that, with no named module, the padding counts in fixModulesNameAndIndex
        // are negative and StringUtils.repeat adds nothing.
        int maxModuleNameLength = -1;
        // Provisional index per entry; it is not advanced for entries skipped by continue, and
        // fixModulesNameAndIndex later replaces it with the final position.
        int counter = 1;
        // Stays empty unless some entry is rejected; the single note is then handed to the console
        // output, however many entries failed.
        String error = EMPTY_STRING;
        Collection<String> duplicatedNames = new LinkedList<>();

        // Only keys with the ProjectFolderPath prefix drive the loop; their order comes from the
        // property table's key set and need not follow the file.
        List<Object> keysList = propertiesSetupFile.keySet().stream()
                .filter(o -> ((String) o).startsWith(projectFolderPathProperty))
                .collect(Collectors.toList());

        for (Object keyObject : keysList) {
            String key = (String) keyObject;
            // The suffix links the three keys of one entry, e.g. ProjectFolderPath3 gives "3", so
            // AppPath3 and altName3 are read; the bare key ProjectFolderPath gives an empty
            // suffix.
            String suffixNum = key.substring(projectFolderPathProperty.length());
            String appPathWithNum = appPathProperty + suffixNum;
            // Without an AppPath key the entry is skipped before counter++, unlike an AppPath key
            // with an empty value, which still yields a failed module below.
            if (!propertiesSetupFile.containsKey(appPathWithNum)) {
                error = "NOTE: detected invalid or missing entries will not be processed." + System.lineSeparator();
                continue;
            }

            String directory = propertiesSetupFile.getProperty(key);
            String appPath = propertiesSetupFile.getProperty(appPathWithNum);

            if (StringUtils.isNotEmpty(directory)) {
                String moduleName = propertiesSetupFile.getProperty(ALT_NAME + suffixNum);
                // An entry with no altName key is left out like one with no AppPath key.
                if (moduleName == null) {
                    error = "NOTE: detected invalid or missing entries will not be processed." + System.lineSeparator();
                    continue;
                }
                // Counts every name that reaches this point, including names later dropped as
                // duplicates, so padding may exceed the longest remaining name.
                if (moduleName.length() > maxModuleNameLength) {
                    maxModuleNameLength = moduleName.length();
                }
                // The timestamp has second resolution and is taken per entry, giving a log file of
                // the form <logsFolder>/<yyyyMMdd-HHmmss>-<moduleName>Logs.txt.
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
                Date date = new Date();
                //creating the log file to save the logs of current project
                String logFileName = new StringBuilder()
                        .append(logsFolder)
                        .append(File.separator)
                        .append(dateFormat.format(date))
                        .append(DASH)
                        .append(moduleName)
                        .append(LOGS)
                        .append(TXT)
                        .toString();

                // init every project details in Module Details class/es
                ModuleDetails moduleDetails ;
                // The threshold subclass is used in threshold display mode so ExecuteFSA can set
                // its ProgressThreshold and reset the console timer.
                if (thresholdLogs) {
                    moduleDetails = new ModuleDetailsThreshold(directory, appPath, moduleName, logFileName,counter);
                } else {
                    moduleDetails = new ModuleDetails(directory, appPath, moduleName, logFileName,counter);
                }
                // Repeated names drop every entry that uses them: the second occurrence removes
                // the first from modules and from the queued tasks and records the name, so a
                // third finds it in duplicatedNames and is dropped too.
                boolean isRemoved = modules.removeIf(m -> m.getModuleName().equals(moduleName));
                if (isRemoved || duplicatedNames.contains(moduleName)){
                    duplicatedNames.add(moduleName);
                    logger.warn("{} is duplicated; removing entries using this alternative-name",moduleName);
                    threadsCollection.removeIf(executeFSA -> executeFSA.moduleDetails.getModuleName().equals(moduleName));
                }
                else { //project without duplicated name, check if appPath exists
                    modules.add(moduleDetails);
                    // Only modules with a non-empty app path get a scan task; the rest are
                    // finished as failures right away.
                    if (StringUtils.isNotEmpty(appPath) ) {

                        // init build command -  format string array with all the necessary parameters
                        LinkedList<String> paramsList = new LinkedList<>(Arrays.asList(JAVA, JAR, fsaJarPath, PROJECT, moduleName, C_PARAMETER,
                                fsaConfigFilePath, APP_PATH, appPath, D_PARAMETER, directory, VIA_DEBUG_PARAMETER, viaDebug ));
                        // add mode argument to command if exists
                        if (viaMode != null) {
                            paramsList.add(VIA_MODE_PARAMETER);
                            paramsList.add(viaMode);
                        }
                        // add product name argument to command if exists
                        if (productName != null) {
                            paramsList.add(VIA_PRODUCT_NAME_PARAMETER);
                            paramsList.add(productName);
                        }

                        // The queued command reads java -jar <fsaJarPath> -project <name> -c
                        // <config> -appPath <appPath> -d <directory> -viaDebug <true|false>,
                        // followed by the -euaMode and -product pairs only when those values are
                        // non-null.
                        threadsCollection.add(new ExecuteFSA(directory, paramsList, moduleDetails));

                    } else { //error case- missing AppPath:

                        // No process runs for this module, so its failure state, log lines, zero
                        // duration and finish lines are all written here instead of by an
                        // ExecuteFSA task.
                        error = "NOTE: detected invalid or missing entries will not be processed." + System.lineSeparator();
                        moduleDetails.setScanStatus(ScanStatus.FAILURE);
                        moduleDetails.setProgressThreshold(ProgressThreshold.FAILED);

                        moduleDetails.getEuaLogs().add("Effective Usage Analysis could not run for the following directory: " + directory + ". Please fill the field " + appPathWithNum);
                        moduleDetails.getFsaLogs().add("FSA didn't run.");
                        moduleDetails.writeLogs(moduleDetails.getEuaLogs());

                        // project run time
                        moduleDetails.setDurationTime("00:00:00");
                        moduleDetails.writeFinishLines();

                    }
                }
            }else if(StringUtils.isEmpty(directory)){
                // An empty folder value adds no module but, unlike the skipped cases above, still
                // advances counter.
                logger.warn("Please fill the field {}. Skip this directory", key);
            }

            counter++;
        }
        // Padding needs the longest name, so it runs only after every entry has been read.
        fixModulesNameAndIndex(maxModuleNameLength);

        // create the console output and its refresh manager for the chosen display mode
        if (thresholdLogs) {
            consoleOutput = new ConsoleOutputThreshold(modules, error);
            executorConsoleManager = new ExecutorConsoleManager(consoleOutput, DELAY_SECONDS_THRESHOLD_MODE);
        } else {
            consoleOutput = new ConsoleOutput(modules, error);
            executorConsoleManager =  new ExecutorConsoleManager(consoleOutput, DELAY_SECONDS_DYNAMIC_MODE);
        }
        // initialize threshold-table and run the scanning threads
        consoleOutput.firstTablePrint();
        // The table is printed before the refresher starts, and runThreadCollection blocks until
        // every task has returned, so the check below sees the final queue.
        executorConsoleManager.execute();
        runThreadCollection(executorService, threadsCollection);
        // With no scan queued, no task sees every module complete, so the run ends the console here.
        if (threadsCollection.isEmpty()) {
            executorConsoleManager.finish();
            consoleOutput.printSummary();
        }
    }

    private void fixModulesNameAndIndex(int maxModuleNameLength) {
        // Pads the shared static header and every module name with spaces to the longest name,
        // e.g. a longest name of 12 characters pads a 7-character header with 5 spaces; negative
        // counts add nothing.
        ConsoleOutput.PROJECT = ConsoleOutput.PROJECT
                + StringUtils.repeat(SPACE, maxModuleNameLength -ConsoleOutput.PROJECT.length());

        int index = 1;
        for (ModuleDetails moduleDetails : modules) {
            moduleDetails.setModuleName(moduleDetails.getModuleName()
                    + StringUtils.repeat(SPACE, maxModuleNameLength - moduleDetails.getModuleName().length()));
            // The index follows the order of the modules collection after duplicate removal, so
            // the shown numbers run contiguously from 1.
            moduleDetails.setIndex(index++);
        }
    }

    private void runThreadCollection(ExecutorService executorService,
                                     Collection<ExecuteFSA> threadsCollection) {
        try{
            // invokeAll waits for all tasks to finish; shutdown is reached only when it returns
            // normally.
            executorService.invokeAll(threadsCollection);

            executorService.shutdown();

        }catch (InterruptedException e){
            logger.error("One of the scans was interrupted, please try to scan again the project. Error: {}", e.getMessage());
        }
    }

    /**
     * Returns false if running the process throws IOException, otherwise true unless the process
     * reported an error; appPath is used only in the log message.
     */
    private boolean runFSA(String directory, String[] args, File fileToSaveOutput, String appPath, ModuleDetails moduleDetails) {

        CommandLineProcess commandLineProcess = new CommandLineProcess(directory, args, fileToSaveOutput, moduleDetails, executorConsoleManager);

        try {
            commandLineProcess.executeProcess();
        } catch (IOException e) {
            logger.error("Effective Usage Analysis could not run for: {}", appPath);
            return false;
        }

        return !commandLineProcess.isErrorInProcess();
    }

    /**
     * An inner class, so each task reaches the outer consoleOutput, executorConsoleManager and
     * runFSA; tasks from one run share these objects and run concurrently.
     */
    class ExecuteFSA implements Callable<Void> {
        private String directory;
        private String[] args;
        private ModuleDetails moduleDetails;

        /**
         * C'tor for ExecuteFSA
         *
         * @param directory   of project from properties file
         * @param moduleDetails  relevant details about the current module (project)
         */
        public ExecuteFSA(String directory, List<String> args, ModuleDetails moduleDetails) {
            this.directory = directory;
            this.args = args.toArray(new String[args.size()]);
            this.moduleDetails = moduleDetails;
        }

        /**
         * call FSA method of each prohect and notify at the end of the run
         */
        @Override
        public Void call() {
            // Marked in progress before the external process starts, so the refresher shows the
            // running state.
            moduleDetails.setScanStatus(ScanStatus.IN_PROGRESS);

            if (runFSA(directory, args, new File(moduleDetails.getLogFilePath()), moduleDetails.getAppPath(), moduleDetails)) {
                moduleDetails.setTotalProgress("100");
                moduleDetails.setStepProgress("100");
                moduleDetails.updateProgress();
                // Only threshold-mode modules track ProgressThreshold, and the console timer is
                // reset for them.
                if ((moduleDetails instanceof  ModuleDetailsThreshold)){ //threshold mode run
                    moduleDetails.setProgressThreshold(ProgressThreshold.ONE_HUNDRED);
                    executorConsoleManager.resetTimer();
                }
                // The status combines the process outcome with the module's own error flag, giving
                // four outcomes; either error outcome also marks an error line on the console.
                if (moduleDetails.isErrors()) {
                    moduleDetails.setScanStatus(ScanStatus.SUCCESS_WITH_ERRORS);
                    consoleOutput.setErrorLine(true);
                } else {
                    moduleDetails.setScanStatus(ScanStatus.SUCCESS);
                }
            } else  {
                if (moduleDetails.isErrors()) {
                    moduleDetails.setScanStatus(ScanStatus.FAILURE_WITH_ERRORS);
                    consoleOutput.setErrorLine(true);
                } else {
                    moduleDetails.setScanStatus(ScanStatus.FAILURE);
                }
                moduleDetails.setProgressThreshold(ProgressThreshold.FAILED);
            }

            // project run time
            moduleDetails.setDurationTime(consoleOutput.getElapsedRunningTime());
            moduleDetails.writeFinishLines();

            // Every task checks after finishing; the one that finds all modules complete stops the
            // refresher and prints the summary.
            if (consoleOutput.isAllModulesComplete()) {
                executorConsoleManager.finish();
                consoleOutput.printSummary();
            }
            return null;
        }

    }

}
