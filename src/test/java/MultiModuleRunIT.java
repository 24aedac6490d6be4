import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged program as a user does, in a new java process, with the FSA stand-in.
 */
class MultiModuleRunIT {

    private static final String FSA_JAR = Paths.get("target/fsa-stand-in.jar").toAbsolutePath().toString();

    @TempDir
    Path tmp;

    @Test
    void scansEveryModuleAndWritesItsLog() throws Exception {
        Path setup = Files.write(tmp.resolve("setup.properties"),
                ("DependencyManagerFilePath=" + tmp + "\n" + module(1, "one") + module(2, "two")).getBytes());
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", "target/eua-multi-module.jar", "-fsaJarPath", FSA_JAR, "-c", "stubs/fsa.config",
                "-xModulePath", setup.toString()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, process.waitFor(), output);
        String summary = output.substring(output.indexOf("Summary:"));
        for (String name : new String[] {"one", "two"}) {
            assertTrue(summary.matches("(?s).*\\n\\d+ +" + name + " +SUCCESS .*"), output);
            List<String> log = Files.readAllLines(logFile(name));
            assertTrue(log.contains("[INFO] Total progress: 100%, step progress: 100%"), log.toString());
            assertTrue(log.contains("Scan status: SUCCESS"), log.toString());
        }
    }

    private String module(int number, String name) throws Exception {
        Path folder = Files.createDirectory(tmp.resolve(name));
        Files.write(folder.resolve("code.txt"), name.getBytes());
        return "ProjectFolderPath" + number + "=" + folder + "\nAppPath" + number + "=" + FSA_JAR
                + "\naltName" + number + "=" + name + "\n";
    }

    /** The module's log file, in the logs folder that the program makes under tmp. */
    private Path logFile(String name) throws Exception {
        try (Stream<Path> files = Files.find(tmp, 2, (path, attributes) -> path.getParent().getParent().equals(tmp)
                && path.getFileName().toString().endsWith("-" + name + "Logs.txt"))) {
            return files.findFirst().orElseThrow(() -> new AssertionError("no log file for " + name));
        }
    }
}
