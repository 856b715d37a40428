package net.ralsania.cdisc.core.exec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.ralsania.cdisc.core.model.CheckCondition;
import net.ralsania.cdisc.core.model.CheckConditionAll;
import net.ralsania.cdisc.core.model.CheckConditionAny;
import net.ralsania.cdisc.core.model.CheckConditionConstant;
import net.ralsania.cdisc.core.model.CheckConditionLeaf;
import net.ralsania.cdisc.core.model.CheckConditionNot;

/**
 * Inspects a {@link CheckCondition} tree and applies a progressive chain of
 * optimization passes:
 *
 * <ol>
 *   <li>Partial evaluation against variable-level metadata</li>
 *   <li>Boolean simplification (constant propagation)</li>
 *   <li>Binding of {@code variable_value} leaves to the actual column name</li>
 * </ol>
 *
 * <p>Dataset-level partial evaluation is provided separately by
 * {@link #partialEvaluateDataset}.
 */
final class CheckConditionOptimizer {

    private static final System.Logger LOGGER = System.getLogger(CheckConditionOptimizer.class.getName());

    private CheckConditionOptimizer() {}

    /**
     * Progressive optimizer — applies partial evaluation, boolean simplification,
     * and binding of {@code variable_value} leaves, returning the smallest
     * equivalent condition sufficient for per-variable runtime evaluation.
     *
     * @param aCheck          original check condition (must not be {@code null})
     * @param aDiagMetaData   diagnostic/message/rule metadata variables
     * @param aVariableName   name of the current variable being evaluated
     * @return the partially evaluated, simplified and bound condition
     */
    static CheckCondition optimize(CheckCondition aCheck, Map<String, Object> aDiagMetaData, String aVariableName) {
        // Order matters. Pass 1 folds metadata-resolvable leaves and pass 2 prunes around them.
        // Binding runs last, so only leaves that survive still carry the name "variable_value" to
        // be renamed. Binding never produces constants, so no further simplification pass is
        // needed after it.
        // Pass 1 – partial evaluation (resolve variable-level leaves)
        CheckCondition current = partialEvaluateVariable(aCheck, aDiagMetaData);
        // Pass 2 – boolean simplification (fold constants)
        current = simplify(current);
        // Pass 3 – bind variable_value to the actual column name
        current = bindVariableValue(current, aVariableName);
        return current;
    }

    /**
     * Dataset-level partial evaluation.
     *
     * <p>Walks the tree and classifies every leaf at <em>dataset</em> level
     * via {@link CheckLeafClassifier#classifyLeaf}. Leaves classified as
     * {@link CheckLeafClassifier.LeafLevel#DATASET} are folded into
     * boolean constants (TRUE / FALSE) using dataset-level metadata from
     * {@code ctx.getTable().getMetaData()} where possible. Other leaves pass
     * through unchanged unless they reference a bare column that is absent
     * from the current and all joined datasets (see
     * {@link #tryFoldOnMissingColumn}).
     *
     * <p>After folding, a boolean-simplification pass propagates the constants
     * up the tree (same regime as the variable-level pass) so branches that
     * are unreachable are pruned.
     */
    static CheckCondition partialEvaluateDataset(CheckCondition aCheck, EvaluationContext aCtx) {
        // The recursive pass only replaces leaves and rebuilds every All/Any/Not node even when
        // nothing changed. The simplify pass is what actually collapses the tree.
        // Pass 1 – dataset-level leaf folding
        var current = partialEvalDatasetRecursive(aCheck, aCtx);
        // Pass 2 – boolean simplification (propagate BOOL constants)
        current = simplify(current);
        return current;
    }

