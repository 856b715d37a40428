package net.ralsania.cdisc.core.expr.convert;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.ralsania.cdisc.core.RulePackageLoader;
import net.ralsania.cdisc.core.exec.OperationExecutor;
import net.ralsania.cdisc.core.expr.CheckExpressionParser;
import net.ralsania.cdisc.core.expr.ExpressionPrinter;
import net.ralsania.cdisc.core.expr.OperandKind;
import net.ralsania.cdisc.core.expr.ast.Expr;
import net.ralsania.cdisc.core.expr.eval.FunctionRegistry;
import net.ralsania.cdisc.core.model.Operation;
import net.ralsania.cdisc.core.model.OperationType;
import net.ralsania.cdisc.core.model.Rule;

import org.jspecify.annotations.Nullable;

/**
 * Converter-time operation-inlining pass. Rewrites each package file's host rules so that their {@code Check} (and
 * {@code Precondition}) expressions reference eligible producer operations <b>directly as function calls</b>, and removes
 * the inlined entries from the rule's {@code "Operations"} array, so the rule can load natively.
 *
 * <p><b>Classification is lexical</b>: every use of an operation id is classified into a slot
 * {@code OPERAND|SET|ARG|BOOLEAN}. An operation is inlined only when its uses fit the eligibility predicate
 * ({@link #wouldInline}); a rewrite that no longer loads natively is rolled back.
 *
 * <p><b>CLI</b> ({@link #main}): runs the inline pass on every {@code rules/rules-*.json} in place and writes
 * {@code documentation/operation-inline-residual.md}.
 *
 * <p>The pass operates on the raw package JSON ({@link ObjectNode}s) rather than the resolved model; each preserved op
 * object is fed to {@link OperationExpressionParser} for classification.
 */
public final class OperationInliner {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final Path RULES_DIR = Path.of("rules");

    private static final Path RESIDUAL_DOC = Path.of("documentation", "operation-inline-residual.md");

    private OperationInliner() {}

    /** CLI: rewrite every {@code rules/rules-*.json} in place, then write the residual audit doc. */
    public static void main(String[] args) throws IOException {
        rewriteDirectory(RULES_DIR);
        Files.writeString(RESIDUAL_DOC, residualMarkdown(RULES_DIR), StandardCharsets.UTF_8);
        System.out.printf(Locale.ROOT, "[op-inline] residual report -> %s%n", RESIDUAL_DOC);
    }

    /**
     * Inline-rewrite every {@code rules-*.json} under the given directory, in place. Returns the rewritten file names.
     */
    static List<String> rewriteDirectory(Path rulesDir) throws IOException {
        List<String> rewritten = new ArrayList<>();
        try (Stream<Path> files = Files.list(rulesDir)) {
            for (Path file : files.filter(OperationInliner::isPackage).sorted().toList()) {
                String content = Files.readString(file, StandardCharsets.UTF_8);
                Files.writeString(file, inlinePackage(content), StandardCharsets.UTF_8);
                Path name = file.getFileName();
                String label = name == null ? file.toString() : name.toString();
                rewritten.add(label);
                System.out.printf(Locale.ROOT, "[op-inline] %s%n", label);
            }
        }
        return rewritten;
    }

    private static boolean isPackage(Path p) {
        Path fileName = p.getFileName();
        if (fileName == null) {
            return false;
        }
        String n = fileName.toString();
        return n.startsWith("rules-") && n.endsWith(".json");
    }

    /**
     * Apply the inline transform to every host rule in one package. Returns the rewritten package JSON, or the input
     * unchanged when it is not a JSON object.
     */
    public static String inlinePackage(String packageJson) throws IOException {
        JsonNode root = MAPPER.readTree(packageJson);
        if (root == null || !root.isObject()) {
            return packageJson;
        }
        ObjectNode out = root.deepCopy();
        JsonNode rules = out.get("rules");
        if (rules instanceof ObjectNode rulesObj) {
            for (Map.Entry<String, JsonNode> entry : rulesObj.properties()) {
                if (entry.getValue() instanceof ObjectNode ruleObj) {
                    inlineRuleNode(ruleObj);
                    guardCheckExpressions(ruleObj.get("Check"));
                }
            }
        }
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(out);
    }

    /** Re-print every {@code expression} under a {@code Check} with guarded comparisons. */
    private static void guardCheckExpressions(@Nullable JsonNode check) {
        if (check == null || check.isNull()) {
            return;
        }
        if (check instanceof ObjectNode obj && obj.hasNonNull("expression")) {
            try {
                Expr parsed = CheckExpressionParser.parse(obj.get("expression").asText());
                obj.put("expression", ExpressionPrinter.print(NonEmptyGuardInliner.guard(parsed)));
            } catch (RuntimeException e) {
                // expression we cannot parse — leave it as written
            }
        }
        for (String key : new String[] {"all", "any"}) {
            if (check.get(key) instanceof ArrayNode arr) {
                for (JsonNode child : arr) {
                    guardCheckExpressions(child);
                }
            }
        }
        guardCheckExpressions(check.get("not"));
    }

