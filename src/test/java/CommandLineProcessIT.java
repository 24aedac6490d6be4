/*
 * Drives one scan through CommandLineProcess with a threshold-mode module whose appPath is a plain
 * text file. The scanner hashes the files of tmp, ends its first step, then fails to open the text
 * file as an archive. The test checks the exit code, the last progress read, the threshold it maps
 * to, and the single error line together with its copy in the log file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the FSA stand-in through CommandLineProcess, as a scan thread does for one module.
 */
class CommandLineProcessIT {

    @TempDir
    Path tmp;

    @Test
    void readsProgressAndErrorLines() throws Exception {
        Path plain = Files.write(tmp.resolve("code.txt"), "code".getBytes());
        Path log = tmp.resolve("log.txt");
        ModuleDetails module = new ModuleDetailsThreshold(tmp.toString(), plain.toString(), "one", log.toString(), 1);
        ExecutorConsoleManager manager = new ExecutorConsoleManager(
                new ConsoleOutputThreshold(Collections.singletonList(module), ""), 60);
        // execute must run first, because a change of threshold calls resetTimer, which cancels
        // the refresh that execute scheduled.
        manager.execute();
        CommandLineProcess process = new CommandLineProcess(tmp.toString(), new String[] {"java", "-jar",
                Paths.get("target/fsa-stand-in.jar").toAbsolutePath().toString(), "-c",
                Paths.get("stubs/fsa.config").toAbsolutePath().toString(), "-appPath", plain.toString(),
                "-d", tmp.toString()}, log.toFile(), module, manager);
        process.executeProcess();
        manager.finish();

        assertFalse(process.isErrorInProcess());
        // Step one ends with total (0 + 100) / 2 = 50 and step 100, and no step-two line follows;
        // %3s pads 50 to " 50".
        assertEquals("total  50%, step 100%", module.getProgress());
        assertEquals(ProgressThreshold.FIFTY, module.getProgressThreshold());
        assertEquals(1, module.getFsaLogs().size());
        assertTrue(module.getFsaLogs().get(0).startsWith("[ERROR] " + plain + " is not an archive"));
        assertTrue(Files.readAllLines(log).contains(module.getFsaLogs().get(0)));
    }
}
