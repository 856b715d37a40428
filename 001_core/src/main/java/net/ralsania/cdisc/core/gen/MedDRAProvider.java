/*
 * Lookups against a MedDRA dictionary whose version getVersion reports. They cover code and term
 * validation, name resolution by level code, and membership checks between the LLT, PT, HLT and
 * SOC levels.
 */
package net.ralsania.cdisc.core.gen;

public interface MedDRAProvider {
    String getVersion();

    boolean isValidPTCode(String ptCode);

    String getPreferredTerm(String ptCode);

    String getPreferredTermCode(String preferredTerm);

    boolean isValidPreferredTerm(String preferredTerm);

    String getLLTName(String lltCode);

    boolean isLLTUnderPT(String lltCode, String ptCode);

    String getHLTName(String hltCode);

    boolean isPTUnderHLT(String ptCode, String hltCode);

    String getHLGTName(String hlgtCode);

    String getSOCName(String socCode);

    boolean isPTUnderSOC(String ptCode, String socCode);
}