    private record ExprLeaf(ObjectNode node, Expr parsed) {}

    private enum Slot { OPERAND, SET, ARG, BOOLEAN }

    /**
     * Inline a single host rule node in place. No-op when it has no {@code Operations} entry, no {@code Check},
     * no eligible producer, or when the rule does not load natively; a rewrite that breaks native loading is rolled back.
     */
    static void inlineRuleNode(ObjectNode ruleObj) {
        inlineVariableExists(ruleObj);
        inlineSplitBy(ruleObj);
        JsonNode opsNode = ruleObj.get("Operations");
        if (!(opsNode instanceof ArrayNode ops) || ops.isEmpty() || !ruleObj.has("Check")) {
            return;
        }

        // 1. Normalize each op and key it by its non-null id; ops that fail to normalize are skipped.
        Map<String, Operation> byId = new LinkedHashMap<>();
        for (JsonNode opNode : ops) {
            Operation op = normalizeOrNull(opNode);
            if (op != null && op.getId() != null) {
                byId.put(op.getId(), op);
            }
        }
        if (byId.isEmpty()) {
            return;
        }

        // 2. An id that another op references as a group member or filter value must stay an operation.
        Set<String> referencedByOps = crossOpReferences(byId);

        // 3. Classify every use slot of each op id over the Check and Precondition. Leaves that parse are kept
        //    for reprinting; a leaf that fails to parse blocks every op id whose token appears in its raw text.
        Map<String, List<Slot>> slots = new HashMap<>();
        Set<String> blocked = new HashSet<>();
        List<ExprLeaf> leaves = new ArrayList<>();
        Map<String, Pattern> idTokens = compileIdTokens(byId.keySet());
        collectCheck(ruleObj.get("Check"), idTokens, slots, blocked, leaves);
        collectCheck(ruleObj.get("Precondition"), idTokens, slots, blocked, leaves);

        // 4. Per-op inline eligibility and the call each eligible op is replaced with.
        Map<String, Expr> inlines = new LinkedHashMap<>();
        for (Map.Entry<String, Operation> entry : byId.entrySet()) {
            if (!wouldInline(entry.getValue(), entry.getKey(), slots, blocked, referencedByOps)) {
                continue;
            }
            Expr.Call call = buildInlineCall(entry.getValue());
            if (call != null) {
                inlines.put(entry.getKey(), call);
            }
        }
        if (inlines.isEmpty()) {
            return; // nothing to inline — leave the rule untouched
        }

        // 5. The rule must already load natively, else it keeps its Operations.
        if (!loadsNative(ruleObj)) {
            return;
        }

        // 6. Rewrite the leaves in place, keeping a backup for rollback.
        ObjectNode backup = ruleObj.deepCopy();
        for (ExprLeaf leaf : leaves) {
            leaf.node().put("expression", ExpressionPrinter.print(subst(leaf.parsed(), inlines)));
        }

        // 7. Strip the inlined ops from "Operations". Build a fresh array rather than mutating the one being iterated.
        ArrayNode kept = MAPPER.createArrayNode();
        for (JsonNode opNode : ops) {
            JsonNode idNode = opNode.get("id");
            String id = (idNode != null && idNode.isTextual()) ? idNode.asText() : null;
            if (id != null && inlines.containsKey(id)) {
                continue;
            }
            kept.add(opNode);
        }
        if (kept.isEmpty()) {
            ruleObj.remove("Operations");
        } else {
            ruleObj.set("Operations", kept);
        }

        // 8. An inlined producer's id must also leave the Outcome's Output_Variables.
        removeInlinedOutputVariables(ruleObj, inlines.keySet());

        // 8b. Gate the Precondition on the availability of library/dictionary metadata the inlined producers read.
        boolean gated = addLibraryPreconditionGate(ruleObj, byId, inlines);

        // 9. Recheck — keep the rewrite only if it is gated and still loads natively, else restore the rule intact.
        if (!gated || !loadsNative(ruleObj)) {
            ruleObj.removeAll();
            ruleObj.setAll(backup);
        }
    }

