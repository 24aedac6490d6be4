/**
 * Module details for the threshold display, which shows the quarter of total progress reached.
 */
public class ModuleDetailsThreshold extends ModuleDetails {

    /**
     * C'tor for ModuleDetailsThreshold, the same as ModuleDetails'
     */
    public ModuleDetailsThreshold(String directory, String appPath, String moduleName, String logFilePath, int index) {
        super(directory, appPath, moduleName, logFilePath, index);
    }

    /**
     * set the progress threshold to the highest quarter that the total progress has reached
     */
    @Override
    public void updateProgress() {
        super.updateProgress();
        // ZERO to ONE_HUNDRED stand in the enum in rising quarters, so 60% gives FIFTY
        int quarter = Math.min(Integer.parseInt(totalProgress) / 25, ProgressThreshold.ONE_HUNDRED.ordinal());
        setProgressThreshold(ProgressThreshold.values()[quarter]);
    }
}
