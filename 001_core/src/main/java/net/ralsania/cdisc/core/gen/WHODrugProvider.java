/*
 * Lookups against a WHODrug dictionary: drug name validation, the ATC codes and text for a drug,
 * and whether a drug falls under an ATC code.
 */
package net.ralsania.cdisc.core.gen;

import java.util.List;

public interface WHODrugProvider {
    String getVersion();

    boolean isValidDrugName(String drugName);

    List<String> getATCCodes(String drugName);

    boolean isValidATCCode(String atcCode);

    String getATCText(String atcCode);

    boolean isDrugUnderATC(String drugName, String atcCode);
}
