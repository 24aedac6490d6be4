// A stand-in for the FSA scanner, an outside program that can't be had here. It is not the real
// scanner: it checks its options, hashes the files of -d, reads the entries of the -appPath archive
// and prints progress and error lines in the form that CommandLineProcess reads.

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FsaStandIn {

    /** The one form of a progress line: total progress, then the progress of the current step. */
    private static final String PROGRESS_FORMAT = "[INFO] Total progress: %d%%, step progress: %d%%";
    private static final int STEPS = 2;

    /**
     * run the scan that the options describe
     *
     * @param args pairs of an option and its value, such as -d /path/to/module
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        boolean debug = "true".equals(options.get("-viaDebug"));
        System.out.println("[INFO] -viaDebug " + options.get("-viaDebug"));
        if (debug) {
            options.forEach((option, value) -> System.out.println("[DEBUG] " + option + " " + value));
        }
        for (String option : new String[] {"-c", "-appPath", "-d"}) {
            File file = new File(String.valueOf(options.get(option)));
            if ("-d".equals(option) ? !file.isDirectory() : !file.exists()) {
                System.out.println("[ERROR] " + option + " " + file + " does not exist" + ("-d".equals(option) ? " as a folder" : ""));
                System.exit(1);
            }
        }
        File appPath = new File(options.get("-appPath"));

        List<Path> files;
        try (Stream<Path> walk = Files.walk(Paths.get(options.get("-d")))) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        progress(1, 0, files.size());
        for (int i = 0; i < files.size(); i++) {
            byte[] digest = sha1.digest(Files.readAllBytes(files.get(i)));
            if (debug) {
                System.out.println("[DEBUG] SHA-1 " + String.format("%040x", new BigInteger(1, digest))
                        + " " + files.get(i));
            }
            progress(1, i + 1, files.size());
        }

        int entries = 0;
        try (ZipFile archive = new ZipFile(appPath)) {
            List<? extends ZipEntry> list = archive.stream().collect(Collectors.toList());
            progress(2, 0, list.size());
            for (ZipEntry entry : list) {
                entries++;
                progress(2, entries, list.size());
            }
        } catch (IOException e) {
            System.out.println("[ERROR] " + appPath + " is not an archive: " + e.getMessage());
        }
        System.out.println("[INFO] Scan done: " + files.size() + " files hashed, " + entries + " archive entries read");
    }

    private static void progress(int step, int done, int count) {
        int stepProgress = count == 0 ? 100 : done * 100 / count;
        System.out.println(String.format(PROGRESS_FORMAT, ((step - 1) * 100 + stepProgress) / STEPS, stepProgress));
    }
}
