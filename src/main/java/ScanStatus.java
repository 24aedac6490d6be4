/**
 * The state of one module's scan, as the console table and the summary show it.
 */
public enum ScanStatus {
    /** Not started yet: every module has this when the first table is printed. */
    WAITING,
    IN_PROGRESS,
    SUCCESS,
    SUCCESS_WITH_ERRORS,
    FAILURE,
    FAILURE_WITH_ERRORS
}
