/*
 * Starts the jar built in target with the java of the running JVM and checks its exit code, its
 * console output and the log files it writes under a temporary folder. Each test writes
 * setup.properties through setup from entries that module builds, and each entry gets its own
 * folder holding one file to hash. scan puts the required options and the setup path ahead of any
 * extra options, and run asserts the exit code before returning the merged output. Statuses are
 * read only from the Summary section, and logs are found by their file name.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged program as a user does, in a new java process, with the FSA stand-in.
 */
class MultiModuleRunIT {

    private static final String FSA_JAR = Paths.get("target/fsa-stand-in.jar").toAbsolutePath().toString();
    /**
     * The list holds option and value pairs; scan and refusesMissingOrInvalidOptions append the
     * setup path as the value of -xModulePath.
     */
    private static final String[] REQUIRED = {"-fsaJarPath", FSA_JAR, "-c", "stubs/fsa.config", "-xModulePath"};

    @TempDir
    Path tmp;

    @Test
    void scansEveryModuleAndWritesItsLog() throws Exception {
        String output = scan(0, setup(module(1, "one", FSA_JAR) + module(2, "two", FSA_JAR)));

        // With no -statusDisplay the first table shows the threshold label 0% and not live
        // percentages; \w+ matches the name and " +" matches its padding.
        assertTrue(output.matches("(?s).*\\n1 +\\w+ +WAITING +0%\\n.*"), output);
        for (String name : new String[] {"one", "two"}) {
            assertStatus(output, name, "SUCCESS");
            List<String> log = Files.readAllLines(logFile(name));
            // The scanner's last progress line is in the log because CommandLineProcess copies
            // every output line there.
            assertTrue(log.contains("[INFO] Total progress: 100%, step progress: 100%"), log.toString());
            assertTrue(log.contains("Scan status: SUCCESS"), log.toString());
        }
    }

    @Test
    void dynamicDisplayShowsLiveProgress() throws Exception {
        String output = scan(0, setup(module(1, "one", FSA_JAR) + module(2, "two", FSA_JAR)),
                "-statusDisplay", "dynamic");

        assertStatus(output, "one", "SUCCESS");
        assertStatus(output, "two", "SUCCESS");
        assertTrue(output.matches("(?s).*\\n1 +\\w+ +WAITING +total +0%, step +0%\\n.*"), output);
    }

    @Test
    void handsOptionsOnToTheScanner() throws Exception {
        // The second run passes no -viaDebug, yet the scanner prints false for it, so the program
        // always hands that option on. The debug lines show that -mode reaches the scanner as
        // -euaMode and -productName as -product.
        scan(0, setup(module(1, "one", FSA_JAR)), "-viaDebug", "x", "-mode", "MODE", "-productName", "NAME");
        scan(0, setup(module(2, "two", FSA_JAR)));

        List<String> log = Files.readAllLines(logFile("one"));
        assertTrue(log.containsAll(Arrays.asList("[INFO] -viaDebug true", "[DEBUG] -euaMode MODE",
                "[DEBUG] -product NAME")), log.toString());
        assertTrue(Files.readAllLines(logFile("two")).contains("[INFO] -viaDebug false"));
    }

    @Test
    void writesLogsToTheLogsFolder() throws Exception {
        Path setup = setup(module(1, "one", FSA_JAR));
        Path logs = Files.createDirectory(tmp.resolve("logs"));
        scan(0, setup, "-logPath", logs.toString());
        assertEquals(logs, logFile("one").getParent());

        // A -logPath folder that does not exist makes the run exit with code 1.
        assertTrue(scan(1, setup, "-logPath", tmp.resolve("none").toString())
                .contains("could not determine the specified logPath"));
        // Without -logPath the logs folder is made under DependencyManagerFilePath; here the
        // parent tmp/none does not exist.
        Files.write(setup, ("DependencyManagerFilePath=" + tmp.resolve("none/logs")).getBytes());
        assertTrue(scan(1, setup).contains("Failed to create folder for logs"));
    }

    @Test
    void refusesMissingOrInvalidOptions() throws Exception {
        List<String> options = new ArrayList<>(Arrays.asList(REQUIRED));
        options.add(setup("").toString());
        // i steps by 2, so each pass removes one option together with its value: -fsaJarPath, then
        // -c, then -xModulePath.
        for (int i = 0; i < options.size(); i += 2) {
            List<String> args = new ArrayList<>(options);
            args.subList(i, i + 2).clear();
            assertTrue(run(1, args).contains("The " + options.get(i) + " parameter is missing or invalid"));
        }

        // Index 3 is the value of -c.
        options.set(3, "none.config");
        assertTrue(run(1, options).contains("the file none.config does not exists"));
        assertTrue(scan(1, setup(""), "-statusDisplay", "foo").contains("foo is not valid statusDisplay"));
    }

