package net.ralsania.cdisc.core.exec;

import java.util.List;
import java.util.Map;

import net.ralsania.datatable.IDataTable;

/*
  Adapter interface for accessing library metadata in operation execution.
*/
public interface LibraryMetadataProvider {

  /*
    Returns CDISC-required variables for a domain.
  */
  List<String> getRequiredVariables(String domain);

  /*
    Returns all CDISC-defined variables for a domain.
  */
  List<String> getExpectedVariables(String domain);

  /*
    Returns the order of variables for a domain.
  */
  List<String> getColumnOrder(String domain);

  /*
    Returns the ordered variable list from the model for the domain.
  */
  List<String> getModelColumnOrder(String domain);

  /*
    Returns true if the domain is custom (not in the CDISC standard).
  */
  boolean isDomainCustom(String domain);

  /*
    Returns the terms of a codelist.
  */
  List<String> getCodelistTerms(String codelistCode);

  /*
    Returns variable metadata for a specific domain/variable combination.
  */
  Map<String, String> getVariableMetadata(String domain, String variable);

  /*
    Returns metadata for all variables in a domain.
  */
  List<Map<String, String>> getDomainVariables(String domain);

  /*
    Returns metadata for all variables in the model class for a domain.
    Returns an empty list by default.
  */
  default List<Map<String, String>> getModelVariables(String domain) {
    // Implementations that don't override this report no model variables rather than failing.
    return List.of();
  }

  /*
    Returns the published CT packages. Returns an empty list by default.
  */
  default List<String> getPublishedCtPackages() {
    // Implementations that don't override this report no published CT packages.
    return List.of();
  }

  /*
    Returns dataset-level metadata for a domain.
  */
  Map<String, String> getDatasetMetadata(String domain);

  /*
    Returns whether a codelist is extensible.
  */
  boolean isCodelistExtensible(String codelistCode);

  /*
    Returns term mappings for a codelist.
  */
  Map<String, String> getCodelistTermMappings(String codelistCode);

  /** Returns the standard type, e.g. "SDTMIG", "SENDIG", "ADAM". */
  String getStandard();

  /** Returns the raw standard version string, e.g. "3.4". */
  String getVersion();

  /**
   * Returns the Define-XML version, or null if not available.
   */
  default String getDefineVersion() {
    // Callers must handle null, which stands for no Define-XML version.
    return null;
  }

  /*
    Returns the standard model variable names for a table, or null if not available.
  */
  default List<String> getStandardModelVariables(IDataTable table, DatasetResolver resolver) {
    // Null here means no model is available, which is different from an empty list.
    return null;
  }

  /*
    Returns the per-variable standard model metadata for a table, or null if not available.
  */
  default List<Map<String, String>> getStandardModelVariablesDetailed(IDataTable table, DatasetResolver resolver) {
    // Null means unavailable, as in getStandardModelVariables.
    return null;
  }

  /*
    Returns the dataset class (e.g., "FINDINGS", "EVENTS", "INTERVENTIONS") for the
    given CDISC domain, or null if not found.
  */
  default String getDatasetClass(String cdiscDomain) {
    // Null when no class is known; callers must check for it.
    return null;
  }

  /*
    Returns the dataset class for a member name and CDISC domain.
    By default only the CDISC domain is used.
  */
  default String getDatasetClass(String memberName, String cdiscDomain) {
    // Ignores memberName. An implementation overriding only the one-argument form changes the
    // result of this one too.
    return getDatasetClass(cdiscDomain);
  }
}
