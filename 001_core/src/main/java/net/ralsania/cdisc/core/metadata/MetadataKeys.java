/*
 * String constants that name entries in rule and dataset metadata maps, grouped by
 * standard/version, dataset and rule scope.
 */
package net.ralsania.cdisc.core.metadata;

/**
 * Well-known keys used in rule and dataset metadata maps.
 */
public final class MetadataKeys {

    /**
     * The private constructor blocks instantiation, because the class only holds constants.
     */
    private MetadataKeys() {}

    // ── Standard / version metadata ──
    public static final String STANDARD_NAME = "StandardName";
    /**
     * These literal values are the map keys themselves, so changing one breaks lookups of entries
     * stored under the old spelling.
     */
    public static final String STANDARD_VERSION = "StandardVersion";
    public static final String CT_VERSION = "CtVersion";

    // ── Dataset metadata ──
    public static final String IS_CUSTOM_DOMAIN = "IsCustomDomain";
    public static final String MODEL_COLUMN_ORDER = "ModelColumnOrder";
    public static final String MODEL_VARIABLES = "ModelVariables";
    public static final String PUBLISHED_CT_PACKAGES = "PublishedCtPackages";
    public static final String CLASS_NAME = "ClassName";

    // ── Rule metadata ──
    public static final String DATASET_STRUCTURE = "DatasetStructure";
    public static final String CORE = "Core";
    public static final String ROLE = "Role";
    public static final String CODELIST = "Codelist";
    public static final String CODELIST_CONCEPT_ID = "CodelistConceptId";
    public static final String CODELIST_SUBMISSION_VALUE = "CodelistSubmissionValue";
}
