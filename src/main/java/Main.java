import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    static {
        // This runs before the logger field below is initialised, because static initialisers run
        // in textual order. Logback reads this property when it first initialises, which the first
        // getLogger call triggers.
        System.setProperty("logback.configurationFile", Main.LOGBACK_EUA_MULTI_MODULE_XML);
    }

    private static final Logger logger = LoggerFactory.getLogger(Main.class);

    private static final String FSA_JAR_PATH = "-fsaJarPath";

    private static final String C_PARAMETER = "-c";
    private static final String X_MODULE_PATH = "-xModulePath";

    private static final String WHITESOURCE_LOGS = "Whitesource-Logs";
    private static final String DEPENDENCY_MANAGER_FILE_PATH = "DependencyManagerFilePath";

    private static final String LOGBACK_EUA_MULTI_MODULE_XML = "logback-EuaMultiModule.xml";


    private static final String DYNAMIC = "dynamic";
    private static final String THRESHOLD = "threshold";

    /**
     * Cleared only when -statusDisplay is "dynamic"; ViaMultiModule uses it to choose the
     * threshold or dynamic display.
     */
    private static boolean thresholdLogs = true;

    public static void main(String[] args) {
        CommandLineArgs commandLineArgs = new CommandLineArgs();
        commandLineArgs.parseCommandLine(args);
        // Every failed check exits with status 1. After this call the three required paths exist
        // and are absolute, and statusDisplay is one of the two modes.
        checkCommandLineParameters(commandLineArgs);

        // get the relevant properties from the setup file
        Properties propertiesSetupFile = new Properties();
        if (getPropertiesFromSetupFile(commandLineArgs.setupFileName, propertiesSetupFile)) {
            // A setup file that loads but holds no entries is an error, not a run with zero
            // modules.
            if (propertiesSetupFile.isEmpty()) {
                logger.error("The specified multi-module analysis setup file is empty. Effective Usage Analysis did not run.");
                System.exit(1);
            } else {
                String logsFolder = commandLineArgs.logPath;
                // A logPath that was given has already been checked to exist and be writable.
                // Otherwise the folder is derived from the setup file.
                if (StringUtils.isBlank(logsFolder)){ // if user did not pass the logsPath parameter
                    logsFolder = createLogsDirectory(propertiesSetupFile);
                }
                // createLogsDirectory returns null only when mkdir fails; an existing folder is
                // reused.
                if (StringUtils.isNotEmpty(logsFolder)){ // successful creation of the logs folder/path was performed
                    ViaMultiModule viaMultiModule = new ViaMultiModule(commandLineArgs,  thresholdLogs, propertiesSetupFile, logsFolder);
                    viaMultiModule.runAllModules();
                    // invokeAll has already waited for every scan, so status 0 is returned
                    // whatever the individual module results were.
                    System.exit(0);
                }
                else{ // failed to create the logs folder/path
                    logger.error("Failed to create folder for logs. Effective Usage Analysis did not run.");
                    System.exit(1);
                }
            }
        } else {
            // The load failure was already logged by getPropertiesFromSetupFile.
            System.exit(1);
        }
    }


    /**
     * checking the command line parameters do exists.
     * if not there is some parameters, it will notify by error massage and exit the EUA run.
     */
    private static void checkCommandLineParameters(CommandLineArgs commandLineArgs){
        String error = "The {} parameter is missing or invalid. Please specify the required value.";

        // fsaJarPath
        if (StringUtils.isEmpty(commandLineArgs.fsaJarPath)){
            logger.error(error, FSA_JAR_PATH);
            System.exit(1);
        }else{
            // The path is checked for existence and made absolute, so its value no longer depends
            // on the current working directory.
            commandLineArgs.fsaJarPath = getFullFilePath(commandLineArgs.fsaJarPath);

        }
        //configFilePath
        if (StringUtils.isEmpty(commandLineArgs.configFilePath)){
            logger.error(error, C_PARAMETER);
            System.exit(1);
        }else{
            commandLineArgs.configFilePath = getFullFilePath(commandLineArgs.configFilePath);

        }
        //setupFileName
        if (StringUtils.isEmpty(commandLineArgs.setupFileName)){
            logger.error(error, X_MODULE_PATH);
            System.exit(1);
        }else{
            commandLineArgs.setupFileName =  getFullFilePath(commandLineArgs.setupFileName);
        }
        // statusDisplay
        if(commandLineArgs.statusDisplay.equals(DYNAMIC)){
            thresholdLogs = false;
        }
        else if(!commandLineArgs.statusDisplay.equals(THRESHOLD)){
            logger.warn("{} is not valid statusDisplay. Please choose dynamic or threshold.",commandLineArgs.statusDisplay);
            System.exit(1);
        }
        // logPath
        if (StringUtils.isNotBlank(commandLineArgs.logPath)) {
            File file = new File(commandLineArgs.logPath);

            if(!file.exists()){
                logger.error("Multi-module analysis could not determine the specified logPath for projects. Please review the specified logPath parameter value.");
                System.exit(1);
            }
            // folder permissions
            else if (!file.canWrite()){
                logger.error("Logs cannot be saved to the the specified logPath using the current write permissions. Please review the specified logPath and related access permissions.");
                System.exit(1);
            }
        }
    }


    /**
     * load the relevant properties from the setup file to the properties object
     * failing to load the properties file will notify the use by an error massage and return false
     *
     * @param setupFilePath path od the properties file
     * @param properties Properties object to save the properties in
     * @return true on successful loading, else false
     */
    private static boolean getPropertiesFromSetupFile(String setupFilePath, Properties properties) {

        try {
            FileInputStream inputStream = new FileInputStream(setupFilePath);
            properties.load(inputStream);
            inputStream.close();

        } catch (IOException e) {
            // The same message covers both a missing file and a read failure.
            logger.error("The file specified for storing multi-module analysis results is invalid. Please specify a valid filename");
            return false;
        }
        return true;
    }

    /**
     * get DEPENDENCY_MANAGER_FILE_PATH property from the given properties object, and set ouy Logs directory under this folder.
     * if create succeed, return String with the full path of the logs folder. if not, return null.
     *
     * @param properties Properties object with the setupFile properties
     * @return full path of the created logs folder, null if failed to create the logs folder
     */

    private static String createLogsDirectory( Properties properties) {
        // For example, DependencyManagerFilePath=/work gives /work/Whitesource-Logs on a Unix-like
        // system. mkdir creates only the last level, so the parent must already exist.
        String logsFolder = properties.getProperty(DEPENDENCY_MANAGER_FILE_PATH) +
                File.separator + WHITESOURCE_LOGS;
        File folder = new File(logsFolder);
        if (!folder.exists()) {
            if (!folder.mkdir()){
                logsFolder = null;
            }
        }
        return logsFolder;
    }


    /**
     * get file path all nicely made, i.e. will always hold the full path of that file
     */
    private static String getFullFilePath(String path){
        // A relative path resolves against the working directory: "cfg/a.conf" run from /home/u
        // becomes /home/u/cfg/a.conf.
        File file = new File(path);
        if (!file.exists()){
            logger.error("Effective usage analysis could not run, the file {} does not exists.", path);
            System.exit(1);
        }
        return file.getAbsolutePath();

    }
}
