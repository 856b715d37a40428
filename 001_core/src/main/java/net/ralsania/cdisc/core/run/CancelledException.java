package net.ralsania.cdisc.core.run;

/**
 * Thrown when a study validation is cancelled mid-flight. Extends
 * {@link RuntimeException} so cancellation propagates up through the
 * pipeline without being declared.
 */
public final class CancelledException extends RuntimeException {

    /**
     * Needed because RuntimeException is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Supplies a fixed message for callers that have nothing more specific.
     */
    public CancelledException() {
        super("study validation cancelled");
    }

    public CancelledException(String message) {
        super(message);
    }
}
