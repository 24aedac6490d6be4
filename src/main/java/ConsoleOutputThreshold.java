import java.util.Collection;

/**
 * The console view for the threshold display: its rows show the quarter of progress reached
 * (0%, 25%, 50%, 75%, 100% or FAILED) instead of live percentages.
 */
public class ConsoleOutputThreshold extends ConsoleOutput {

    /**
     * C'tor for ConsoleOutputThreshold, the same as ConsoleOutput's
     */
    public ConsoleOutputThreshold(Collection<ModuleDetails> modules, String error) {
        super(modules, error);
    }

    /**
     * @return the progress threshold the module has reached
     */
    @Override
    protected String progress(ModuleDetails moduleDetails) {
        return moduleDetails.getProgressThreshold().toString();
    }
}