    // Rewrites eligible operations found by VariableExistsInliner into direct calls, with the same
    // collect / rewrite / strip / rollback steps as inlineRuleNode.
    private static void inlineVariableExists(ObjectNode ruleObj) {
        JsonNode opsNode = ruleObj.get("Operations");
        if (!(opsNode instanceof ArrayNode ops) || ops.isEmpty() || !ruleObj.has("Check")) {
            return;
        }

        Map<String, Operation> byId = new LinkedHashMap<>();
        for (JsonNode opNode : ops) {
            Operation op = normalizeOrNull(opNode);
            if (op != null && op.getId() != null) {
                byId.put(op.getId(), op);
            }
        }
        Map<String, String> candidates = VariableExistsInliner.candidateColumns(new ArrayList<>(byId.values()));
        if (candidates.isEmpty()) {
            return;
        }

        Map<String, List<Slot>> slots = new HashMap<>();
        Set<String> blocked = new HashSet<>();
        List<ExprLeaf> leaves = new ArrayList<>();
        Map<String, Pattern> idTokens = compileIdTokens(byId.keySet());
        collectCheck(ruleObj.get("Check"), idTokens, slots, blocked, leaves);
        collectCheck(ruleObj.get("Precondition"), idTokens, slots, blocked, leaves);

        Map<String, String> eligible = VariableExistsInliner.eligible(
                leaves.stream().map(ExprLeaf::parsed).toList(), candidates);
        eligible.keySet().removeIf(blocked::contains);
        if (eligible.isEmpty()) {
            return;
        }

        ObjectNode backup = ruleObj.deepCopy();
        for (ExprLeaf leaf : leaves) {
            leaf.node().put("expression", ExpressionPrinter.print(
                    VariableExistsInliner.rewrite(leaf.parsed(), eligible)));
        }

        ArrayNode kept = MAPPER.createArrayNode();
        for (JsonNode opNode : ops) {
            JsonNode idNode = opNode.get("id");
            String id = (idNode != null && idNode.isTextual()) ? idNode.asText() : null;
            if (id != null && eligible.containsKey(id)) {
                continue;
            }
            kept.add(opNode);
        }
        if (kept.isEmpty()) {
            ruleObj.remove("Operations");
        } else {
            ruleObj.set("Operations", kept);
        }

        removeInlinedOutputVariables(ruleObj, eligible.keySet());

        if (!loadsNative(ruleObj)) {
            ruleObj.removeAll();
            ruleObj.setAll(backup);
        }
    }

    // Rewrites eligible operations found by SplitByInliner into direct calls, with the same
    // collect / rewrite / strip / rollback steps as inlineRuleNode.
    private static void inlineSplitBy(ObjectNode ruleObj) {
        JsonNode opsNode = ruleObj.get("Operations");
        if (!(opsNode instanceof ArrayNode ops) || ops.isEmpty() || !ruleObj.has("Check")) {
            return;
        }

        List<Operation> parsed = new ArrayList<>();
        for (JsonNode opNode : ops) {
            Operation op = normalizeOrNull(opNode);
            if (op != null && op.getId() != null) {
                parsed.add(op);
            }
        }
        Map<String, Expr> candidates = SplitByInliner.candidateCalls(parsed);
        if (candidates.isEmpty()) {
            return;
        }

        Map<String, List<Slot>> slots = new HashMap<>();
        Set<String> blocked = new HashSet<>();
        List<ExprLeaf> leaves = new ArrayList<>();
        Map<String, Pattern> idTokens = compileIdTokens(candidates.keySet());
        collectCheck(ruleObj.get("Check"), idTokens, slots, blocked, leaves);
        collectCheck(ruleObj.get("Precondition"), idTokens, slots, blocked, leaves);

        Map<String, Expr> eligible = SplitByInliner.referenced(
                leaves.stream().map(ExprLeaf::parsed).toList(), candidates);
        eligible.keySet().removeIf(blocked::contains); // a bare token still in unparsed text pins the producer
        if (eligible.isEmpty()) {
            return;
        }

        ObjectNode backup = ruleObj.deepCopy();
        for (ExprLeaf leaf : leaves) {
            leaf.node().put("expression", ExpressionPrinter.print(
                    SplitByInliner.rewrite(leaf.parsed(), eligible)));
        }

        ArrayNode kept = MAPPER.createArrayNode();
        for (JsonNode opNode : ops) {
            JsonNode idNode = opNode.get("id");
            String id = (idNode != null && idNode.isTextual()) ? idNode.asText() : null;
            if (id != null && eligible.containsKey(id)) {
                continue;
            }
            kept.add(opNode);
        }
        if (kept.isEmpty()) {
            ruleObj.remove("Operations");
        } else {
            ruleObj.set("Operations", kept);
        }

        removeInlinedOutputVariables(ruleObj, eligible.keySet());

        if (!loadsNative(ruleObj)) {
            ruleObj.removeAll();
            ruleObj.setAll(backup);
        }
    }

