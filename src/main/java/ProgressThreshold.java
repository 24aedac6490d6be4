/**
 * The quarters of total progress that the threshold display steps through, in rising order, and
 * the mark of a failed scan.
 */
public enum ProgressThreshold {
    ZERO("0%"),
    TWENTY_FIVE("25%"),
    FIFTY("50%"),
    SEVENTY_FIVE("75%"),
    ONE_HUNDRED("100%"),
    FAILED("FAILED");

    private final String label;

    ProgressThreshold(String label) {
        this.label = label;
    }

    /**
     * @return the text the threshold table shows, such as "25%" or "FAILED"
     */
    @Override
    public String toString() {
        return label;
    }
}
