import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Refreshes the console table every delaySeconds while the scans run. The scan threads call it
 * at the same time, so its methods are synchronized.
 */
public class ExecutorConsoleManager {

    private final ConsoleOutput consoleOutput;
    private final int delaySeconds;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> refresh;

    /**
     * C'tor for ExecutorConsoleManager
     *
     * @param consoleOutput the console view to refresh
     * @param delaySeconds  seconds between two refreshes
     */
    public ExecutorConsoleManager(ConsoleOutput consoleOutput, int delaySeconds) {
        this.consoleOutput = consoleOutput;
        this.delaySeconds = delaySeconds;
    }

    /**
     * start refreshing the console every delaySeconds
     */
    public synchronized void execute() {
        schedule(delaySeconds);
    }

    /**
     * refresh the console at once and start the period again
     */
    public synchronized void resetTimer() {
        refresh.cancel(false);
        schedule(0);
    }

    /**
     * stop refreshing the console, waiting for a refresh that is printing
     */
    public synchronized void finish() {
        scheduler.shutdownNow();
        try {
            scheduler.awaitTermination(delaySeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void schedule(int initialDelaySeconds) {
        refresh = scheduler.scheduleAtFixedRate(consoleOutput::printStatus, initialDelaySeconds, delaySeconds, TimeUnit.SECONDS);
    }
}
