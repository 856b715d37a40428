/*
 * Interface for fetching Define-XML metadata. Lookups are keyed by dataset name, variable name,
 * where-clause id or codelist id, and most results come back as lists of string-keyed maps.
 */
package net.ralsania.cdisc.core.gen;

import java.util.List;
import java.util.Map;

import net.ralsania.cdisc.define.MetaDataVersion;

import org.jspecify.annotations.Nullable;

public interface DefineXMLProvider {
    Map<String, String> getDatasetMetadata(String datasetName);

    List<Map<String, String>> getVariables(String datasetName);

    List<Map<String, String>> getValueLevelMetadata(String datasetName, String variableName);

    List<Map<String, String>> getWhereClauseConditions(String whereClauseId);

    List<Map<String, String>> getCodelistTerms(String codelistId);

    List<String> getDatasetNames();

    List<String> getKeyVariables(String datasetName);

    /**
     * Returns null by default, so callers must handle a missing MetaDataVersion.
     */
    default @Nullable MetaDataVersion metaDataVersion() { return null; }
}