    private static CheckCondition partialEvalDatasetRecursive(
            CheckCondition aCheck,
            EvaluationContext aCtx) {
        return switch (aCheck) {
            case CheckConditionAll aAll -> {
                var newConds = aAll.getConditions().stream()
                        .map(c -> partialEvalDatasetRecursive(c, aCtx))
                        .toList();
                yield new CheckConditionAll(newConds);
            }
            case CheckConditionAny aAny -> {
                var newConds = aAny.getConditions().stream()
                        .map(c -> partialEvalDatasetRecursive(c, aCtx))
                        .toList();
                yield new CheckConditionAny(newConds);
            }
            case CheckConditionNot aNot ->
                new CheckConditionNot(partialEvalDatasetRecursive(aNot.getCondition(), aCtx));
            case CheckConditionConstant aConst ->
                aConst;
            case CheckConditionLeaf aLeaf -> {
                // Classification sees the context's variables, so the same leaf may classify
                // differently per context.
                var level = CheckLeafClassifier.classifyLeaf(aLeaf, aCtx.getVariables());
                // Non-dataset leaves are never evaluated here. They can only fold through the
                // missing-column rule, and otherwise stay intact for row-level evaluation.
                if (level != CheckLeafClassifier.LeafLevel.DATASET) {
                    // Not a dataset-level leaf — but still consult the
                    // column-presence short-circuit.
                    var colFold = tryFoldOnMissingColumn(aLeaf, aCtx);
                    yield (colFold != null)
                            ? (colFold ? CheckConditionConstant.TRUE : CheckConditionConstant.FALSE)
                            : aLeaf;
                }
                // A null result (placeholder name or unsupported operator) keeps the original leaf
                // instance.
                var folded = evaluateDatasetLeaf(aLeaf, aCtx);
                yield (folded == null)
                        ? aLeaf
                        : (folded ? CheckConditionConstant.TRUE : CheckConditionConstant.FALSE);
            }
        };
    }

    /** Operators supported by {@link #evaluateLeafAgainstMetadata}. */
    private static final Set<String> SUPPORTED_METADATA_OPERATORS = Set.of(
            "equal_to",
            "equal_to_case_insensitive",
            "not_equal_to",
            "not_equal_to_case_insensitive",
            "non_empty",
            "empty",
            "matches_regex",
            "not_matches_regex",
            "longer_than",
            "shorter_than",
            "greater_than",
            "greater_than_or_equal_to",
            "less_than",
            "less_than_or_equal_to",
            "contains",
            "does_not_contain",
            "is_contained_by",
            "is_contained_by_case_insensitive",
            "is_not_contained_by",
            "starts_with",
            "ends_with",
            "prefix_equal_to",
            "prefix_not_equal_to",
            "prefix_matches_regex",
            "not_prefix_matches_regex",
            "prefix_is_not_contained_by",
            "suffix_matches_regex",
            "not_suffix_matches_regex",
            "suffix_is_not_contained_by");

    /**
     * Evaluate a dataset-level leaf against dataset metadata.
     *
     * <p>Two shapes are recognised:
     * <ul>
     *   <li><b>Existence probes</b> ({@code exists} / {@code not_exists}):
     *       a boolean value resolved from the context is used first, then
     *       dotted extended-column names are answered by
     *       {@link OperatorRegistry#dottedExists}, and otherwise the leaf is
     *       folded based on whether the Dataset has that column.</li>
     *   <li><b>Dataset-level metadata leaves</b> (e.g.,
     *       {@code dataset_name}, {@code record_count}) and {@code $}-prefixed
     *       names resolved from the context: the value (or an empty string when
     *       it is {@code null}) is evaluated via
     *       {@link #evaluateLeafAgainstMetadata}.</li>
     * </ul>
     *
     * <p>If the leaf name contains a placeholder or the leaf's operator is
     * outside {@link #SUPPORTED_METADATA_OPERATORS}, returns {@code null} and
     * the leaf is left intact.
     *
     * @return {@link Boolean#TRUE} / {@link Boolean#FALSE} when folded; {@code null} to leave the leaf unchanged
     */
    private static Boolean evaluateDatasetLeaf(CheckConditionLeaf aLeaf, EvaluationContext aCtx) {
        // Check order: placeholder names never fold. exists/not_exists are answered before the
        // operator whitelist, so they fold even though they are absent from
        // SUPPORTED_METADATA_OPERATORS.
        var name = aLeaf.getName();
        var operator = aLeaf.getOperator();

        // Keep templated names intact — they may resolve to anything per execution.
        if (OperandSubstitutor.hasPlaceholder(name)) {
            return null;
        }

        // Column-existence probes via exists / not_exists against the leaf's name.
        if ("exists".equals(operator)) {
            // Honour boolean values resolved from the context first.
            var varVal = aCtx.resolveVariable(name);
            // A Boolean bound to the leaf's name wins over both the dotted lookup and the schema
            // lookup. Non-Boolean values are ignored here.
            if (varVal instanceof Boolean aBool) {
                return aBool;
            }
            // Dotted extended-column syntax (e.g. "FA.FAORRES") is answered
            // by the operator registry when it can be resolved.
            var dotted = OperatorRegistry.dottedExists(aCtx, name);
            if (dotted != null) {
                return dotted;
            }
            // Column exists probe — fold to concrete TRUE/FALSE based on
            // whether the Dataset has that column at all (a "--" name under the domain prefix).
            var idx = aCtx.getTable().getMetaData().getColumnIndex(ValueResolver.columnName(aCtx, name));
            // A negative column index means the column is absent. Joined datasets are not
            // consulted on this path.
            return idx >= 0;
        }
        if ("not_exists".equals(operator)) {
            var varVal = aCtx.resolveVariable(name);
            if (varVal instanceof Boolean aBool) {
                // Mirrors the exists branch with every outcome negated, including the context
                // Boolean and the dotted result.
                return !aBool;
            }
            // Dotted extended columns (see exists-branch above).
            var dotted = OperatorRegistry.dottedExists(aCtx, name);
            if (dotted != null) {
                return !dotted;
            }
            var idx = aCtx.getTable().getMetaData().getColumnIndex(ValueResolver.columnName(aCtx, name));
            return idx < 0;
        }

        // This set must list exactly the operators handled by evaluateLeafAgainstMetadata. An
        // operator outside it leaves the leaf unfolded. An operator inside it without a matching
        // case would fold to FALSE through the default branch.
        if (!SUPPORTED_METADATA_OPERATORS.contains(operator)) {
            return null;
        }

        // Pull dataset-level metadata for known dataset-level names; $-prefixed
        // names are resolved from the context.
        Object metaValue = null;
        // A name in DATASET_LEVEL_NAMES that is not one of the three cases below gets null, and so
        // is evaluated as empty.
        if (CheckLeafClassifier.DATASET_LEVEL_NAMES.contains(name)) {
            metaValue = switch (name) {
                case "dataset_name" -> aCtx.getTable().getMetaData().getName();
                case "dataset_label" -> aCtx.getTable().getMetaData().getLabel();
                case "record_count" -> aCtx.getTable().getRowCount();
                default -> null;
            };
        } else if (name.startsWith("$")) {
            // Any other name classified as dataset-level keeps metaValue null and is evaluated as
            // an empty string. For example, "empty" becomes TRUE and "equal_to" becomes FALSE.
            metaValue = aCtx.resolveVariable(name);
        }

        // Build a transient metadata view that maps this leaf's name to the
        // resolved value, then reuse the existing metadata evaluator.
        var view = new LinkedHashMap<>(aCtx.getVariables());
        // Null is stored as "" so the leaf's name is always present in the view. The evaluator
        // treats null and "" alike. The put also shadows any context variable of the same name.
        // The context's own map is left untouched because the view is a new map.
        view.put(name, metaValue != null ? metaValue : "");
        return evaluateLeafAgainstMetadata(aLeaf, view);
    }

