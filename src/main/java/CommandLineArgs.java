/*
 * Holds option values as package-visible fields that JCommander fills when parseCommandLine runs;
 * options not given keep their initial values, which are null for every field except
 * statusDisplay, which starts as "threshold".
 */
import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

public class CommandLineArgs {

    @Parameter(names = "-c", description = "Config file path")
    String configFilePath = null;

    @Parameter(names = "-fsaJarPath", description = "path to the jar of FSA")
    String fsaJarPath = null;

    @Parameter(names = "-xModulePath", description = "setup file name for via")
    String setupFileName = null;

    @Parameter(names = "-statusDisplay", description = "status display options")
    String statusDisplay = "threshold";

    @Parameter(names = "-logPath", description = "path for storing logs created by the multi-module effective usage analysis")
    String logPath = null;

    @Parameter(names = "-viaDebug", description = "Impact Analysis debug flag")
    String viaDebug = null;

    @Parameter(names = "-mode", description = "Analysis level for EUA")
    String mode = null;

    @Parameter(names = "-productName", description = "Product name")
    String productName = null;


    public void parseCommandLine(String[] args){

        JCommander jCommander = new JCommander();
        // Option names match regardless of case, so -C or -LOGPATH fill the same fields as -c and
        // -logPath.
        jCommander.setCaseSensitiveOptions(false);
        // Registering this object makes its @Parameter fields the targets of parse.
        jCommander.addObject(this);
        jCommander.parse(args);
    }
}
