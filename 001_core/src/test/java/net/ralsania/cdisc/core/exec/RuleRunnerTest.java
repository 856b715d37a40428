/*
 * Runs single rules against a fixed in-memory AE table and checks the result's status, message,
 * counts, row numbers and output values. Rules come either from the sample rules package under the
 * repository root or from inline JSON wrapped as a one-rule package. A RELREC join is fed through
 * a dataset map, and the error cap is changed through a system property that is restored
 * afterwards. Other tests cover domain scope matching and capture the example program's standard
 * output.
 */
package net.ralsania.cdisc.core.exec;

import static net.ralsania.cdisc.core.exec.Tables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.ralsania.cdisc.core.RulePackageLoader;
import net.ralsania.cdisc.core.model.Rule;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.MemoryDataTable;
import net.ralsania.datatable.impl.MemoryDataTable.Column;

import org.junit.jupiter.api.Test;

/** Runs from the repository root (see the module's surefire settings), as the example program does. */
class RuleRunnerTest {

    /**
     * In rows 2 (10 after 8) and 3 (4 after 2) AESTDY is greater than AEENDY, but not in row 1 (3,
     * 5). Only AEDECOD carries a label, a type and a length of 200.
     */
    static final IDataTable AE = new MemoryDataTable("AE", "Adverse Event", List.of(
            new Column("DOMAIN"), new Column("USUBJID"), new Column("AESEQ"), new Column("AETERM"),
            new Column("AEDECOD", "Dictionary-Derived Term for the Adverse Event", "string", 200, null),
            new Column("AESEV"), new Column("AESER"), new Column("AESTDY"), new Column("AEENDY")),
            List.of("AE,S1,1,HEADACHE,Headache,MILD,N,3,5".split(","),
                    "AE,S1,2,NAUSEA,Nausea,MILD,Y,10,8".split(","),
                    "AE,S2,1,RASH,Rash,SEVERE,Y,4,2".split(",")));

    /**
     * Reads the whole combined package on each call, with the path taken relative to the working
     * directory.
     */
    static Rule sample(String id) throws IOException {
        return RulePackageLoader.loadCombined(Path.of("rules/rules-sdtmig-3-4.json")).getRules().get(id);
    }

    static Rule inline(String ruleJson) throws IOException {
        // Wraps the rule JSON as rule "r" of a package and returns that rule.
        return RulePackageLoader.loadFromString("{\"rules\": {\"r\": " + ruleJson + "}}").getRules().get("r");
    }

    @Test
    void rowLevelRuleGivesRowsAndOutputVariables() throws IOException {
        // The recorder is turned on before the run, and disable hands back the backend used for
        // each rule id.
        NativeExecutionRecorder.enable();
        var result = RuleRunner.execute(sample("CORE-000001"), AE);

        assertEquals(Map.of("CORE-000001", NativeExecutionRecorder.Backend.NATIVE), NativeExecutionRecorder.disable());
        assertEquals("CORE-000001", result.getRuleId());
        assertEquals(RuleExecutionStatus.EXECUTED, result.getStatus());
        assertEquals("--STDY is after --ENDY", result.getMessage());
        assertEquals(3, result.getTotalRows());
        assertEquals(2, result.getViolationCount());
        // Row numbers count from 1, so the NAUSEA and RASH rows are 2 and 3.
        assertEquals(List.of(2L, 3L), result.getViolations().stream().map(Violation::getRowNumber).toList());
        // Output values keep the rule's order and its "--" names rather than the AE names, and
        // they come from row 2 (10 after 8).
        assertEquals(List.of("--SEQ", "--STDY", "--ENDY"), List.copyOf(result.getViolations().getFirst().getValues().keySet()));
        assertEquals(Map.of("--SEQ", "2", "--STDY", "10", "--ENDY", "8"), result.getViolations().getFirst().getValues());
    }

    @Test
    void datasetAndVariableLevelRulesGiveOneFinding() throws IOException {
        var dataset = RuleRunner.execute(sample("CORE-000002"), AE);
        assertEquals(1, dataset.getViolationCount());
        // A dataset-level finding carries row number 0.
        assertEquals(0, dataset.getViolations().getFirst().getRowNumber());
        assertEquals(Map.of("dataset_name", "AE", "dataset_label", "Adverse Event"), dataset.getViolations().getFirst().getValues());

        var variable = RuleRunner.execute(sample("CORE-000003"), AE);
        assertEquals(1, variable.getViolationCount());
        assertEquals("AEDECOD", variable.getViolations().getFirst().getValues().get("variable_name"));

        // A table with no rows still gives one finding when record_count equal_to 0 holds.
        var emptyTable = RuleRunner.execute(inline("{\"Check\": {\"name\": \"record_count\", \"operator\": \"equal_to\", \"value\": 0}}"),
                table("CM", "CMSEQ"));
        assertEquals(1, emptyTable.getViolationCount());
    }

    @Test
    void existenceChecksGiveOneDatasetFinding() throws IOException {
        var cm = table("CM", "DOMAIN,CMSEQ,CMDOSE", "CM,1,5", "CM,2,");
        // "--DOSE" is read as CMDOSE, and a true existence check gives one finding however many
        // rows there are, even though row 2 has no dose.
        assertEquals(0, RuleRunner.execute(inline("{\"Check\": {\"name\": \"--DOSE\", \"operator\": \"not_exists\"}}"), cm).getViolationCount());
        assertEquals(1, RuleRunner.execute(inline("{\"Check\": {\"name\": \"--DOSE\", \"operator\": \"exists\"}}"), cm).getViolationCount());

        // Without a dataset map, EX counts as absent, and the finding carries only the requested
        // dataset_name.
        var noEx = RuleRunner.execute(inline("""
                {"Outcome": {"Output_Variables": ["dataset_name"]}, "Check": {"name": "EX", "operator": "ds_not_exists"}}"""), AE);
        assertEquals(List.of(new Violation(0, Map.of("dataset_name", "AE"))), noEx.getViolations());
    }

