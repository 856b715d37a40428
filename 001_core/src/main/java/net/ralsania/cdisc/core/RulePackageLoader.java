package net.ralsania.cdisc.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.ralsania.cdisc.core.model.CheckCondition;
import net.ralsania.cdisc.core.model.CheckConditionAll;
import net.ralsania.cdisc.core.expr.CheckExpressionParser;
import net.ralsania.cdisc.core.expr.ast.Expr;
import net.ralsania.cdisc.core.model.CheckConditionAny;
import net.ralsania.cdisc.core.model.CheckConditionConstant;
import net.ralsania.cdisc.core.model.CheckConditionLeaf;
import net.ralsania.cdisc.core.model.CheckConditionNot;
import net.ralsania.cdisc.core.model.CheckOperator;
import net.ralsania.cdisc.core.model.Rule;
import net.ralsania.cdisc.core.model.RulePackage;

import org.jspecify.annotations.Nullable;

/**
 * Reads rule packages: JSON of the form {@code {"rules": {"<key>": {rule}}}}. Unknown keys are
 * ignored. A Check or Precondition whose leaves are all {@code {"expression": "..."}} is parsed
 * into one {@link Expr} and lowered to the condition tree where it maps onto condition leaves.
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
        var checkError = loadPart(node.get("Check"), "Check", rule::setCheck, rule::setCheckExpr);
        var preconditionError = loadPart(node.get("Precondition"), "Precondition",
                rule::setPrecondition, rule::setPreconditionExpr);
        rule.setLoadError(checkError != null ? checkError : preconditionError);
        if (rule.getLoadError() != null) {
            rule.setCheck(null);
        }
        return rule;
    }

    /**
     * Sets the condition tree of a Check or Precondition and, when its leaves are expressions, its
     * Expr. Returns the load error when it mixes both kinds of leaf, does not parse or its condition
     * tree cannot be built, else null.
     */
    private static @Nullable String loadPart(@Nullable JsonNode node, String part,
            Consumer<@Nullable CheckCondition> setCondition, Consumer<Expr> setExpr) {
        int[] leaves = new int[2]; // expression leaves, condition leaves
        countLeaves(node, leaves);
        if (leaves[0] == 0) {
            try {
                setCondition.accept(toCondition(node));
                return null;
            } catch (JsonProcessingException e) {
                return part + ": " + e.getOriginalMessage();
            }
        }
        if (leaves[1] > 0) {
            return part + ": mixes expression and condition leaves";
        }
        try {
            Expr expr = toExpr(node);
            setExpr.accept(expr);
            setCondition.accept(lower(expr));
            return null;
        } catch (IllegalArgumentException e) {
            return part + ": " + e.getMessage();
        }
    }

    private static void countLeaves(@Nullable JsonNode node, int[] leaves) {
        if (node == null || node.isNull()) {
            return;
        }
        var children = node.has("all") ? node.get("all") : node.has("any") ? node.get("any") : null;
        if (children != null) {
            children.forEach(child -> countLeaves(child, leaves));
        } else if (node.has("not")) {
            countLeaves(node.get("not"), leaves);
        } else {
            leaves[node.has("expression") ? 0 : 1]++;
        }
    }

    /** {@code all} → And, {@code any} → Or, {@code not} → Not; a single part stands alone. */
    private static Expr toExpr(JsonNode node) {
        if (node.has("all")) {
            return join(node.get("all"), Expr.And::new);
        }
        if (node.has("any")) {
            return join(node.get("any"), Expr.Or::new);
        }
        if (node.has("not")) {
            return new Expr.Not(toExpr(node.get("not")));
        }
        return CheckExpressionParser.parse(node.get("expression").asText());
    }

    private static Expr join(JsonNode array, Function<List<Expr>, Expr> combine) {
        List<Expr> parts = new ArrayList<>();
        array.forEach(child -> parts.add(toExpr(child)));
        return parts.size() == 1 ? parts.getFirst() : combine.apply(parts);
    }

    /**
     * The condition tree an expression maps onto, or null when some part of it does not: And → All,
     * Or → Any, Not → Not, {@code true} / {@code false} → constants, {@code Ref == null} → empty,
     * {@code Ref != null} → non_empty, {@code Ref OP value} and a call
     * named after an operator with a Ref first and at most one more argument → a leaf.
     */
    private static @Nullable CheckCondition lower(Expr expr) {
        return switch (expr) {
            case Expr.And and -> lowerAll(and.parts(), CheckConditionAll::new);
            case Expr.Or or -> lowerAll(or.parts(), CheckConditionAny::new);
            case Expr.Not not -> {
                var inner = lower(not.inner());
                yield inner == null ? null : new CheckConditionNot(inner);
            }
            case Expr.Lit lit when lit.kind() == Expr.LitKind.BOOLEAN ->
                Boolean.TRUE.equals(lit.value()) ? CheckConditionConstant.TRUE : CheckConditionConstant.FALSE;
            case Expr.Binary b when b.left() instanceof Expr.Ref ref && b.right() instanceof Expr.Lit lit
                    && lit.kind() == Expr.LitKind.NULL && (b.op() == Expr.BinOp.EQ || b.op() == Expr.BinOp.NE) ->
                leaf(ref.name(), b.op() == Expr.BinOp.EQ ? CheckOperator.EMPTY : CheckOperator.NON_EMPTY, null);
            case Expr.Binary b when b.left() instanceof Expr.Ref ref -> leaf(ref.name(), switch (b.op()) {
                case EQ -> CheckOperator.EQUAL_TO;
                case NE -> CheckOperator.NOT_EQUAL_TO;
                case LT -> CheckOperator.LESS_THAN;
                case LE -> CheckOperator.LESS_THAN_OR_EQUAL_TO;
                case GT -> CheckOperator.GREATER_THAN;
                case GE -> CheckOperator.GREATER_THAN_OR_EQUAL_TO;
                case IN -> CheckOperator.IS_CONTAINED_BY;
                case NOT_IN -> CheckOperator.IS_NOT_CONTAINED_BY;
            }, b.right());
            case Expr.Call call when CheckOperator.fromJson(call.name()) != null && call.kwargs().isEmpty()
                    && !call.args().isEmpty() && call.args().size() <= 2
                    && call.args().getFirst() instanceof Expr.Ref ref ->
                leaf(ref.name(), CheckOperator.fromJson(call.name()),
                        call.args().size() == 2 ? call.args().get(1) : null);
            default -> null;
        };
    }

    private static @Nullable CheckCondition lowerAll(List<Expr> parts,
            Function<List<CheckCondition>, CheckCondition> combine) {
        List<CheckCondition> lowered = new ArrayList<>();
        for (Expr part : parts) {
            var condition = lower(part);
            if (condition == null) {
                return null;
            }
            lowered.add(condition);
        }
        return combine.apply(lowered);
    }

    /** A leaf whose value is a literal (or list of literals), or text naming the Ref on the right. */
    private static @Nullable CheckCondition leaf(String name, CheckOperator operator, @Nullable Expr value) {
        var builder = CheckConditionLeaf.builder().name(name).operator(operator.getJsonValue());
        if (value instanceof Expr.Ref ref) {
            return builder.value(TextNode.valueOf(ref.name())).build();
        }
        if (value == null) {
            return builder.build();
        }
        var json = literal(value);
        return json == null ? null : builder.value(json).valueIsLiteral(true).build();
    }

    @SuppressWarnings("unchecked")
    private static @Nullable JsonNode literal(Expr expr) {
        if (!(expr instanceof Expr.Lit lit)) {
            return null;
        }
        return switch (lit.kind()) {
            case STRING -> TextNode.valueOf((String) lit.value());
            case NUMBER -> DecimalNode.valueOf((BigDecimal) lit.value());
            case BOOLEAN -> BooleanNode.valueOf((Boolean) lit.value());
            case NULL -> NullNode.getInstance();
            case LIST -> {
                var array = JsonNodeFactory.instance.arrayNode();
                for (Expr item : (List<Expr>) lit.value()) {
                    var json = literal(item);
                    if (json == null) {
                        yield null;
                    }
                    array.add(json);
                }
                yield array;
            }
        };
    }

    /** {@code all} → All, {@code any} → Any, {@code not} → Not, any other object → a leaf. */
    private static @Nullable CheckCondition toCondition(@Nullable JsonNode node) throws JsonProcessingException {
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

    private static List<CheckCondition> toConditions(JsonNode array) throws JsonProcessingException {
        List<CheckCondition> out = new ArrayList<>();
        for (JsonNode child : array) {
            out.add(toCondition(child));
        }
        return out;
    }
}
