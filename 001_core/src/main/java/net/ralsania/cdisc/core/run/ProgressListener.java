package net.ralsania.cdisc.core.run;

import net.ralsania.cdisc.core.report.LibraryValidator;

/**
 * Callback invoked at progress points during a study validation. All methods
 * have empty defaults, so implementations override only what they need.
 */
public interface ProgressListener {

    /**
     * Fired once after the study's datasets are discovered.
     *
     * @param totalDatasets the number of datasets the validator will visit
     */
    default void onDatasetsDiscovered(int totalDatasets) {}

    /**
     * Fired after a dataset has finished validation.
     *
     * @param processed count of datasets completed
     * @param totalDatasets total dataset count
     * @param domain the dataset domain
     * @param datasetFindings number of findings produced for this dataset
     */
    default void onDatasetCompleted(int processed, int totalDatasets, String domain, int datasetFindings) {}

    /**
     * Fired after a single rule has been considered during library validation.
     *
     * @param entry the per-rule runtime entry just recorded
     */
    default void onRuleExecuted(LibraryValidator.RuntimeEntry entry) {}
}