    // ------------------------------------------------------------------
    // Column-presence short-circuit
    // ------------------------------------------------------------------

    /**
     * If the leaf references a bare column-style name (no {@code $}, no
     * template placeholder, no dotted prefix) that is absent from the current
     * Dataset's column schema AND no joined Dataset declares a column with
     * that name, fold the leaf to its "vacuously TRUE/FALSE" result:
     * <ul>
     *   <li>{@code not_exists} → TRUE</li>
     *   <li>everything else → FALSE.</li>
     * </ul>
     *
     * @return {@link Boolean} when the leaf should fold to a constant; {@code null} to leave
     *         the leaf unchanged.
     */
    private static Boolean tryFoldOnMissingColumn(CheckConditionLeaf aLeaf, EvaluationContext aCtx) {
        // The cheapest test comes first. A leaf is folded only when the name shape qualifies, the
        // current schema lacks the column, and no resolvable joined dataset has it.
        var name = aLeaf.getName();
        if (!isFoldableColumnReference(name)) {
            return null;
        }
        if (aCtx.getTable().getMetaData().getColumnIndex(name) >= 0) {
            return null; // column exists — leave for row-level evaluation
        }
        if (anyJoinedDatasetHasColumn(name, aCtx)) {
            return null; // joined dataset could supply this column
        }
        var operator = aLeaf.getOperator();
        // Every operator other than not_exists, including exists and empty, folds to FALSE for an
        // absent column.
        return "not_exists".equals(operator) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Heuristic for "this leaf name is a bare column reference" — the only
     * shape on which column-presence folding is safe. Any string containing
     * {@code $}, {@code .}, {@code *}, {@code ${...}} placeholders, or any
     * character other than upper-case letters, digits and underscore is rejected.
     */
    private static boolean isFoldableColumnReference(String name) {
        // Examples: "AESEQ" and "FA_1" qualify. "aeseq", "1AB", "FA.FAORRES", "$X" and "*" do not.
        if (name == null || name.isEmpty()) {
            return false;
        }
        // Reject any sign of templating, dotted paths, or wildcards.
        if (name.indexOf('$') >= 0 || name.indexOf('.') >= 0 || name.indexOf('*') >= 0) {
            return false;
        }
        if (name.contains("${")) {
            return false;
        }
        // Bare CDISC column names are upper-case + digits + underscore (e.g.
        // FAORRES, USUBJID). Mixed-case or lower-case strings are
        // treated conservatively — they may be alias references or
        // metadata-level terms (e.g. "library_variable_is_collected") and
        // folding them away could change behaviour.
        char c0 = name.charAt(0);
        // The first character must be A-Z, so a name starting with a digit or an underscore is
        // rejected. Any non-ASCII letter anywhere rejects the name.
        if (!(c0 >= 'A' && c0 <= 'Z')) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean upper = c >= 'A' && c <= 'Z';
            boolean digit = c >= '0' && c <= '9';
            boolean underscore = c == '_';
            if (!upper && !digit && !underscore) {
                return false;
            }
        }
        return true;
    }