    /** Drop inlined producer ids from {@code Outcome.Output_Variables} (the key is removed if it becomes empty). */
    private static void removeInlinedOutputVariables(ObjectNode ruleObj, Set<String> inlinedIds) {
        if (inlinedIds.isEmpty() || !(ruleObj.get("Outcome") instanceof ObjectNode outcome)) {
            return;
        }
        if (!(outcome.get("Output_Variables") instanceof ArrayNode outputVars)) {
            return;
        }
        ArrayNode kept = MAPPER.createArrayNode();
        for (JsonNode v : outputVars) {
            if (v.isTextual() && inlinedIds.contains(v.asText())) {
                continue; // inlined producer — drop its output ref
            }
            kept.add(v);
        }
        if (kept.size() == outputVars.size()) {
            return; // nothing removed
        }
        if (kept.isEmpty()) {
            outcome.remove("Output_Variables");
        } else {
            outcome.set("Output_Variables", kept);
        }
    }

    /**
     * Gate the Precondition on the availability of the metadata the inlined ops read: {@code library_available()} when
     * any library-dependent op was inlined, {@code dictionary_available(type)} per external dictionary type of an inlined
     * dictionary-dependent op, and {@code available(call)} for each library call the Check uses other than in an
     * emptiness test. An existing Precondition is conjoined; one that is not a parseable expression cannot be, and
     * {@code false} is returned so that the caller leaves the rule untouched.
     */
    private static boolean addLibraryPreconditionGate(ObjectNode ruleObj, Map<String, Operation> byId,
            Map<String, Expr> inlines) {
        Expr checkExpr = parseCheckExpr(ruleObj.get("Check"));
        boolean anyLibraryOp = false;
        List<Expr> gate = new ArrayList<>();
        LinkedHashSet<String> dictionaryTypes = new LinkedHashSet<>();
        for (Map.Entry<String, Expr> e : inlines.entrySet()) {
            Operation op = byId.get(e.getKey());
            if (op == null) {
                continue;
            }
            if (isDictionary(op)) {
                if (op.getExternalDictionaryType() != null) {
                    dictionaryTypes.add(op.getExternalDictionaryType());
                }
                continue;
            }
            if (!isLibrary(op)) {
                continue;
            }
            anyLibraryOp = true;
            // If the Check only uses the op as an argument of an emptiness test (empty / is_missing), no
            // per-call availability gate is added.
            if (checkExpr != null && testsOnlyEmptiness(checkExpr, e.getValue())) {
                continue;
            }
            gate.add(new Expr.Call("available", List.of(e.getValue()), Map.of()));
        }
        if (!anyLibraryOp && dictionaryTypes.isEmpty()) {
            return true;
        }
        List<Expr> terms = new ArrayList<>();
        if (anyLibraryOp) {
            terms.add(new Expr.Call("library_available", List.of(), Map.of()));
        }
        for (String dictType : dictionaryTypes) {
            terms.add(new Expr.Call("dictionary_available",
                    List.of(new Expr.Lit(Expr.LitKind.STRING, dictType)), Map.of()));
        }
        terms.addAll(gate);
        JsonNode pre = ruleObj.get("Precondition");
        if (pre != null && !pre.isNull() && !pre.has("expression")) {
            return false; // structured precondition — cannot be conjoined, leave the rule untouched
        }
        if (pre != null && pre.has("expression")) {
            try {
                terms.add(CheckExpressionParser.parse(pre.get("expression").asText()));
            } catch (RuntimeException e) {
                return false; // precondition we cannot parse — leave the rule untouched
            }
        }
        Expr combined = terms.size() == 1 ? terms.get(0) : new Expr.And(terms);
        ObjectNode preNode = MAPPER.createObjectNode();
        preNode.put("expression", ExpressionPrinter.print(combined));
        ruleObj.set("Precondition", preNode);
        return true;
    }

    private static @Nullable Expr parseCheckExpr(@Nullable JsonNode checkNode) {
        if (checkNode == null || !checkNode.has("expression")) {
            return null;
        }
        try {
            return CheckExpressionParser.parse(checkNode.get("expression").asText());
        } catch (RuntimeException e) {
            return null; // check we cannot parse — treat as "has other uses"
        }
    }

    /**
     * Whether {@code target} occurs in the parsed Check at least once and every occurrence is a direct argument of an
     * emptiness test ({@code empty(...)} / {@code is_missing(...)}), under any AND/OR/NOT nesting.
     */
    private static boolean testsOnlyEmptiness(Expr check, Expr opCall) {
        int[] counts = {0, 0}; // [total occurrences, occurrences as empty/is_missing argument]
        walkEmptinessUse(check, opCall, false, counts);
        return counts[0] > 0 && counts[0] == counts[1];
    }