    @Test
    void refusesAnEmptyOrInvalidSetupFile() throws Exception {
        assertTrue(scan(1, Files.createFile(tmp.resolve("empty.properties"))).contains("setup file is empty"));
        // tmp is a folder, so it is rejected as a setup file.
        assertTrue(scan(1, tmp).contains("The file specified for storing multi-module analysis results is invalid"));
    }

    @Test
    void leavesOutInvalidEntries() throws Exception {
        // Entry 2 has no AppPath2 key, entry 3 an empty AppPath3, entry 4 an empty folder, entries
        // 5 to 7 share a name and entry 8 has no altName.
        String output = scan(0, setup(module(1, "good", FSA_JAR) + "ProjectFolderPath2=" + tmp + "\naltName2=nokey\n"
                + module(3, "noapp", "") + "ProjectFolderPath4=\nAppPath4=" + FSA_JAR + "\naltName4=nofolder\n"
                + module(5, "dup", FSA_JAR) + module(6, "dup", FSA_JAR) + module(7, "dup", FSA_JAR)
                + "ProjectFolderPath8=" + tmp + "\nAppPath8=" + FSA_JAR + "\n"));

        assertStatus(output, "good", "SUCCESS");
        assertTrue(output.contains("NOTE: detected invalid or missing entries will not be processed."), output);
        // A missing AppPath key drops the entry without a trace, while an empty value still gets a
        // row, a log and FAILURE.
        assertFalse(output.contains("nokey"), output);
        assertStatus(output, "noapp", "FAILURE");
        String log = Files.readString(logFile("noapp"));
        assertTrue(log.contains("Please fill the field AppPath3\nFSA didn't run.\nScan status: FAILURE\n"), log);
        assertTrue(output.contains("Please fill the field ProjectFolderPath4. Skip this directory"), output);
        assertTrue(output.contains("dup is duplicated"), output);
        assertFalse(output.substring(output.indexOf("Summary:")).contains("dup"), output);
        // Every duplicated name is dropped, not only the later ones, so no log file exists for
        // dup.
        assertThrows(AssertionError.class, () -> logFile("dup"));
        // A setup whose only module cannot run still exits with code 0.
        assertStatus(scan(0, setup(module(9, "alone", ""))), "alone", "FAILURE");
    }

    @Test
    void reportsScanErrors() throws Exception {
        Path plain = Files.write(tmp.resolve("plain.txt"), "text".getBytes());
        String output = scan(0, setup(module(1, "missing", tmp.resolve("none.jar").toString())
                + module(2, "plain", plain.toString())));

        // The missing jar makes the scanner print an error and exit 1, so the module gets
        // FAILURE_WITH_ERRORS. The text file gives an error line with exit code 0, so that module
        // gets SUCCESS_WITH_ERRORS.
        assertStatus(output, "missing", "FAILURE_WITH_ERRORS");
        assertStatus(output, "plain", "SUCCESS_WITH_ERRORS");
        assertTrue(output.contains("Some modules reported errors. Please read their log files for details."), output);
    }

    private static String run(int exitCode, List<String> args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", "target/eua-multi-module.jar"));
        command.addAll(args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full pipe cannot block the child
        // process.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(exitCode, process.waitFor(), output);
        return output;
    }

    /** Runs the program with the required options on the given setup file, then the given options. */
    private static String scan(int exitCode, Path setup, String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(REQUIRED));
        args.add(setup.toString());
        args.addAll(Arrays.asList(options));
        return run(exitCode, args);
    }

    private static void assertStatus(String output, String name, String status) {
        String summary = output.substring(output.indexOf("Summary:"));
        // The space after the status keeps SUCCESS from matching SUCCESS_WITH_ERRORS, where an
        // underscore follows.
        assertTrue(summary.matches("(?s).*\\n\\d+ +" + name + " +" + status + " .*"), output);
    }

    private Path setup(String modules) throws Exception {
        // Each call overwrites the same setup.properties, so a test that scans twice only sees its
        // latest modules.
        return Files.write(tmp.resolve("setup.properties"), ("DependencyManagerFilePath=" + tmp + "\n" + modules).getBytes());
    }

    private String module(int number, String name, String appPath) throws Exception {
        // createDirectory throws when the folder exists, so each module number can be used once in
        // a test.
        Path folder = Files.createDirectory(tmp.resolve("module" + number));
        Files.write(folder.resolve("code.txt"), name.getBytes());
        return "ProjectFolderPath" + number + "=" + folder + "\nAppPath" + number + "=" + appPath
                + "\naltName" + number + "=" + name + "\n";
    }

    /** The module's log file, in the logs folder that the program makes under tmp. */
    private Path logFile(String name) throws Exception {
        // A depth of 2 with tmp as grandparent finds a file inside a subfolder of tmp whose name
        // ends in -<name>Logs.txt.
        try (Stream<Path> files = Files.find(tmp, 2, (path, attributes) -> path.getParent().getParent().equals(tmp)
                && path.getFileName().toString().endsWith("-" + name + "Logs.txt"))) {
            return files.findFirst().orElseThrow(() -> new AssertionError("no log file for " + name));
        }
    }
}
