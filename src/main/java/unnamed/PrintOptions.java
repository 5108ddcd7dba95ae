package unnamed;

/**
 * Carries the single flag that printCode passes on as CodePrinter's printAll.
 */
final class PrintOptions {
    final boolean showDetails;

    /**
     * @param showDetails Print every named node, not only the node printing
     *                    was started from
     */
    public PrintOptions(boolean showDetails) {
        this.showDetails = showDetails;
    }
}
