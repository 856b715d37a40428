/*
 * Checks rules whose Check or Precondition is written as expression strings. The loader keeps the
 * parsed expression and lowers it to the same condition tree as an equivalent condition rule, and
 * running both rules yields the same violations. The tests also pin down the failure paths. Mixing
 * leaf kinds, or a parse error in either section, sets a load error and leaves no Check. An
 * expression with no lowering leaves its tree null, and the run is SKIPPED.
 */
package net.ralsania.cdisc.core.exec;

import static net.ralsania.cdisc.core.exec.RuleRunnerTest.AE;
import static net.ralsania.cdisc.core.exec.RuleRunnerTest.inline;
import static net.ralsania.cdisc.core.exec.Tables.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import net.ralsania.cdisc.core.expr.CheckExpressionParser;
import net.ralsania.cdisc.core.model.Rule;
import net.ralsania.datatable.IDataTable;

import org.junit.jupiter.api.Test;

class ExpressionRuleTest {

    @Test
    void expressionRuleLowersAndFindsWhatTheConditionRuleFinds() throws IOException {
        // The two expression leaves sit under all, and the second one combines in, not, a regex
        // and a column-to-column comparison.
        var expression = inline("""
                {"Outcome": {"Output_Variables": ["AESEQ", "AETERM"]}, "Check": {"all": [
                  {"expression": "AESER == \\"Y\\""},
                  {"expression": "AESEV in [\\"MILD\\", \\"SEVERE\\"] and not matches_regex(AETERM, \\"^H\\") and AESTDY > AEENDY"}]}}""");
        // value_is_literal is set wherever the expression uses a string literal, while the bare
        // AEENDY stays a column reference, since the trees must compare equal.
        var condition = inline("""
                {"Outcome": {"Output_Variables": ["AESEQ", "AETERM"]}, "Check": {"all": [
                  {"name": "AESER", "operator": "equal_to", "value": "Y", "value_is_literal": true},
                  {"all": [{"name": "AESEV", "operator": "is_contained_by", "value": ["MILD", "SEVERE"], "value_is_literal": true},
                           {"not": {"name": "AETERM", "operator": "matches_regex", "value": "^H", "value_is_literal": true}},
                           {"name": "AESTDY", "operator": "greater_than", "value": "AEENDY"}]}]}}""");

        // Expression leaves under all are joined by and into one expression, with the second leaf
        // kept in parentheses.
        assertEquals(CheckExpressionParser.parse("AESER == \"Y\" and (AESEV in [\"MILD\", \"SEVERE\"]"
                + " and not matches_regex(AETERM, \"^H\") and AESTDY > AEENDY)"), expression.getCheckExpr());
        // The lowered tree must equal the hand-written one, so both rules run as the same
        // condition.
        assertEquals(condition.getCheck(), expression.getCheck());
        // AE is RuleRunnerTest's shared table, on which this check finds two violations.
        var result = RuleRunner.execute(expression, AE);
        assertEquals(2, result.getViolationCount());
        assertEquals(RuleRunner.execute(condition, AE).getViolations(), result.getViolations());
    }

    @Test
    void numberListsAndNullComparisonsSelectTheirRows() throws IOException {
        // A list of numbers works in an expression and in a condition value alike; the expected
        // row numbers come from RuleRunnerTest's AE table.
        assertEquals(List.of(1L, 2L, 3L), rows(inline("{\"Check\": {\"expression\": \"AESEQ in [1, 2]\"}}"), AE));
        assertEquals(List.of(2L), rows(inline("{\"Check\": {\"name\": \"AESEQ\", \"operator\": \"is_contained_by\", \"value\": [2]}}"), AE));

        var ae = table("AE", "AESEQ,AEENDTC", "1,", "2,2026-01-01");
        // An empty AEENDTC counts as null, so == null selects the first row and != null the
        // second.
        assertEquals(List.of(1L), rows(inline("{\"Check\": {\"expression\": \"AEENDTC == null\"}}"), ae));
        assertEquals(List.of(2L), rows(inline("{\"Check\": {\"expression\": \"AEENDTC != null\"}}"), ae));
    }

    private static List<Long> rows(Rule rule, IDataTable table) {
        // Collects each violation's row number in the order the result lists them.
        return RuleRunner.execute(rule, table).getViolations().stream().map(Violation::getRowNumber).toList();
    }

    @Test
    void mixedOrUnparsableChecksGiveALoadError() throws IOException {
        // One any node that holds both an expression leaf and a condition leaf gives this exact
        // error and no check.
        var mixed = inline("""
                {"Check": {"any": [{"expression": "AESER == \\"Y\\""}, {"name": "AESEV", "operator": "empty"}]}}""");
        assertEquals("Check: mixes expression and condition leaves", mixed.getLoadError());
        assertNull(mixed.getCheck());

        // Both sections fail to parse, and the error names Check at position 8, which is the end
        // of the eight-character text AESER ==.
        var unparsable = inline("""
                {"Check": {"expression": "AESER =="}, "Precondition": {"expression": "AESEV =="}}""");
        assertTrue(unparsable.getLoadError().startsWith("Check: unexpected end of expression at position 8"));
        // A rule with a load error runs as SKIPPED rather than failing.
        assertEquals(RuleExecutionStatus.SKIPPED, RuleRunner.execute(unparsable, AE).getStatus());

        // A Precondition that does not parse also leaves the Check null, even though the Check
        // itself parsed.
        var badPrecondition = inline("""
                {"Check": {"expression": "AESER == \\"Y\\""}, "Precondition": {"expression": "in"}}""");
        assertTrue(badPrecondition.getLoadError().startsWith("Precondition: "));
        assertNull(badPrecondition.getCheck());
    }

    @Test
    void expressionThatDoesNotLowerIsSkipped() throws IOException {
        // var_label has no condition form, so the expression is kept while the tree stays null,
        // with no load error, and the run is SKIPPED.
        var check = inline("{\"Check\": {\"expression\": \"var_label(AETERM) == \\\"x\\\"\"}}");
        assertNotNull(check.getCheckExpr());
        assertNull(check.getCheck());
        assertNull(check.getLoadError());
        assertEquals(RuleExecutionStatus.SKIPPED, RuleRunner.execute(check, AE).getStatus());

        // Here the Check lowers but the Precondition does not, and the rule is still skipped
        // rather than run without its precondition.
        var gated = inline("""
                {"Check": {"expression": "empty(AETERM)"}, "Precondition": {"expression": "library_available()"}}""");
        assertNotNull(gated.getCheck());
        assertNull(gated.getPrecondition());
        assertEquals(RuleExecutionStatus.SKIPPED, RuleRunner.execute(gated, AE).getStatus());
    }
}
