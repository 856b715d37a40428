/*
 * Checks that the loader reads a file or string into rules keyed by name in file order, binds the
 * capitalised sections, and builds Check and Precondition into trees of all, any, not and leaf
 * nodes. It also pins down how failures behave. A malformed Check becomes a load error on its own
 * rule while its siblings still load. An unknown operator survives as a leaf with a null operator.
 * Invalid JSON or a missing file throws IOException.
 */
package net.ralsania.cdisc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.ralsania.cdisc.core.model.CheckConditionAll;
import net.ralsania.cdisc.core.model.CheckConditionAny;
import net.ralsania.cdisc.core.model.CheckConditionLeaf;
import net.ralsania.cdisc.core.model.CheckConditionNot;
import net.ralsania.cdisc.core.model.CheckOperator;
import net.ralsania.cdisc.core.model.RuleType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulePackageLoaderTest {

    @Test
    void loadsRulesInFileOrderWithTheirConditionTrees(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("rules-test.json");
        // The JSON carries extra keys such as generated and Status, plus an unknown precondition
        // operator, and none of them may stop loading; z-rule is written before a-rule so that
        // file order differs from sorted order.
        Files.writeString(file, """
                {"generated": "today", "rules": {
                  "z-rule": {
                    "Core": {"Id": "CORE-000002", "Status": "Published"},
                    "Rule_Type": "Record Data",
                    "Scope": {"Domains": {"Include": ["AE"]}},
                    "Outcome": {"Message": "bad", "Output_Variables": ["AESEQ"]},
                    "Operations": [{"id": "$max", "operator": "max", "name": "AESEQ", "group": ["USUBJID"]}],
                    "Check": {"all": [
                      {"name": "AESEV", "operator": "equal_to", "value": "SEVERE", "value_is_literal": true},
                      {"any": [{"not": {"name": "AESER", "operator": "empty"}},
                               {"name": "AETERM", "operator": "suffix_matches_regex", "value": "X", "suffix": 2}]}]},
                    "Precondition": {"name": "AESTDY", "operator": "no_such_operator"}
                  },
                  "a-rule": {"Core": {"Id": "CORE-000001"}}
                }}""");

        var rules = RulePackageLoader.loadCombined(file).getRules();

        // The order z-rule then a-rule shows that the map keeps the order of the file, not a
        // sorted order of the keys.
        assertEquals(List.of("z-rule", "a-rule"), List.copyOf(rules.keySet()));
        var rule = rules.get("z-rule");
        assertEquals("CORE-000002", rule.getCore().getId());
        assertEquals(RuleType.RECORD_DATA, rule.getRuleType());
        assertEquals(List.of("AE"), rule.getScope().getDomains().getInclude());
        assertEquals(List.of("AESEQ"), rule.getOutcome().getOutputVariables());
        // The Operations group list is bound as written; getFirst needs a List with Java 21's
        // sequenced methods.
        assertEquals(List.of("USUBJID"), rule.getOperations().getFirst().getGroup());

        // The all node holds its children in JSON order: the equal_to leaf first, then the any
        // node.
        var all = assertInstanceOf(CheckConditionAll.class, rule.getCheck());
        var sev = assertInstanceOf(CheckConditionLeaf.class, all.getConditions().get(0));
        // The value stays a JSON node, so asText gives its string; value_is_literal is a boxed
        // Boolean, hence the comparison with Boolean.TRUE.
        assertEquals("SEVERE", sev.getValue().asText());
        assertEquals(Boolean.TRUE, sev.getValueIsLiteral());
        assertEquals(CheckOperator.EQUAL_TO, sev.getCheckOperator());
        var any = assertInstanceOf(CheckConditionAny.class, all.getConditions().get(1));
        var not = assertInstanceOf(CheckConditionNot.class, any.getConditions().get(0));
        assertEquals("AESER", ((CheckConditionLeaf) not.getCondition()).getName());
        // The suffix length of 2 is read from the leaf's suffix key.
        assertEquals(2, ((CheckConditionLeaf) any.getConditions().get(1)).getSuffix());
        // no_such_operator maps to no CheckOperator, so the precondition leaf still loads, only
        // with a null operator.
        assertNull(((CheckConditionLeaf) rule.getPrecondition()).getCheckOperator());

        // A rule without a Check key ends up with a null check.
        assertNull(rules.get("a-rule").getCheck());
    }

    @Test
    void packageWithoutRulesOrWithInvalidJsonOrAMalformedRule() throws IOException {
        // A package without a rules key gives a null map, not an empty one.
        assertNull(RulePackageLoader.loadFromString("{\"other\": 1}").getRules());
        // The bad rule gives all a single object where the other rules use an array, while good is
        // a plain leaf.
        var rules = RulePackageLoader.loadFromString("""
                {"rules": {"bad": {"Check": {"all": {"name": "CMTRT", "operator": "empty"}}},
                           "good": {"Check": {"name": "CMTRT", "operator": "empty"}}}}""").getRules();
        // The error text is prefixed with the section it came from, the broken rule's check stays
        // null, and the good sibling still loads.
        assertTrue(rules.get("bad").getLoadError().startsWith("Check: "));
        assertNull(rules.get("bad").getCheck());
        assertInstanceOf(CheckConditionLeaf.class, rules.get("good").getCheck());
        // Unterminated JSON and a missing file both surface as IOException.
        assertThrows(IOException.class, () -> RulePackageLoader.loadFromString("{\"rules\": {"));
        assertThrows(IOException.class, () -> RulePackageLoader.loadCombined(Path.of("no-such-file.json")));
    }
}