    @Test
    void preconditionNarrowsTheRows() throws IOException {
        var result = RuleRunner.execute(sample("CORE-000004"), AE);
        // Of the two rows that have STDY after ENDY, the precondition leaves only row 2.
        assertEquals(List.of(2L), result.getViolations().stream().map(Violation::getRowNumber).toList());
    }

    @Test
    void errorCapLimitsTheKeptViolations() throws IOException {
        // The previous value is kept so that the finally block can restore or clear it for the
        // other tests.
        var before = System.getProperty(EngineLimits.PROP);
        System.setProperty(EngineLimits.PROP, "1");
        try {
            var result = RuleRunner.execute(inline("{\"Check\": {\"name\": \"AESEQ\", \"operator\": \"non_empty\"}}"), AE);
            // All three rows break non_empty, so the count stays 3 while only one violation is
            // kept.
            assertEquals(3, result.getViolationCount());
            assertEquals(1, result.getViolations().size());
        } finally {
            if (before == null) System.clearProperty(EngineLimits.PROP);
            else System.setProperty(EngineLimits.PROP, before);
        }
    }

    @Test
    void relrecReferenceResolvesThroughADatasetMap() throws IOException {
        var lb = table("LB", "USUBJID,LBSEQ,LBTESTCD,LBNRIND", "S1,1,ALT,NORMAL", "S2,1,ALT,HIGH");
        var relrec = table("RELREC", "RDOMAIN,USUBJID,IDVAR,IDVARVAL,RELID",
                "AE,S1,AESEQ,2,R1", "LB,S1,LBSEQ,1,R1", "AE,S2,AESEQ,1,R2", "LB,S2,LBSEQ,1,R2");
        Map<String, IDataTable> datasets = Map.of("AE", AE, "LB", lb, "RELREC", relrec);

        // Through R1, AE row 2 (S1, AESEQ 2) reaches LB row S1 LBSEQ 1, with ALT and NORMAL.
        var result = RuleRunner.execute(sample("CORE-000005"), AE, datasets::get);

        assertEquals(1, result.getViolationCount());
        assertEquals(Map.of("AESEQ", "2", "**TESTCD", "ALT", "**NRIND", "NORMAL"), result.getViolations().getFirst().getValues());
        // Without the dataset map the same rule finds nothing.
        assertEquals(0, RuleRunner.execute(sample("CORE-000005"), AE).getViolationCount());
    }

    @Test
    void scopeIncludesExcludesAndAll() throws IOException {
        // A rule with no Scope matches any domain, and the domain names are compared without
        // regard to case.
        assertTrue(ScopeMatcher.matchesDomain(inline("{}"), "AE"));
        assertTrue(ScopeMatcher.matchesDomain(sample("CORE-000001"), "LB"));
        assertTrue(ScopeMatcher.matchesDomain(sample("CORE-000006"), "dm"));
        assertFalse(ScopeMatcher.matchesDomain(sample("CORE-000006"), "AE"));
        var excluding = inline("{\"Scope\": {\"Domains\": {\"Include\": [\"ALL\"], \"Exclude\": [\"SUPPAE\"]}}}");
        assertFalse(ScopeMatcher.matchesDomain(excluding, "suppae"));
        assertTrue(ScopeMatcher.matchesDomain(excluding, "AE"));
    }

    @Test
    void allRulesSingleTableRunsTheRulesOfTheDomain() throws IOException {
        var out = new ByteArrayOutputStream();
        var stdout = System.out;
        // Standard output is captured with autoflush, and the finally block restores it even when
        // the example throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            RuleRunnerExample.allRulesSingleTable(AE, "AE");
        } finally {
            System.setOut(stdout);
        }
        // Keeps each line up to and including its first ']', which is the bracketed rule id. A
        // line with no ']' becomes empty.
        var lines = out.toString(StandardCharsets.UTF_8).lines().map(l -> l.substring(0, l.indexOf(']') + 1)).toList();
        assertEquals(List.of("[CORE-000001]", "[CORE-000002]", "[CORE-000003]", "[CORE-000004]", "[CORE-000011]"), lines);
    }

    @Test
    void ruleWithOperationsOrWithoutCheckIsSkipped() throws IOException {
        // A rule that has Operations is skipped and reports no violations, and so is a rule with
        // no Check.
        var result = RuleRunner.execute(sample("CORE-000007"), AE);
        assertEquals(RuleExecutionStatus.SKIPPED, result.getStatus());
        assertFalse(result.hasViolations());
        assertEquals(RuleExecutionStatus.SKIPPED, RuleRunner.execute(inline("{}"), AE).getStatus());
    }

    @Test
    void invalidRegexGivesError() throws IOException {
        // The unclosed "[" makes the pattern fail to compile, which gives ERROR status with the
        // regex library's message and no violations.
        var result = RuleRunner.execute(inline("{\"Check\": {\"name\": \"AETERM\", \"operator\": \"matches_regex\", \"value\": \"[\"}}"), AE);
        assertEquals(RuleExecutionStatus.ERROR, result.getStatus());
        assertTrue(result.getMessage().contains("Unclosed character class"));
        assertTrue(result.getViolations().isEmpty());
    }
}
