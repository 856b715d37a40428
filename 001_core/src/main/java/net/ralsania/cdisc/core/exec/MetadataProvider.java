package net.ralsania.cdisc.core.exec;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * Source of standard or Define-XML metadata. Among the defaults, an empty collection means "known
 * to be none", while null means "this provider has no data". Callers must not treat the two the
 * same.
 */
public interface MetadataProvider {

    List<String> getRequiredVariables(String domain);

    List<String> getExpectedVariables(String domain);

    List<String> getColumnOrder(String domain);

    /**
     * Key variables default to none, so providers without key data still satisfy callers.
     */
    default List<String> getKeyVariables(String domain) {
        return List.of();
    }

    /**
     * Returns the dataset names present in the standard metadata.
     *
     * @return the dataset names; the default implementation returns an empty list
     */
    default List<String> getDatasetNames() {
        return List.of();
    }

    /**
     * Returns the standard-expected variable names for this provider.
     *
     * <p>Default implementation returns {@code null}, meaning the provider has no data for this.
     */
    default @Nullable List<String> getStandardVariableNames() {
        // Null here is deliberate and differs from an empty list. An empty list would claim the
        // standard defines no variables.
        return null;
    }

    /**
     * Returns the dataset names defined in this provider's standard.
     *
     * <p>Default implementation returns {@code null}, meaning the provider has no data for this.
     */
    default @Nullable List<String> getStandardDatasetNames() {
        return null;
    }

    List<String> getModelColumnOrder(String domain);

    boolean isDomainCustom(String domain);

    List<String> getCodelistTerms(String codelistId);

    Map<String, String> getVariableMetadata(String domain, String variable);

    List<Map<String, String>> getDomainVariables(String domain);

    /**
     * Returns the standard model variables for a domain.
     * Default implementation returns an empty list.
     */
    default List<Map<String, String>> getModelVariables(String domain) {
        return List.of();
    }

    /**
     * Returns the CT package IDs published by this provider.
     * Default implementation returns an empty list.
     */
    default List<String> getPublishedCtPackages() {
        return List.of();
    }

    /**
     * Returns the values of the given attribute for the given CT package.
     * Default implementation returns an empty list.
     */
    default List<String> getCodelistAttribute(String aCtPackageId, String aCtAttribute) {
        return List.of();
    }

    /**
     * Returns the dataset metadata for a domain.
     */
    Map<String, String> getDatasetMetadata(String domain);

    /**
     * Whether the codelist is marked extensible.
     */
    boolean isCodelistExtensible(String codelistId);

    /**
     * Returns term mappings for the codelist.
     */
    Map<String, String> getCodelistTermMappings(String codelistId);

    /**
     * Returns a code mapping for the given domain and variable.
     * Default implementation returns an empty map.
     */
    default Map<String, String> getCodelistCodeMap(String domain, String variable) {
        // The default is an immutable empty map, so callers must not add to the result.
        return Map.of();
    }

    /**
     * The resolved standard name that this provider represents, or null if not bound to a
     * specific standard.
     */
    @Nullable String getStandard();

    /**
     * The resolved version that this provider represents, or null if not version-scoped.
     */
    @Nullable String getVersion();

    /**
     * The Define-XML version, or null when unknown.
     * Default implementation returns null.
     */
    default @Nullable String getDefineVersion() {
        return null;
    }

    /**
     * Resolves the standard model variables for the given table.
     * Default implementation returns {@code null}, meaning no signal.
     */
    default @Nullable List<String> getStandardModelVariables(IDataTable aTable, DatasetResolver aResolver) {
        // These table-aware lookups default to null ("no signal"), which lets callers fall back to
        // other sources instead of concluding there are no variables.
        return null;
    }

    /**
     * Detailed standard model variable metadata for the given table.
     * Default implementation returns {@code null}, meaning no signal.
     */
    default @Nullable List<Map<String, String>> getStandardModelVariablesDetailed(IDataTable aTable,
            DatasetResolver aResolver) {
        return null;
    }

    /**
     * Detailed standard variable metadata for the given table.
     * Default implementation returns {@code null}, meaning no signal.
     */
    default @Nullable List<Map<String, String>> getStandardVariablesDetailed(IDataTable aTable,
            DatasetResolver aResolver) {
        return null;
    }

    /**
     * Returns the dataset class for the given domain, or null when it cannot be resolved.
     */
    default @Nullable String getDatasetClass(String aDomain) {
        return null;
    }

    /**
     * Member-name-aware overload; by default delegates to {@link #getDatasetClass(String)}.
     */
    default @Nullable String getDatasetClass(@Nullable String aMemberName, String aCdiscDomain) {
        // Overloads form a chain from three arguments to two to one. The member name and columns
        // are ignored unless an implementation overrides the richer overload, so overriding only
        // the one-argument form still covers every call.
        return getDatasetClass(aCdiscDomain);
    }

    /**
     * Column-aware overload; by default delegates to {@link #getDatasetClass(String, String)}.
     */
    default @Nullable String getDatasetClass(@Nullable String aMemberName, String aCdiscDomain,
            @Nullable Set<String> aActualColumns) {
        // Drops the column set and delegates down the chain.
        return getDatasetClass(aMemberName, aCdiscDomain);
    }
}
