/*
 * Rewrites the rules packages in a directory so that each operation a rule references is written
 * as a call inside its expressions, and reports in Markdown the operations that could not be
 * inlined. The main test runs the rewrite twice over one file and expects the same bytes. It
 * checks each sample rule, and runs one rewritten rule to show that it still executes. Further
 * tests cover normalizing an operation, printing one as a call, and the non-empty guard added
 * before comparisons.
 */
package net.ralsania.cdisc.core.expr.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.ralsania.cdisc.core.RulePackageLoader;
import net.ralsania.cdisc.core.exec.RuleExecutionStatus;
import net.ralsania.cdisc.core.exec.RuleRunner;
import net.ralsania.cdisc.core.exec.Tables;
import net.ralsania.cdisc.core.expr.CheckExpressionParser;
import net.ralsania.cdisc.core.expr.ExpressionPrinter;
import net.ralsania.cdisc.core.model.Operation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperationInlinerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Eight rules, each for one case: single-use inlining, an operation that needs a library, a
     * variable_exists flag, split_by, an operation used twice, a filter, an expression with no
     * operation, and a structured precondition. The doubled backslash in the text block gives an
     * escaped quote in the JSON.
     */
    private static final String PACKAGE = """
            {"rules": {
              "in-set": {"Core": {"Id": "R1"}, "Outcome": {"Output_Variables": ["USUBJID", "$ids"]},
                "Operations": [{"id": "$ids", "operator": " Distinct ", "name": "USUBJID", "domain": "DM"}],
                "Check": {"expression": "USUBJID not in $ids"}},
              "library": {"Core": {"Id": "R2"},
                "Operations": [{"id": "$expected", "operator": "expected_variables", "domain": "AE"}],
                "Precondition": {"expression": "AESER != \\"N\\""},
                "Check": {"expression": "empty($expected)"}},
              "var-exists": {"Core": {"Id": "R3"}, "Outcome": {"Output_Variables": ["$has_out"]},
                "Operations": [{"id": "$has_out", "operator": "variable_exists", "name": "AEOUT"}],
                "Check": {"expression": "$has_out == false"}},
              "split": {"Core": {"Id": "R4"},
                "Operations": [{"id": "$parts", "operator": "split_by", "name": "AETERM", "delimiter": ";"}],
                "Check": {"expression": "AEDECOD in $parts"}},
              "multi-use": {"Core": {"Id": "R5"},
                "Operations": [{"id": "$dm", "operator": "distinct", "name": "USUBJID", "domain": "DM"}],
                "Check": {"expression": "USUBJID not in $dm or empty($dm)"}},
              "filtered": {"Core": {"Id": "R6"},
                "Operations": [{"id": "$women", "operator": "distinct", "name": "USUBJID", "filter": {"SEX": "F"}}],
                "Check": {"expression": "USUBJID in $women"}},
              "old-style": {"Core": {"Id": "R7"}, "Check": {"expression": "AESEV equal_to MILD"}},
              "structured-pre": {"Core": {"Id": "R8"},
                "Operations": [{"id": "$expected", "operator": "expected_variables", "domain": "AE"}],
                "Precondition": {"all": [{"expression": "AESER != \\"N\\""}]},
                "Check": {"expression": "empty($expected)"}}
            }}""";

    private static JsonNode rule(JsonNode pkg, String key) {
        return pkg.get("rules").get(key);
    }

    private static String checkText(JsonNode rule, String part) {
        return rule.get(part).get("expression").asText();
    }

    @Test
    void commandInlinesOperationsAndReportsTheKeptOnes(@TempDir Path rulesDir) throws IOException {
        Path file = rulesDir.resolve("rules-test.json");
        Files.writeString(file, PACKAGE);

        // The result lists the file names that were rewritten.
        assertEquals(List.of("rules-test.json"), OperationInliner.rewriteDirectory(rulesDir));
        String once = Files.readString(file);
        JsonNode pkg = MAPPER.readTree(once);

        var inSet = rule(pkg, "in-set");
        // $ids becomes a distinct call, with the operator " Distinct " trimmed and lowercased. The
        // Operations member is dropped, and so is "$ids" from Output_Variables.
        assertEquals("USUBJID not in distinct(USUBJID, domain=\"DM\")", checkText(inSet, "Check"));
        assertFalse(inSet.has("Operations"));
        assertEquals("[\"USUBJID\"]", inSet.get("Outcome").get("Output_Variables").toString());

        var library = rule(pkg, "library");
        assertEquals("empty(expected_variables(domain=\"AE\"))", checkText(library, "Check"));
        // Inlining expected_variables puts "library_available() and" in front of the existing
        // precondition.
        assertEquals("library_available() and AESER != \"N\"", checkText(library, "Precondition"));
        assertFalse(library.has("Operations"));

        var varExists = rule(pkg, "var-exists");
        // "$has_out == false" becomes "not exists(AEOUT)". Output_Variables is removed once it
        // holds nothing.
        assertEquals("not exists(AEOUT)", checkText(varExists, "Check"));
        assertFalse(varExists.get("Outcome").has("Output_Variables"));
        var loaded = RulePackageLoader.loadFromString(once).getRules().get("var-exists");
        var result = RuleRunner.execute(loaded, Tables.table("AE", "USUBJID", "S1", "S2"));
        assertEquals(RuleExecutionStatus.EXECUTED, result.getStatus());
        // The AE table has no AEOUT column, so the rewritten rule runs and gives one finding for
        // the two-row table.
        assertEquals(1, result.getViolationCount());

        assertEquals("AEDECOD in split_by(AETERM, delimiter=\";\")", checkText(rule(pkg, "split"), "Check"));
        // The rule that uses $dm twice keeps its operation, and so does the one with a filter. The
        // rule with the structured precondition is left exactly as written.
        assertTrue(rule(pkg, "multi-use").has("Operations"));
        assertTrue(rule(pkg, "filtered").has("Operations"));
        assertEquals("AESEV equal_to MILD", checkText(rule(pkg, "old-style"), "Check"));
        assertEquals(MAPPER.readTree(PACKAGE).get("rules").get("structured-pre"), rule(pkg, "structured-pre"));

        String report = OperationInliner.residualMarkdown(rulesDir);
        // Three operations are kept: one in R5, and one each in R6 and R8.
        assertTrue(report.contains("Total retained operations: **3**."), report);
        assertTrue(report.contains("| multi-use | 1 | R5 |"), report);
        assertTrue(report.contains("| host-rule-not-native (legacy fallback) | 2 | R6, R8 |"), report);

        // A second run must leave the file byte for byte the same.
        OperationInliner.rewriteDirectory(rulesDir);
        assertEquals(once, Files.readString(file));
    }

    @Test
    void normalizeRefusesAnUnknownOperatorOrABlankId() {
        var op = Operation.builder().id("$x").operator(" SPLIT_BY ").name("AETERM").build();
        // normalize trims and lowercases the operator in a new operation and leaves the given one
        // as it was.
        assertEquals("split_by", OperationExpressionParser.normalize(op).getOperator());
        assertEquals(" SPLIT_BY ", op.getOperator());
        // "max" and a blank id are both refused.
        assertThrows(IllegalArgumentException.class,
                () -> OperationExpressionParser.normalize(op.toBuilder().operator("max").build()));
        assertThrows(IllegalArgumentException.class,
                () -> OperationExpressionParser.normalize(op.toBuilder().id(" ").build()));
    }

    @Test
    void printWritesSetFieldsAndRefusesAFilter() {
        var op = Operation.builder().id("$x").operator("distinct").name("AESEQ").domain("AE")
                .group(List.of("USUBJID", "AETERM")).build();
        // The name is printed as the positional argument, then domain, then group as an unquoted
        // list. An operation with no fields prints as an empty call.
        assertEquals("distinct(AESEQ, domain=\"AE\", group=[USUBJID, AETERM])", OperationExpressionPrinter.print(op));
        assertEquals("study_domains()", OperationExpressionPrinter.print(Operation.builder().operator("study_domains").build()));
        // A filter cannot be printed, so null comes back, and that is why the filtered rule keeps
        // its operation.
        assertNull(OperationExpressionPrinter.print(op.toBuilder().filter(Map.of("AESER", "Y")).build()));
    }

    @Test
    void guardSkipsLiteralLeftSidesAndIsStable() {
        // Comparisons with a column on the left get non_empty(column) joined by "and" inside their
        // own group. The literal-left "1 == AESEQ" is not guarded, and neither is AESER != "Y".
        var guarded = NonEmptyGuardInliner.guard(CheckExpressionParser.parse(
                "AESTDY < 1 and (AESEV == \"X\" or not 1 == AESEQ) and AESER != \"Y\""));
        assertEquals("non_empty(AESTDY) and AESTDY < 1 and (non_empty(AESEV) and AESEV == \"X\" or not 1 == AESEQ)"
                + " and AESER != \"Y\"", ExpressionPrinter.print(guarded));
        // Guarding an already guarded tree changes nothing, so no guard is doubled.
        assertEquals(guarded, NonEmptyGuardInliner.guard(guarded));
    }
}
