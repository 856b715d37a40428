/*
 * Checks the row-wise evaluator. Each case parses a JSON condition, evaluates it over a four-row
 * AE table, and compares the matching rows as a comma-separated list of zero-based indices. The
 * cases cover equality, emptiness, regex with prefix and suffix, containment, numeric and length
 * comparison, column and dataset existence, all, any and not, variables, name placeholders, and an
 * operator the evaluator does not handle.
 */
package net.ralsania.cdisc.core.exec;

import static net.ralsania.cdisc.core.exec.Tables.check;
import static net.ralsania.cdisc.core.exec.Tables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.ralsania.datatable.IDataTable;

import org.junit.jupiter.api.Test;

class CheckEvaluatorTest {

    /**
     * Row 2 has an empty AETERM and AESTDY, and row 3 has mixed-case and lower-case text, which
     * separate the case-sensitive operators from the case-insensitive ones.
     */
    private static final IDataTable AE = table("AE", "DOMAIN,USUBJID,AESEQ,AETERM,AEDECOD,AESEV,AESTDY",
            "AE,S1,1,HEADACHE,HEADACHE,MILD,5",
            "AE,S1,2,NAUSEA,VOMITING,SEVERE,12",
            "AE,S2,1,,RASH,MODERATE,",
            "AE,S3,1,Fever,FEVER,severe,30");

    private static final IDataTable DM = table("DM", "USUBJID,AGE", "S1,40");

    /**
     * With domainPrefix AE, names such as --SEV and ${DOMAIN}TERM resolve; the resolver knows only
     * DM, so LB counts as a missing dataset.
     */
    private static final EvaluationContext CTX = EvaluationContext.builder()
            .table(AE)
            .domainPrefix("AE")
            .datasetResolver(name -> name.equals("DM") ? DM : null)
            .build();

    private static String rows(String json) {
        return rows(json, CTX);
    }

    /**
     * Turns the BitSet of matching rows into text such as 1,3; an empty string means no row
     * matched.
     */
    private static String rows(String json, EvaluationContext ctx) {
        BitSet bits = CheckEvaluator.evaluate(check(json), ctx);
        return bits.stream().mapToObj(Integer::toString).collect(Collectors.joining(","));
    }

    @Test
    void equalityAgainstALiteralAndAnotherColumn() {
        // Only row 1 is exactly SEVERE; the case-insensitive form also takes the lower-case severe
        // on row 3.
        assertEquals("1", rows("{\"name\": \"AESEV\", \"operator\": \"equal_to\", \"value\": \"SEVERE\"}"));
        assertEquals("1,3", rows("{\"name\": \"AESEV\", \"operator\": \"equal_to_case_insensitive\", \"value\": \"Severe\"}"));
        // A value that names a column compares column to column unless value_is_literal is set:
        // AETERM equals AEDECOD only on row 0, and no AETERM is the literal text AEDECOD.
        assertEquals("0", rows("{\"name\": \"AETERM\", \"operator\": \"equal_to\", \"value\": \"AEDECOD\"}"));
        assertEquals("", rows("{\"name\": \"AETERM\", \"operator\": \"equal_to\", \"value\": \"AEDECOD\", \"value_is_literal\": true}"));
        // Row 2 counts as not equal, because its empty AETERM differs from RASH.
        assertEquals("1,2,3", rows("{\"name\": \"AETERM\", \"operator\": \"not_equal_to\", \"value\": \"AEDECOD\"}"));
    }

    @Test
    void emptiness() {
        // Only row 2 has an empty AETERM, and only row 2 has an empty AESTDY.
        assertEquals("2", rows("{\"name\": \"AETERM\", \"operator\": \"empty\"}"));
        assertEquals("0,1,3", rows("{\"name\": \"AESTDY\", \"operator\": \"non_empty\"}"));
    }

    @Test
    void regexWithPrefixAndSuffix() {
        // ^[A-Z]+$ fails on row 2's empty AETERM and on Fever, yet not_matches_regex selects only
        // row 3, so the empty value matches neither operator.
        assertEquals("0,1", rows("{\"name\": \"AETERM\", \"operator\": \"matches_regex\", \"value\": \"^[A-Z]+$\"}"));
        assertEquals("3", rows("{\"name\": \"AETERM\", \"operator\": \"not_matches_regex\", \"value\": \"^[A-Z]+$\"}"));
        // A prefix of 2 tests HE, NA, the empty value and Fe, so only row 0 matches; a suffix of 2
        // on AEDECOD tests HE, NG, SH and ER, so only row 1 matches.
        assertEquals("0", rows("{\"name\": \"AETERM\", \"operator\": \"prefix_matches_regex\", \"value\": \"^HE$\", \"prefix\": 2}"));
        assertEquals("1", rows("{\"name\": \"AEDECOD\", \"operator\": \"suffix_matches_regex\", \"value\": \"^NG$\", \"suffix\": 2}"));
    }