    private static boolean anyJoinedDatasetHasColumn(String aColumnName, EvaluationContext aCtx) {
        var joins = aCtx.getJoinedDatasets();
        // With no joins, or no resolver, this returns false. The caller then treats the column as
        // missing and folds the leaf.
        if (joins == null || joins.isEmpty()) {
            return false;
        }
        var resolver = aCtx.getDatasetResolver();
        if (resolver == null) {
            return false;
        }
        for (var join : joins.values()) {
            var dsName = join.getDatasetName();
            // Joins without a dataset name are skipped. A name the resolver cannot resolve (null)
            // counts as not supplying the column.
            if (dsName == null) {
                continue;
            }
            var joined = resolver.resolve(dsName);
            if (joined != null && joined.getMetaData().getColumnIndex(aColumnName) >= 0) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Variable-level partial evaluation
    // ------------------------------------------------------------------

    static CheckCondition partialEvaluateVariable(CheckCondition aCheck, Map<String, Object> aDiagMetaData) {
        // This pass already simplifies, so optimize's own pass 2 operates on an already-simplified
        // tree.
        var current = partialEvalVariableRecursive(aCheck, aDiagMetaData);
        // Simplify after substitution: fold TRUE/FALSE constants
        return simplify(current);
    }

    private static CheckCondition partialEvalVariableRecursive(
            CheckCondition aCheck,
            Map<String, Object> aDiagMetaData) {
        return switch (aCheck) {
            case CheckConditionAll aAll -> {
                var newConds = aAll.getConditions().stream()
                        .map(c -> partialEvalVariableRecursive(c, aDiagMetaData))
                        .toList();
                yield new CheckConditionAll(newConds);
            }
            case CheckConditionAny aAny -> {
                var newConds = aAny.getConditions().stream()
                        .map(c -> partialEvalVariableRecursive(c, aDiagMetaData))
                        .toList();
                yield new CheckConditionAny(newConds);
            }
            case CheckConditionNot aNot ->
                new CheckConditionNot(partialEvalVariableRecursive(aNot.getCondition(), aDiagMetaData));
            case CheckConditionConstant aConst ->
                aConst;
            case CheckConditionLeaf aLeaf -> {
                var name = aLeaf.getName();
                // A leaf folds when its name is a known variable-level name, has the
                // library_variable_ prefix, or is any key of the metadata map. A matching name
                // absent from the map is evaluated with a null value, meaning empty. Leaves with a
                // null name are never folded.
                if (name != null
                        && (CheckLeafClassifier.VARIABLE_LEVEL_NAMES.contains(name)
                                || name.startsWith("library_variable_")
                                || aDiagMetaData.containsKey(name))) {
                    var result = evaluateLeafAgainstMetadata(aLeaf, aDiagMetaData);
                    // Unlike the dataset path there is no operator whitelist here. An unknown
                    // operator folds the leaf to FALSE through the default branch.
                    yield result ? CheckConditionConstant.TRUE : CheckConditionConstant.FALSE;
                }
                yield aLeaf;
            }
        };
    }

    // ------------------------------------------------------------------
    // Boolean simplification
    // ------------------------------------------------------------------

    static CheckCondition simplify(CheckCondition aCheck) {
        // Identities: TRUE is dropped from All and FALSE is dropped from Any. Example: All[TRUE,
        // A] becomes A, and Any[FALSE, FALSE] becomes FALSE.
        return switch (aCheck) {
            case CheckConditionConstant aConst -> aConst;
            case CheckConditionLeaf aLeaf -> aLeaf;
            case CheckConditionAll aAll -> {
                var simplified = new ArrayList<CheckCondition>();
                for (var cond : aAll.getConditions()) {
                    var simp = simplify(cond);
                    if (simp instanceof CheckConditionConstant aC) {
                        if (!aC.value()) {
                            // Short-circuits on the first FALSE child, so later children are never
                            // simplified or kept.
                            yield CheckConditionConstant.FALSE;
                        }
                        // TRUE in ALL → skip (identity)
                    } else {
                        simplified.add(simp);
                    }
                }
                // An All whose children were all TRUE, or which had no children, becomes TRUE.
                if (simplified.isEmpty()) {
                    yield CheckConditionConstant.TRUE;
                }
                // A single remaining child replaces its wrapper, which flattens the tree by one
                // level.
                if (simplified.size() == 1) {
                    yield simplified.getFirst();
                }
                yield new CheckConditionAll(simplified);
            }
            case CheckConditionAny aAny -> {
                var simplified = new ArrayList<CheckCondition>();
                for (var cond : aAny.getConditions()) {
                    var simp = simplify(cond);
                    if (simp instanceof CheckConditionConstant aC) {
                        if (aC.value()) {
                            yield CheckConditionConstant.TRUE;
                        }
                        // FALSE in ANY → skip (additive identity)
                    } else {
                        simplified.add(simp);
                    }
                }
                // An Any whose children were all FALSE, or which had no children, becomes FALSE.
                if (simplified.isEmpty()) {
                    yield CheckConditionConstant.FALSE;
                }
                if (simplified.size() == 1) {
                    yield simplified.getFirst();
                }
                yield new CheckConditionAny(simplified);
            }
            case CheckConditionNot aNot -> {
                var simp = simplify(aNot.getCondition());
                if (simp instanceof CheckConditionConstant aC) {
                    yield aC.value() ? CheckConditionConstant.FALSE : CheckConditionConstant.TRUE;
                }
                // Only constants are inverted. Not(Not(x)) is kept as it is.
                yield new CheckConditionNot(simp);
            }
        };
    }

    // ------------------------------------------------------------------
    // Pass 3 — bind variable_value to the actual column name
    // ------------------------------------------------------------------

    /**
     * Replace every leaf whose name is {@code "variable_value"} with a copy
     * bound to {@code aColumnName}; all other leaf attributes are copied unchanged.
     *
     * @param aCheck       simplified condition tree after passes 1-2
     * @param aColumnName  the actual column name being validated
     * @return             tree with every {@code variable_value} leaf renamed to {@code aColumnName}
     */
    static CheckCondition bindVariableValue(CheckCondition aCheck, String aColumnName) {
        // Constants and non-matching leaves are returned as the same instances. Composite nodes
        // are always rebuilt.
        return switch (aCheck) {
            case CheckConditionConstant aConst -> aConst;
            case CheckConditionAll aAll -> {
                var newConds = aAll.getConditions().stream()
                        .map(c -> bindVariableValue(c, aColumnName))
                        .toList();
                yield new CheckConditionAll(newConds);
            }
            case CheckConditionAny aAny -> {
                var newConds = aAny.getConditions().stream()
                        .map(c -> bindVariableValue(c, aColumnName))
                        .toList();
                yield new CheckConditionAny(newConds);
            }
            case CheckConditionNot aNot ->
                new CheckConditionNot(bindVariableValue(aNot.getCondition(), aColumnName));
            // The match on "variable_value" is exact and case-sensitive. Every leaf attribute must
            // be copied in this builder, because an attribute left out would be lost from bound
            // leaves.
            case CheckConditionLeaf aLeaf ->
                "variable_value".equals(aLeaf.getName())
                        ? CheckConditionLeaf.builder()
                                .name(aColumnName)
                                .operator(aLeaf.getOperator())
                                .value(aLeaf.getValue())
                                .valueIsLiteral(aLeaf.getValueIsLiteral())
                                .valueIsReference(aLeaf.getValueIsReference())
                                .typeInsensitive(aLeaf.getTypeInsensitive())
                                .negative(aLeaf.getNegative())
                                .regex(aLeaf.getRegex())
                                .prefix(aLeaf.getPrefix())
                                .suffix(aLeaf.getSuffix())
                                .within(aLeaf.getWithin())
                                .ordering(aLeaf.getOrdering())
                                .build()
                        : aLeaf;
        };
    }

    // ------------------------------------------------------------------
    // Metadata evaluation helpers
    // ------------------------------------------------------------------

    /**
     * Evaluate a leaf condition against diagnostic metadata.
     * Returns true if the condition is met (i.e., the leaf evaluates to TRUE).
     */
    static boolean evaluateLeafAgainstMetadata(CheckConditionLeaf aLeaf, Map<String, Object> aDiagMetaData) {
        // A missing key and a null value behave the same, since both make the actual value null
        // and therefore empty.
        var rawValue = aDiagMetaData.get(aLeaf.getName());
        // Resolve lazy values (e.g., variable_value) before string conversion
        var metaValue = rawValue instanceof LazyValue<?> aLazy ? aLazy.get() : rawValue;
        var metaValueStr = metaValue != null ? metaValue.toString() : null;
        var operator = aLeaf.getOperator();

        // Resolve target value (the 'value' field in the check).
        // A textual value naming another metadata field is resolved to that
        // field's value unless the value is marked as literal.
        String targetValueStr = null;
        Object targetValueRaw = null;
        if (aLeaf.getValue() != null) {
            // A textual value that names a metadata key is replaced by that key's value unless
            // valueIsLiteral is TRUE. If that key maps to null, the target becomes null. Text
            // naming no key is used verbatim.
            if (aLeaf.getValue().isTextual()) {
                var text = aLeaf.getValue().asText();
                // Try to resolve as metadata reference
                if (aDiagMetaData.containsKey(text) && !Boolean.TRUE.equals(aLeaf.getValueIsLiteral())) {
                    var rawTarget = aDiagMetaData.get(text);
                    // Resolve lazy values (e.g., variable_value) before comparison
                    targetValueRaw = rawTarget instanceof LazyValue<?> aLazy ? aLazy.get() : rawTarget;
                    targetValueStr = targetValueRaw != null ? targetValueRaw.toString() : null;
                } else {
                    targetValueStr = text;
                }
            } else if (aLeaf.getValue().isNumber() || aLeaf.getValue().isBoolean()) {
                // Numbers and booleans compare as their text, e.g. 3 becomes "3" and true becomes
                // "true". Arrays and objects leave the target string null. Only the *_contained_by
                // cases read arrays directly.
                targetValueStr = aLeaf.getValue().asText();
            }
        }

        // Null and "" are treated identically by every operator below.
        var valueIsNullOrEmpty = (metaValueStr == null || metaValueStr.isEmpty());

        return switch (operator) {
            // An empty actual never equals anything, not even an empty target.
            case "equal_to" ->
                !valueIsNullOrEmpty && metaValueStr.equals(targetValueStr);
            case "equal_to_case_insensitive" ->
                !valueIsNullOrEmpty && metaValueStr.equalsIgnoreCase(targetValueStr);
            // Examples: "" vs "X" gives TRUE. "" vs "" gives FALSE. "A" vs a null target gives
            // TRUE. "A" vs "a" gives TRUE.
            case "not_equal_to" ->
                // Null/empty actual vs non-empty target → TRUE.
                // Exception: empty actual vs empty target is already equal, so not "not_equal".
                valueIsNullOrEmpty
                        ? !(targetValueStr == null || targetValueStr.isEmpty())
                        : (targetValueStr == null || !metaValueStr.equals(targetValueStr));
            case "not_equal_to_case_insensitive" ->
                // Same null-handling as not_equal_to but case-insensitive comparison
                valueIsNullOrEmpty
                        ? !(targetValueStr == null || targetValueStr.isEmpty())
                        : (targetValueStr == null || !metaValueStr.equalsIgnoreCase(targetValueStr));
            case "non_empty" ->
                !valueIsNullOrEmpty;
            case "empty" ->
                valueIsNullOrEmpty;
            // Uses find, so the pattern may match anywhere unless it is anchored. The pattern is
            // compiled on every call. An invalid pattern throws PatternSyntaxException out of this
            // method.
            case "matches_regex" ->
                !valueIsNullOrEmpty && targetValueStr != null
                        && Pattern.compile(targetValueStr).matcher(metaValueStr).find();
            // An empty actual makes both matches_regex and not_matches_regex FALSE.
            case "not_matches_regex" ->
                !valueIsNullOrEmpty && targetValueStr != null
                        && !Pattern.compile(targetValueStr).matcher(metaValueStr).find();
            // Compares character length. "ABCD" longer_than "3" gives TRUE. A non-integer target
            // gives FALSE.
            case "longer_than" -> {
                try {
                    yield !valueIsNullOrEmpty && targetValueStr != null
                            && metaValueStr.length() > Integer.parseInt(targetValueStr);
                } catch (NumberFormatException e) { yield false; }
            }
            case "shorter_than" -> {
                try {
                    yield !valueIsNullOrEmpty && targetValueStr != null
                            && metaValueStr.length() < Integer.parseInt(targetValueStr);
                } catch (NumberFormatException e) { yield false; }
            }
            case "contains" ->
                !valueIsNullOrEmpty && targetValueStr != null && metaValueStr.contains(targetValueStr);
            case "does_not_contain" ->
                !valueIsNullOrEmpty && targetValueStr != null && !metaValueStr.contains(targetValueStr);
            case "starts_with" ->
                !valueIsNullOrEmpty && targetValueStr != null && metaValueStr.startsWith(targetValueStr);
            case "ends_with" ->
                !valueIsNullOrEmpty && targetValueStr != null && metaValueStr.endsWith(targetValueStr);
            // An empty actual is never contained. Non-textual array elements are ignored.
            case "is_contained_by" -> {
                if (valueIsNullOrEmpty || aLeaf.getValue() == null) {
                    yield false;
                }
                if (aLeaf.getValue().isArray()) {
                    // Array target: check if metaValueStr matches any element
                    for (var element : aLeaf.getValue()) {
                        if (element.isTextual() && metaValueStr.equals(element.asText())) {
                            yield true;
                        }
                    }
                    yield false;
                } else if (targetValueRaw instanceof Collection<?> aCollection) {
                    // The collection is tested for the String form of the actual, so a collection
                    // of non-String values will not match.
                    yield aCollection.contains(metaValueStr);
                } else {
                    // A scalar target uses substring semantics. For target "AE,CM", both "AE" and
                    // "E" are contained.
                    yield targetValueStr != null && targetValueStr.contains(metaValueStr);
                }
            }
            // An empty actual gives FALSE here too, not TRUE.
            case "is_not_contained_by" -> {
                if (valueIsNullOrEmpty || aLeaf.getValue() == null) {
                    yield false;
                }
                if (aLeaf.getValue().isArray()) {
                    for (var element : aLeaf.getValue()) {
                        if (element.isTextual() && metaValueStr.equals(element.asText())) {
                            yield false;
                        }
                    }
                    yield true;
                } else if (targetValueRaw instanceof Collection<?> aCollection) {
                    yield !aCollection.contains(metaValueStr);
                } else {
                    yield targetValueStr != null && !targetValueStr.contains(metaValueStr);
                }
            }
            case "is_contained_by_case_insensitive" -> {
                if (valueIsNullOrEmpty || aLeaf.getValue() == null) {
                    yield false;
                }
                if (aLeaf.getValue().isArray()) {
                    for (var element : aLeaf.getValue()) {
                        if (element.isTextual() && metaValueStr.equalsIgnoreCase(element.asText())) {
                            yield true;
                        }
                    }
                    yield false;
                } else if (targetValueRaw instanceof Collection<?> aCollection) {
                    var lower = metaValueStr.toLowerCase(Locale.ROOT);
                    // Elements are compared by their lower-cased toString with Locale.ROOT. Null
                    // elements are skipped.
                    yield aCollection.stream().anyMatch(aE -> aE != null && lower.equals(aE.toString().toLowerCase(Locale.ROOT)));
                } else {
                    // Scalar → substring semantics (metaValueStr is a substring of targetValueStr)
                    yield targetValueStr != null
                            && targetValueStr.toLowerCase(Locale.ROOT)
                                    .contains(metaValueStr.toLowerCase(Locale.ROOT));
                }
            }
            // Numeric, not lexical, comparison: "10" greater_than "9" gives TRUE.
            case "greater_than" ->
                compareNumeric(metaValueStr, targetValueStr, 1, false);
            case "greater_than_or_equal_to" ->
                compareNumeric(metaValueStr, targetValueStr, 1, true);
            case "less_than" ->
                compareNumeric(metaValueStr, targetValueStr, -1, false);
            case "less_than_or_equal_to" ->
                compareNumeric(metaValueStr, targetValueStr, -1, true);
            // The prefix length comes from the leaf. With "AETERM" and prefix 2 the compared value
            // is "AE".
            case "prefix_equal_to" ->
                !valueIsNullOrEmpty && targetValueStr != null
                        && targetValueStr.equals(prefixOrSuffix(metaValueStr, aLeaf.getPrefix(), true));
            case "prefix_not_equal_to" ->
                !valueIsNullOrEmpty && targetValueStr != null
                        && !prefixOrSuffix(metaValueStr, aLeaf.getPrefix(), true).equals(targetValueStr);
            case "prefix_matches_regex" ->
                !valueIsNullOrEmpty && targetValueStr != null
                        && Pattern.compile(targetValueStr).matcher(prefixOrSuffix(metaValueStr, aLeaf.getPrefix(), true)).find();
            case "not_prefix_matches_regex" ->
                !valueIsNullOrEmpty && targetValueStr != null
                        && !Pattern.compile(targetValueStr).matcher(prefixOrSuffix(metaValueStr, aLeaf.getPrefix(), true)).find();
            // The scalar target uses substring semantics on the prefix, as in is_not_contained_by.
            case "prefix_is_not_contained_by" -> {
                if (valueIsNullOrEmpty || aLeaf.getValue() == null) {
                    yield false;
                }
                var prefixVal = prefixOrSuffix(metaValueStr, aLeaf.getPrefix(), true);
                if (aLeaf.getValue().isArray()) {
                    for (var element : aLeaf.getValue()) {
                        if (element.isTextual() && prefixVal.equals(element.asText())) {
                            yield false;
                        }
                    }
                    yield true;
                }
                if (targetValueRaw instanceof Collection<?> aCollection) {
                    yield !aCollection.contains(prefixVal);
                }
                yield targetValueStr != null && !targetValueStr.contains(prefixVal);
            }
            case "suffix_matches_regex" ->
                !valueIsNullOrEmpty && targetValueStr != null
                        && Pattern.compile(targetValueStr).matcher(prefixOrSuffix(metaValueStr, aLeaf.getSuffix(), false)).find();
            case "not_suffix_matches_regex" ->
                !valueIsNullOrEmpty && targetValueStr != null
                        && !Pattern.compile(targetValueStr).matcher(prefixOrSuffix(metaValueStr, aLeaf.getSuffix(), false)).find();
            case "suffix_is_not_contained_by" -> {
                if (valueIsNullOrEmpty || aLeaf.getValue() == null) {
                    yield false;
                }
                var suffixVal = prefixOrSuffix(metaValueStr, aLeaf.getSuffix(), false);
                if (aLeaf.getValue().isArray()) {
                    for (var element : aLeaf.getValue()) {
                        if (element.isTextual() && suffixVal.equals(element.asText())) {
                            yield false;
                        }
                    }
                    yield true;
                }
                if (targetValueRaw instanceof Collection<?> aCollection) {
                    yield !aCollection.contains(suffixVal);
                }
                yield targetValueStr != null && !targetValueStr.contains(suffixVal);
            }
            // Logged only at DEBUG level. Callers receive FALSE, which folds the leaf to a
            // constant.
            default -> {
                // Unknown operator — cannot evaluate at metadata level; treated as false.
                LOGGER.log(System.Logger.Level.DEBUG,
                        "Unknown operator '{0}' on metadata leaf '{1}' in CheckConditionOptimizer.evaluateLeafAgainstMetadata — treating as false",
                        operator, aLeaf.getName());
                yield false;
            }
        };
    }

    /**
     * Compare two metadata values as numbers.
     * Returns false if either value is non-numeric or empty.
     */
    private static boolean compareNumeric(
            String aMeta, String aTarget, int aDirection, boolean aOrEqual) {
        // An empty value on either side returns false before parsing.
        if (aMeta == null || aMeta.isEmpty() || aTarget == null || aTarget.isEmpty()) {
            return false;
        }
        try {
            // Double.parseDouble also accepts forms such as "NaN", "1e3" and " 5 ". Double.compare
            // ranks NaN above every other value.
            var metaNum = Double.parseDouble(aMeta);
            var targetNum = Double.parseDouble(aTarget);
            var cmp = Double.compare(metaNum, targetNum);
            // Any positive direction means greater. Zero or any negative value means less.
            if (aDirection > 0) {
                // greater_than: direction=1
                return aOrEqual ? cmp >= 0 : cmp > 0;
            } else {
                // less_than: direction=-1
                return aOrEqual ? cmp <= 0 : cmp < 0;
            }
        } catch (NumberFormatException e) {
            return false; // Non-numeric → condition not met
        }
    }

    /**
     * Extract a prefix or suffix substring from a value.
     *
     * @param aValue  the source string
     * @param aLength the number of characters for the prefix/suffix
     * @param aPrefix true for prefix (first N characters), false for suffix (last N characters)
     * @return the prefix/suffix substring, or full value if length is invalid
     */
    private static String prefixOrSuffix(String aValue, Integer aLength, boolean aPrefix) {
        if (aValue == null) {
            return "";
        }
        // A null, non-positive or too-large length returns the whole value. For "AETERM", suffix 3
        // gives "ERM" and prefix 10 gives "AETERM".
        if (aLength == null || aLength <= 0 || aLength >= aValue.length()) {
            return aValue;
        }
        return aPrefix ? aValue.substring(0, aLength) : aValue.substring(aValue.length() - aLength);
    }
}
