import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the FSA scanner for one module: saves what it prints to the module's log file and reads
 * its progress and error lines into the module's details.
 */
public class CommandLineProcess {

    // the scanner's progress line, such as "[INFO] Total progress: 40%, step progress: 80%"
    private static final Pattern PROGRESS_LINE = Pattern.compile("\\[INFO] Total progress: (\\d+)%, step progress: (\\d+)%");
    private static final String ERROR_PREFIX = "[ERROR]";

    private String directory;
    private String[] args;
    private File fileToSaveOutput;
    private ModuleDetails moduleDetails;
    private ExecutorConsoleManager executorConsoleManager;
    private boolean errorInProcess;

    /**
     * C'tor for CommandLineProcess
     *
     * @param directory              working folder of the process
     * @param args                   the command and its arguments
     * @param fileToSaveOutput       file that receives every line the process prints
     * @param moduleDetails          the module being scanned
     * @param executorConsoleManager refreshes the console when a threshold is reached
     */
    public CommandLineProcess(String directory, String[] args, File fileToSaveOutput, ModuleDetails moduleDetails,
                              ExecutorConsoleManager executorConsoleManager) {
        this.directory = directory;
        this.args = args;
        this.fileToSaveOutput = fileToSaveOutput;
        this.moduleDetails = moduleDetails;
        this.executorConsoleManager = executorConsoleManager;
    }

    /**
     * start the process in its folder, save and read each line it prints, then wait for it to end
     *
     * @throws IOException when the process cannot start or its output cannot be read or saved
     */
    public void executeProcess() throws IOException {
        Process process = new ProcessBuilder(args).directory(new File(directory)).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
             BufferedWriter writer = Files.newBufferedWriter(fileToSaveOutput.toPath(),
                     StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.newLine();
                readLine(line);
            }
        }
        try {
            errorInProcess = process.waitFor() != 0;
        } catch (InterruptedException e) {
            errorInProcess = true;
            Thread.currentThread().interrupt();
        }
    }

    private void readLine(String line) {
        Matcher matcher = PROGRESS_LINE.matcher(line);
        if (matcher.matches()) {
            ProgressThreshold progressThreshold = moduleDetails.getProgressThreshold();
            moduleDetails.setTotalProgress(matcher.group(1));
            moduleDetails.setStepProgress(matcher.group(2));
            moduleDetails.updateProgress();
            // only a threshold-mode module moves to another threshold
            if (moduleDetails.getProgressThreshold() != progressThreshold) {
                executorConsoleManager.resetTimer();
            }
        } else if (line.startsWith(ERROR_PREFIX)) {
            moduleDetails.getFsaLogs().add(line);
        }
    }

    /**
     * @return true when the process ended with a non-zero exit code or the wait was interrupted
     */
    public boolean isErrorInProcess() {
        return errorInProcess;
    }
}
