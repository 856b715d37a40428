package net.ralsania.cdisc.core.run;

/**
 * Thrown when study validation cannot proceed normally.
 */
public final class StudyValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it propagates through the pipeline without being declared.
     */
    public StudyValidationException(String message) {
        super(message);
    }
}