    @Test
    void containmentWithAnArrayValue() {
        // MILD on row 0 and MODERATE on row 2 are in the list; the case-insensitive list [Severe]
        // takes SEVERE and severe; only HEADACHE and NAUSEA contain an A.
        assertEquals("0,2", rows("{\"name\": \"AESEV\", \"operator\": \"is_contained_by\", \"value\": [\"MILD\", \"MODERATE\"]}"));
        assertEquals("1,3", rows("{\"name\": \"AESEV\", \"operator\": \"is_not_contained_by\", \"value\": [\"MILD\", \"MODERATE\"]}"));
        assertEquals("1,3", rows("{\"name\": \"AESEV\", \"operator\": \"is_contained_by_case_insensitive\", \"value\": [\"Severe\"]}"));
        assertEquals("0,1", rows("{\"name\": \"AETERM\", \"operator\": \"contains\", \"value\": \"A\"}"));
    }

    @Test
    void numericAndLengthComparison() {
        // AESTDY values 5, 12, empty and 30 give rows 1 and 3 above 10; the string 12 still
        // compares as a number, and the empty row 2 matches neither test.
        assertEquals("1,3", rows("{\"name\": \"AESTDY\", \"operator\": \"greater_than\", \"value\": 10}"));
        assertEquals("0,1", rows("{\"name\": \"AESTDY\", \"operator\": \"less_than_or_equal_to\", \"value\": \"12\"}"));
        // HEADACHE has 8 characters and NAUSEA 6, while Fever, at exactly 5, is not longer than 5.
        assertEquals("0,1", rows("{\"name\": \"AETERM\", \"operator\": \"longer_than\", \"value\": 5}"));
    }

    @Test
    void existenceOfColumnsDottedColumnsAndDatasets() {
        // Existence tests set either every row or none.
        assertEquals("0,1,2,3", rows("{\"name\": \"AESEV\", \"operator\": \"exists\"}"));
        assertEquals("", rows("{\"name\": \"AEOUT\", \"operator\": \"exists\"}"));
        // --DECOD takes the AE prefix and becomes AEDECOD.
        assertEquals("0,1,2,3", rows("{\"name\": \"--DECOD\", \"operator\": \"var_exists\"}"));
        // A dotted name looks the column up in the dataset the resolver returns; DM has AGE but
        // not SEX.
        assertEquals("0,1,2,3", rows("{\"name\": \"DM.AGE\", \"operator\": \"exists\"}"));
        assertEquals("0,1,2,3", rows("{\"name\": \"DM.SEX\", \"operator\": \"not_exists\"}"));
        assertEquals("0,1,2,3", rows("{\"name\": \"DM\", \"operator\": \"ds_exists\"}"));
        assertEquals("", rows("{\"name\": \"LB\", \"operator\": \"ds_exists\"}"));
        assertEquals("0,1,2,3", rows("{\"name\": \"LB\", \"operator\": \"ds_not_exists\"}"));
    }

    @Test
    void allAnyAndNotCombineRows() {
        // Case-insensitive SEVERE gives rows 1 and 3, AESTDY under 20 gives rows 0 and 1, and
        // their intersection is row 1.
        assertEquals("1", rows("""
                {"all": [{"name": "AESEV", "operator": "equal_to_case_insensitive", "value": "SEVERE"},
                         {"name": "AESTDY", "operator": "less_than", "value": 20}]}"""));
        // MILD gives row 0 and AESTDY over 10 gives rows 1 and 3, for a union of 0,1,3.
        assertEquals("0,1,3", rows("""
                {"any": [{"name": "AESEV", "operator": "equal_to", "value": "MILD"},
                         {"name": "AESTDY", "operator": "greater_than", "value": 10}]}"""));
        assertEquals("0,1,3", rows("{\"not\": {\"name\": \"AETERM\", \"operator\": \"empty\"}}"));
        // An empty all holds on every row and an empty any on none, as an empty conjunction and an
        // empty disjunction do.
        assertEquals("0,1,2,3", rows("{\"all\": []}"));
        assertEquals("", rows("{\"any\": []}"));
    }

    @Test
    void variablesPlainAndLazy() {
        // $limit is lazy and yields 20, which exceeds AESTDY on rows 0 and 1 only; the list
        // $severities leaves out the lower-case severe on row 3.
        var ctx = CTX.toBuilder().variables(Map.of(
                "$limit", (LazyValue<String>) () -> "20",
                "$severities", List.of("SEVERE", "MILD"))).build();
        assertEquals("0,1", rows("{\"name\": \"$limit\", \"operator\": \"greater_than\", \"value\": \"AESTDY\"}", ctx));
        assertEquals("0,1", rows("{\"name\": \"AESEV\", \"operator\": \"is_contained_by\", \"value\": \"$severities\"}", ctx));
        // An unknown variable selects no row, even with empty.
        assertEquals("", rows("{\"name\": \"$unknown\", \"operator\": \"empty\"}", ctx));
    }

    @Test
    void placeholderAndDomainPrefixNames() {
        // ${DOMAIN}TERM becomes AETERM, which is NAUSEA on row 1; --SEV becomes AESEV, which is
        // MILD on row 0.
        assertEquals("1", rows("{\"name\": \"${DOMAIN}TERM\", \"operator\": \"equal_to\", \"value\": \"NAUSEA\"}"));
        assertEquals("0", rows("{\"name\": \"--SEV\", \"operator\": \"equal_to\", \"value\": \"MILD\"}"));
    }

    @Test
    void unknownOperatorMatchesNoRow() {
        // An operator outside the evaluator's handling selects no row instead of throwing.
        assertEquals("", rows("{\"name\": \"AESEV\", \"operator\": \"is_unique_set\"}"));
    }
}
