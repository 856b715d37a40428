/*
 * Translates each internal rule type into the public finding rule type with the same constant
 * name, and returns null for a null input, so report output can carry rule types without the
 * internal enum.
 */
package net.ralsania.cdisc.core.report;

import net.ralsania.cdisc.core.model.RuleType;
import net.ralsania.datatable.report.FindingRuleType;

import org.jspecify.annotations.Nullable;

/**
 * Bridge between the engine's internal {@link RuleType} and the public
 * {@link FindingRuleType}.
 */
public final class FindingRuleTypes {

    /**
     * Only the static method is used, so the class is never instantiated.
     */
    private FindingRuleTypes() {}

    /**
     * Translate the internal rule-type. Returns {@code null} only for a
     * null {@link RuleType}.
     */
    public static @Nullable FindingRuleType fromCoreRuleType(@Nullable RuleType coreType) {
        // This guard is required because switching on a null enum throws NullPointerException.
        if (coreType == null) {
            return null;
        }
        // The switch expression has no default branch, so the compiler demands a case for every
        // RuleType constant. Adding a constant there breaks compilation until a mapping is added
        // here.
        return switch (coreType) {
            case DATASET_METADATA_CHECK -> FindingRuleType.DATASET_METADATA_CHECK;
            case DEFINE_ITEM_METADATA_CHECK_AGAINST_LIBRARY_METADATA ->
                FindingRuleType.DEFINE_ITEM_METADATA_CHECK_AGAINST_LIBRARY_METADATA;
            case DOMAIN_PRESENCE_CHECK -> FindingRuleType.DOMAIN_PRESENCE_CHECK;
            case RECORD_DATA -> FindingRuleType.RECORD_DATA;
            case VALUE_CHECK_WITH_DATASET_METADATA -> FindingRuleType.VALUE_CHECK_WITH_DATASET_METADATA;
            case VALUE_CHECK_WITH_VARIABLE_METADATA -> FindingRuleType.VALUE_CHECK_WITH_VARIABLE_METADATA;
            case VARIABLE_METADATA_CHECK -> FindingRuleType.VARIABLE_METADATA_CHECK;
            case VARIABLE_METADATA_CHECK_AGAINST_DEFINE ->
                FindingRuleType.VARIABLE_METADATA_CHECK_AGAINST_DEFINE;
            case VARIABLE_METADATA_CHECK_AGAINST_LIBRARY_METADATA ->
                FindingRuleType.VARIABLE_METADATA_CHECK_AGAINST_LIBRARY_METADATA;
            case VALUE_CHECK_AGAINST_LIBRARY_METADATA ->
                FindingRuleType.VALUE_CHECK_AGAINST_LIBRARY_METADATA;
            case VALUE_CHECK_AGAINST_DEFINE_XML_VLM ->
                FindingRuleType.VALUE_CHECK_AGAINST_DEFINE_XML_VLM;
            case VALUE_CHECK_AGAINST_DEFINE_XML_VARIABLE ->
                FindingRuleType.VALUE_CHECK_AGAINST_DEFINE_XML_VARIABLE;
        };
    }
}
