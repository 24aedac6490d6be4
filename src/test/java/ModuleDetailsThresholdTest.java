/*
 * Feeds total progress values through ModuleDetailsThreshold.updateProgress and checks the
 * threshold label that each one maps to.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ModuleDetailsThresholdTest {

    @Test
    void mapsTotalProgressOntoQuarterThresholds() {
        ModuleDetails module = new ModuleDetailsThreshold("module", "app.jar", "one", "log.txt", 1);
        // Integer division by 25 sets the edges: 24 gives 0, 74 gives 2 (50%) and 99 gives 3
        // (75%).
        String[][] cases = {{"0", "0%"}, {"24", "0%"}, {"25", "25%"}, {"74", "50%"}, {"75", "75%"}, {"99", "75%"},
            {"100", "100%"}};
        for (String[] progressAndThreshold : cases) {
            module.setTotalProgress(progressAndThreshold[0]);
            module.updateProgress();
            assertEquals(progressAndThreshold[1], module.getProgressThreshold().toString(), progressAndThreshold[0]);
        }
    }
}