    private static void walkEmptinessUse(Expr node, Expr target, boolean parentIsEmptiness, int[] counts) {
        if (node.equals(target)) {
            counts[0]++;
            if (parentIsEmptiness) {
                counts[1]++;
            }
            return;
        }
        boolean emptiness = node instanceof Expr.Call c
                && ("empty".equals(c.name()) || "is_missing".equals(c.name()));
        switch (node) {
            case Expr.And a -> a.parts().forEach(p -> walkEmptinessUse(p, target, false, counts));
            case Expr.Or o -> o.parts().forEach(p -> walkEmptinessUse(p, target, false, counts));
            case Expr.Not n -> walkEmptinessUse(n.inner(), target, false, counts);
            case Expr.Binary b -> {
                walkEmptinessUse(b.left(), target, false, counts);
                walkEmptinessUse(b.right(), target, false, counts);
            }
            case Expr.Call call -> call.args().forEach(
                    arg -> walkEmptinessUse(arg, target, emptiness, counts));
            default -> { }
        }
    }

    /**
     * Whether the rule, wrapped in a one-rule package and loaded through {@link RulePackageLoader}, yields a rule with a
     * compiled Check, no load error, and a compiled Precondition if it has one. {@code false} ⇒ leave the rule as is.
     */
    private static boolean loadsNative(ObjectNode ruleObj) {
        try {
            ObjectNode pkg = MAPPER.createObjectNode();
            pkg.putObject("rules").set("x", ruleObj.deepCopy());
            Map<String, Rule> rules = RulePackageLoader
                    .loadFromString(MAPPER.writeValueAsString(pkg))
                    .getRules();
            Rule rule = (rules == null) ? null : rules.get("x");
            return rule != null
                    && rule.getCheckExpr() != null
                    && rule.getLoadError() == null
                    && (rule.getPrecondition() == null || rule.getPreconditionExpr() != null);
        } catch (IOException | RuntimeException e) {
            return false; // not native
        }
    }

