package net.ralsania.cdisc.core;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.cdisc.core.model.CheckCondition;
import net.ralsania.cdisc.core.model.CheckConditionAll;
import net.ralsania.cdisc.core.model.CheckConditionAny;
import net.ralsania.cdisc.core.model.CheckConditionLeaf;
import net.ralsania.cdisc.core.model.CheckConditionNot;
import net.ralsania.cdisc.core.model.Rule;
import net.ralsania.cdisc.core.model.RulePackage;

import org.jspecify.annotations.Nullable;

/**
 * Reads rule packages: JSON of the form {@code {"rules": {"<key>": {rule}}}}. Unknown keys are
 * ignored.
 */
public final class RulePackageLoader {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private RulePackageLoader() {}

    /** Reads the package file at {@code path}. */
    public static RulePackage loadCombined(Path path) throws IOException {
        return loadFromString(Files.readString(path, StandardCharsets.UTF_8));
    }

    /** Reads package JSON; throws IOException when it is not valid JSON. */
    public static RulePackage loadFromString(String json) throws IOException {
        JsonNode root = MAPPER.readTree(json);
        var pkg = new RulePackage();
        JsonNode rulesNode = root == null ? null : root.get("rules");
        if (rulesNode == null) {
            return pkg;
        }
        Map<String, Rule> rules = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> entry : rulesNode.properties()) {
            rules.put(entry.getKey(), toRule(entry.getValue()));
        }
        pkg.setRules(rules);
        return pkg;
    }

    private static Rule toRule(JsonNode node) throws IOException {
        Rule rule = MAPPER.treeToValue(node, Rule.class);
        rule.setCheck(toCondition(node.get("Check")));
        rule.setPrecondition(toCondition(node.get("Precondition")));
        return rule;
    }

    /** {@code all} → All, {@code any} → Any, {@code not} → Not, any other object → a leaf. */
    private static @Nullable CheckCondition toCondition(@Nullable JsonNode node) throws IOException {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.has("all")) {
            return new CheckConditionAll(toConditions(node.get("all")));
        }
        if (node.has("any")) {
            return new CheckConditionAny(toConditions(node.get("any")));
        }
        if (node.has("not")) {
            return new CheckConditionNot(toCondition(node.get("not")));
        }
        return MAPPER.treeToValue(node, CheckConditionLeaf.class);
    }

    private static List<CheckCondition> toConditions(JsonNode array) throws IOException {
        List<CheckCondition> out = new ArrayList<>();
        for (JsonNode child : array) {
            out.add(toCondition(child));
        }
        return out;
    }
}