    private static @Nullable Operation normalizeOrNull(JsonNode opNode) {
        try {
            return OperationExpressionParser.normalize(MAPPER.treeToValue(opNode, Operation.class));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // ---- eligibility ----

    private static boolean isEngineReady(Operation op) {
        OperationType type = OperationType.fromJson(op.getOperator());
        return type != null && !OperationExecutor.isLibraryDependent(type) && !OperationExecutor.isDefineDependent(type)
                && type != OperationType.CROSS_DATASET_VARIABLE_METADATA;
    }

    private static boolean isLibrary(Operation op) {
        return OperationExecutor.isLibraryDependent(OperationType.fromJson(op.getOperator()));
    }

    private static boolean isDictionary(Operation op) {
        return OperationExecutor.isDictionaryDependent(OperationType.fromJson(op.getOperator()));
    }

    private static boolean isListReturningOperation(Operation op) {
        OperationType type = OperationType.fromJson(op.getOperator());
        return type == OperationType.DISTINCT
                || type == OperationType.DATASET_NAMES
                || type == OperationType.STUDY_DOMAINS
                || type == OperationType.GET_COLUMN_ORDER_FROM_DATASET
                || type == OperationType.DUPLICATE_LABEL_VARIABLES
                || type == OperationType.SPLIT_SIBLING_LENGTH_MISMATCH;
    }

    /**
     * Eligibility predicate. Engine-ready ops inline when used exactly once, as an operand, or as a membership set when
     * they return a list; concrete cross-dataset and library ops inline when every use is an operand.
     */
    private static boolean wouldInline(Operation op, String id, Map<String, List<Slot>> slots, Set<String> blocked,
            Set<String> referencedByOps) {
        boolean crossConcrete = isCrossDatasetConcrete(op);
        boolean library = isLibrary(op);
        if ((!isEngineReady(op) && !crossConcrete && !library) || blocked.contains(id) || referencedByOps.contains(id)) {
            return false;
        }
        List<Slot> occ = slots.get(id);
        if (occ == null || occ.isEmpty()) {
            return false;
        }
        if (crossConcrete || library) {
            return occ.stream().allMatch(s -> s == Slot.OPERAND);
        }
        if (occ.size() != 1) {
            return false;
        }
        Slot slot = occ.get(0);
        return slot == Slot.OPERAND || (slot == Slot.SET && isListReturningOperation(op));
    }

    /**
     * True for a cross-dataset-variable-metadata op with a concrete (non-wildcard) domain.
     */
    private static boolean isCrossDatasetConcrete(Operation op) {
        return OperationType.fromJson(op.getOperator()) == OperationType.CROSS_DATASET_VARIABLE_METADATA
                && op.getDomain() != null
                && !"*".equals(op.getDomain());
    }

    /**
     * Inline call source for a concrete cross-dataset metadata op: the variable-metadata function matching its name
     * ({@code label / data_type / length / format}) with {@code "DATA"} and the domain as {@code dataset} kwarg;
     * {@code null} for any other name.
     */
    private static @Nullable String crossDatasetVarCall(Operation op) {
        String fn = switch (op.getName() == null ? "" : op.getName()) {
            case "label" -> "var_label";
            case "data_type" -> "var_type";
            case "length" -> "var_length";
            case "format" -> "var_format";
            default -> null;
        };
        return (fn == null) ? null : fn + "(variable_name, \"DATA\", dataset=\"" + op.getDomain() + "\")";
    }

    /** Op-ids that a preserved op references as a {@code Group} member or a {@code Filter} value. */
    private static Set<String> crossOpReferences(Map<String, Operation> byId) {
        Set<String> ids = byId.keySet();
        Set<String> referenced = new HashSet<>();
        for (Operation op : byId.values()) {
            if (op.getGroup() != null) {
                op.getGroup().forEach(g -> addIfId(g, ids, referenced));
            }
            if (op.getFilter() != null) {
                op.getFilter().values().forEach(v -> {
                    if (v instanceof String s) {
                        addIfId(s, ids, referenced);
                    } else if (v instanceof List<?> members) {
                        members.forEach(m -> {
                            if (m instanceof String item) {
                                addIfId(item, ids, referenced);
                            }
                        });
                    }
                });
            }
        }
        return referenced;
    }

    private static void addIfId(@Nullable String token, Set<String> ids, Set<String> out) {
        if (token != null && ids.contains(token)) {
            out.add(token);
        }
    }

    /** Build the inline call for an op; {@code null} when no source can be printed, it fails to parse,
     *  or it does not parse to an {@link Expr.Call}. */
    private static Expr.@Nullable Call buildInlineCall(Operation op) {
        try {
            String src = isCrossDatasetConcrete(op)
                    ? crossDatasetVarCall(op)
                    : OperationExpressionPrinter.print(op);
            if (src == null) return null;
            Expr parsed = CheckExpressionParser.parse(src);
            return (parsed instanceof Expr.Call call) ? call : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- classification ----

    /**
     * Walk a Check/Precondition tree ({@code all} / {@code any} / {@code not} / {@code expression}), recording each
     * parseable {@code expression} leaf as an {@link ExprLeaf} and classifying its use slots. The id tokens of an
     * unparseable leaf, or of any other node shape, are added to {@code blocked}.
     */
    private static void collectCheck(
            @Nullable JsonNode check,
            Map<String, Pattern> idTokens,
            Map<String, List<Slot>> slots,
            Set<String> blocked,
            List<ExprLeaf> leaves
    ) {
        if (check == null || check.isNull()) {
            return;
        }
        if (check.has("all") && check.get("all").isArray()) {
            check.get("all").forEach(c -> collectCheck(c, idTokens, slots, blocked, leaves));
            return;
        }
        if (check.has("any") && check.get("any").isArray()) {
            check.get("any").forEach(c -> collectCheck(c, idTokens, slots, blocked, leaves));
            return;
        }
        if (check.has("not")) {
            collectCheck(check.get("not"), idTokens, slots, blocked, leaves);
            return;
        }
        if (check.has("expression") && check instanceof ObjectNode obj) {
            String text = check.get("expression").asText();
            Expr parsed;
            try {
                parsed = CheckExpressionParser.parse(text);
            } catch (RuntimeException e) {
                blockTokensFound(text, idTokens, blocked);
                return;
            }
            classify(parsed, Slot.BOOLEAN, slots);
            leaves.add(new ExprLeaf(obj, parsed));
            return;
        }
        blockTokensFound(check.toString(), idTokens, blocked); // unknown leaf shape — block any op-id it names
    }

    /** Adds to {@code blocked} every op-id whose token pattern occurs in {@code text}. */
    private static void blockTokensFound(String text, Map<String, Pattern> idTokens, Set<String> blocked) {
        idTokens.forEach((id, pattern) -> {
            if (pattern.matcher(text).find()) {
                blocked.add(id);
            }
        });
    }

    private static Map<String, Pattern> compileIdTokens(Set<String> ids) {
        Map<String, Pattern> tokens = new HashMap<>();
        for (String id : ids) {
            tokens.put(id, Pattern.compile("(?<![\\w$])" + Pattern.quote(id) + "(?![\\w])"));
        }
        return tokens;
    }

    /** Walk a parsed program, recording the slot of every {@code OPERATION_REF} occurrence. */
    private static void classify(Expr e, Slot slot, Map<String, List<Slot>> out) {
        switch (e) {
            case Expr.Ref r -> {
                if (r.kind() == OperandKind.OPERATION_REF) {
                    out.computeIfAbsent(r.name(), s -> new ArrayList<>()).add(slot);
                }
            }
            case Expr.Binary b -> {
                boolean membership = (b.op() == Expr.BinOp.IN || b.op() == Expr.BinOp.NOT_IN);
                classify(b.left(), Slot.OPERAND, out);
                classify(b.right(), membership ? Slot.SET : Slot.OPERAND, out);
            }
            case Expr.Call c -> {
                // arguments of a registered function are operands; those of any other call are special arguments (ARG)
                Slot argSlot = FunctionRegistry.isRegistered(c.name(), c.args().size())
                        ? Slot.OPERAND
                        : Slot.ARG;
                c.args().forEach(a -> classify(a, argSlot, out));
                c.kwargs().values().forEach(v -> classify(v, Slot.SET, out));
            }
            case Expr.And a -> a.parts().forEach(p -> classify(p, Slot.BOOLEAN, out));
            case Expr.Or o -> o.parts().forEach(p -> classify(p, Slot.BOOLEAN, out));
            case Expr.Not n -> classify(n.inner(), Slot.BOOLEAN, out);
            case Expr.Lit l -> {
                if (l.kind() == Expr.LitKind.LIST) {
                    listItems(l).forEach(it -> classify(it, Slot.SET, out));
                }
            }
        }
    }

    // ---- substitution ----

    /** Replace each {@link Expr.Ref} whose name is in {@code inlines} with its inline expression. */
    private static Expr subst(Expr e, Map<String, Expr> inlines) {
        return switch (e) {
            case Expr.Ref r -> inlines.getOrDefault(r.name(), r);
            case Expr.Binary b -> new Expr.Binary(b.op(), subst(b.left(), inlines), subst(b.right(), inlines));
            case Expr.Call c -> new Expr.Call(c.name(), c.args().stream().map(a -> subst(a, inlines)).toList(),
                    substKwargs(c.kwargs(), inlines));
            case Expr.And a -> new Expr.And(a.parts().stream().map(p -> subst(p, inlines)).toList());
            case Expr.Or o -> new Expr.Or(o.parts().stream().map(p -> subst(p, inlines)).toList());
            case Expr.Not n -> new Expr.Not(subst(n.inner(), inlines));
            case Expr.Lit l -> l;
        };
    }

    /** Map-typed twin of {@link #subst} for a kwargs map — preserves order. */
    private static Map<String, Expr> substKwargs(Map<String, Expr> kwargs, Map<String, Expr> inlines) {
        Map<String, Expr> out = new LinkedHashMap<>();
        kwargs.forEach((k, v) -> out.put(k, subst(v, inlines)));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Expr> listItems(Expr.Lit lit) {
        return (List<Expr>) lit.value();
    }

    // ================================================================================================
    // Residual audit. Classifies every operation still kept in a rule's Operations by the reason the
    // eligibility predicate rejected it.
    // ================================================================================================

    /** Why a preserved op stayed an {@code Operations} entry (= why it was not inlined). */
    enum SkipReason {
        MEMBERSHIP_RHS("membership-RHS"),
        SPECIAL_FUNCTION_ARG("special-function-arg (needs name operand)"),
        BOOLEAN_POSITION("boolean-position"),
        LIBRARY_DEPENDENT("library-dependent"),
        DEFINE_DEPENDENT("define-dependent (stays $-ref)"),
        CROSS_DATASET_CONCRETE("cross-dataset-concrete"),
        CROSS_DATASET_WILDCARD("cross-dataset-wildcard (manual fix)"),
        MULTI_USE("multi-use"),
        REFERENCED_BY_ANOTHER_OP("referenced-by-another-op"),
        OLD_STYLE_LEAF("old-style-leaf"),
        UNREFERENCED("unreferenced"),
        HOST_RULE_NOT_NATIVE("host-rule-not-native (legacy fallback)"),
        OPERAND_UNEXPECTED("operand-UNEXPECTED (should have inlined)");

        private final String label;

        SkipReason(String label) {
            this.label = label;
        }
    }

    /**
     * Per-op reason for one host rule: an entry for <i>every</i> preserved op-id, using the same classification pass as
     * {@link #inlineRuleNode} over the rule's current Check and Precondition.
     */
    static Map<String, SkipReason> residualReasons(ObjectNode ruleObj) {
        Map<String, SkipReason> out = new LinkedHashMap<>();
        JsonNode opsNode = ruleObj.get("Operations");
        if (!(opsNode instanceof ArrayNode ops) || ops.isEmpty()) {
            return out; // no residual ops on this host
        }
        Map<String, Operation> byId = new LinkedHashMap<>();
        for (JsonNode opNode : ops) {
            Operation op = normalizeOrNull(opNode);
            if (op != null && op.getId() != null) {
                byId.put(op.getId(), op);
            }
        }
        if (byId.isEmpty()) {
            return out;
        }
        Set<String> referencedByOps = crossOpReferences(byId);
        Map<String, List<Slot>> slots = new HashMap<>();
        Set<String> blocked = new HashSet<>();
        List<ExprLeaf> leaves = new ArrayList<>();
        Map<String, Pattern> idTokens = compileIdTokens(byId.keySet());
        collectCheck(ruleObj.get("Check"), idTokens, slots, blocked, leaves);
        collectCheck(ruleObj.get("Precondition"), idTokens, slots, blocked, leaves);
        byId.forEach((id, operation) -> out.put(id, wouldInline(operation, id, slots, blocked, referencedByOps)
                ? SkipReason.HOST_RULE_NOT_NATIVE // inline-eligible yet still an op ⇒ kept by the host-rule rollback
                : reasonFor(operation, id, slots, blocked, referencedByOps)));
        return out;
    }

    /** The eligibility predicate, inverted to a bucket — first failing clause wins. */
    private static SkipReason reasonFor(
            Operation op,
            String id,
            Map<String, List<Slot>> slots,
            Set<String> blocked,
            Set<String> referencedByOps
    ) {
        OperationType type = OperationType.fromJson(op.getOperator());
        if (type == OperationType.CROSS_DATASET_VARIABLE_METADATA) {
            return "*".equals(op.getDomain())
                    ? SkipReason.CROSS_DATASET_WILDCARD
                    : SkipReason.CROSS_DATASET_CONCRETE;
        }
        if (type == null || OperationExecutor.isLibraryDependent(type)) {
            return SkipReason.LIBRARY_DEPENDENT;
        }
        if (OperationExecutor.isDefineDependent(type)) {
            return SkipReason.DEFINE_DEPENDENT;
        }
        if (blocked.contains(id)) {
            return SkipReason.OLD_STYLE_LEAF;
        }
        if (referencedByOps.contains(id)) {
            return SkipReason.REFERENCED_BY_ANOTHER_OP;
        }
        List<Slot> occ = slots.get(id);
        if (occ == null || occ.isEmpty()) {
            return SkipReason.UNREFERENCED;
        }
        if (occ.size() > 1) {
            return SkipReason.MULTI_USE;
        }
        return switch (occ.get(0)) {
            case SET -> SkipReason.MEMBERSHIP_RHS;
            case ARG -> SkipReason.SPECIAL_FUNCTION_ARG;
            case BOOLEAN -> SkipReason.BOOLEAN_POSITION;
            // single OPERAND use yet not inlined ⇒ an unexpected residual
            case OPERAND -> SkipReason.OPERAND_UNEXPECTED;
        };
    }

    /**
     * Aggregate the {@link SkipReason}s of every host rule under {@code rulesDir} into one markdown report: a per-reason
     * count table plus up to 5 {@code Core.Id} examples each.
     */
    static String residualMarkdown(Path rulesDir) throws IOException {
        Map<SkipReason, Integer> counts = new EnumMap<>(SkipReason.class);
        Map<SkipReason, List<String>> examples = new EnumMap<>(SkipReason.class);
        try (Stream<Path> files = Files.list(rulesDir)) {
            for (Path file : files.filter(OperationInliner::isPackage).sorted().toList()) {
                JsonNode rules = MAPPER.readTree(Files.readString(file, StandardCharsets.UTF_8)).get("rules");
                if (rules == null) {
                    continue;
                }
                for (JsonNode rule : rules) {
                    if (!(rule instanceof ObjectNode ruleObj)) {
                        continue;
                    }
                    String coreId = coreId(ruleObj);
                    residualReasons(ruleObj).values().forEach(reason -> {
                        counts.merge(reason, 1, Integer::sum);
                        List<String> ex = examples.computeIfAbsent(reason, key -> new ArrayList<>());
                        if (coreId != null && ex.size() < 5 && !ex.contains(coreId)) {
                            ex.add(coreId);
                        }
                    });
                }
            }
        }
        return renderResidual(counts, examples);
    }

    private static String renderResidual(Map<SkipReason, Integer> counts, Map<SkipReason, List<String>> examples) {
        int total = counts.values().stream().mapToInt(Integer::intValue).sum();
        StringBuilder sb = new StringBuilder();
        sb.append("# Operation-inline residual\n\n");
        sb.append(
                "> **Generated** by `OperationInliner.residualMarkdown` — do not edit by hand.\n\n"
        );
        sb.append("Operations the converter pass left as `Operations` entries (not inlined), bucketed by reason.\n\n");
        sb.append(String.format(Locale.ROOT, "Total retained operations: **%d**.%n%n", total));
        sb.append("| Reason | Count | Example `Core.Id`s |\n|---|---:|---|\n");
        for (SkipReason reason : SkipReason.values()) {
            int n = counts.getOrDefault(reason, 0);
            if (n == 0) {
                continue;
            }
            sb.append(String.format(
                    Locale.ROOT,
                    "| %s | %d | %s |%n",
                    reason.label,
                    n,
                    String.join(", ", examples.getOrDefault(reason, List.of()))
            ));
        }
        return sb.toString();
    }

    private static @Nullable String coreId(ObjectNode ruleObj) {
        JsonNode core = ruleObj.get("Core");
        if (core != null && core.get("Id") != null && core.get("Id").isTextual()) {
            return core.get("Id").asText();
        }
        return null;
    }
}
