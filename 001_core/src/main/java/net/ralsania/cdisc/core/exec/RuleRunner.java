/*
 * Runs one rule against one table and packages the outcome as a RuleExecutionResult with status
 * SKIPPED, EXECUTED or ERROR. execute first rejects rules it cannot evaluate, then builds an
 * EvaluationContext, with a RELREC join when the resolver supplies that dataset, and turns the
 * Precondition into a row mask. The level CheckLeafClassifier gives the Check picks one of three
 * paths: per column, once per dataset, or per row. Every path reports through one Findings object,
 * which counts all findings but keeps only the first ones up to the context's error cap.
 */
package net.ralsania.cdisc.core.exec;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.ralsania.cdisc.core.model.CheckCondition;
import net.ralsania.cdisc.core.model.CheckConditionConstant;
import net.ralsania.cdisc.core.model.Rule;
import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * Runs one rule against one table: the Precondition selects rows, and the Check's findings become
 * violations, at row, dataset or variable level as {@link CheckLeafClassifier} classifies the Check.
 */
public final class RuleRunner {

    private RuleRunner() {}

    /** Runs the rule with no other datasets available. */
    public static RuleExecutionResult execute(Rule rule, IDataTable table) {
        // A resolver that answers null for every name also means no RELREC dataset, so the context
        // gets no joins.
        return execute(rule, table, name -> null);
    }

    /** Runs the rule, resolving other datasets (and RELREC joins) by name through {@code resolver}. */
    public static RuleExecutionResult execute(Rule rule, IDataTable table, DatasetResolver resolver) {
        var ruleId = rule.getCore() == null ? null : rule.getCore().getId();
        var message = rule.getOutcome() == null ? null : rule.getOutcome().getMessage();
        var check = rule.getCheck();
        // Operations are not executed here, so a rule that still has them cannot be evaluated; nor
        // can one whose expression Precondition does not lower.
        if (check == null || (rule.getOperations() != null && !rule.getOperations().isEmpty())
                || (rule.getPreconditionExpr() != null && rule.getPrecondition() == null)) {
            // A skipped rule reports zero violations but still gives the table's row count.
            return new RuleExecutionResult(ruleId, RuleExecutionStatus.SKIPPED, message, table.getRowCount(), 0, List.of());
        }
        try {
            var ctx = context(rule, ruleId, table, resolver);
            var findings = new Findings(rule, ctx.getMaxErrorsPerRule());
            var mask = new BitSet();
            // Without a Precondition every row is eligible; with zero rows the mask stays empty
            // and no row finding can arise.
            mask.set(0, ctx.rowCount());
            if (rule.getPrecondition() != null) {
                // The Precondition's rows replace the full mask rather than narrowing it, and are
                // computed once for all the paths below.
                mask = CheckEvaluator.evaluate(
                        CheckConditionOptimizer.partialEvaluateDataset(rule.getPrecondition(), ctx), ctx);
            }
            var level = CheckLeafClassifier.classifyTree(check, ctx.getVariables());
            switch (level) {
                case VARIABLE -> {
                    var meta = table.getMetaData();
                    for (int col = 0; col < meta.getColumnCount(); col++) {
                        var column = meta.getColumnMetaData(col);
                        Map<String, Object> variable = new LinkedHashMap<>();
                        variable.put("variable_name", column.getName());
                        variable.put("variable_label", column.getLabel());
                        variable.put("variable_data_type", column.getDataType());
                        variable.put("variable_length", column.getLength());
                        variable.put("variable_format", column.getDisplayFormat());
                        // The Check is folded against this column's metadata, so a constant means
                        // the column alone decides; for example, true gives one finding with row
                        // number 0 whose output values come from the metadata map.
                        var residual = CheckConditionOptimizer.optimize(check, variable, column.getName());
                        if (residual instanceof CheckConditionConstant constant) {
                            if (constant.value()) {
                                findings.add(0, variable::get);
                            }
                        } else {
                            // Metadata keys such as variable_name win over table columns of the
                            // same name; other names resolve at the row as usual.
                            findings.addRows(residual, mask, ctx,
                                    row -> name -> variable.containsKey(name) ? variable.get(name)
                                            : ValueResolver.resolve(ctx, name, row));
                        }
                    }
                }
                case DATASET, ROW -> {
                    // A dataset-level Check gives one finding: when it folds to true (inside the
                    // Precondition's rows, if it has one), or when it holds for a row inside them.
                    var residual = CheckConditionOptimizer.partialEvaluateDataset(check, ctx);
                    if (residual instanceof CheckConditionConstant constant) {
                        // A Check that folds to true still gives nothing when a Precondition
                        // exists and selected no rows.
                        if (constant.value() && (rule.getPrecondition() == null || !mask.isEmpty())) {
                            findings.add(0, datasetValues(table)::get);
                        }
                    } else if (level == CheckLeafClassifier.LeafLevel.DATASET) {
                        // Any masked row where the residual holds gives exactly one dataset
                        // finding, not one per row.
                        if (CheckEvaluator.evaluate(residual, ctx).intersects(mask)) {
                            findings.add(0, datasetValues(table)::get);
                        }
                    } else {
                        findings.addRows(residual, mask, ctx, row -> name -> ValueResolver.resolve(ctx, name, row));
                    }
                }
            }
            // Recording happens only after every path has finished, so an evaluation that throws
            // is never recorded.
            NativeExecutionRecorder.record(ruleId, NativeExecutionRecorder.Backend.NATIVE);
            return new RuleExecutionResult(ruleId, RuleExecutionStatus.EXECUTED, message, table.getRowCount(),
                    findings.count, List.copyOf(findings.kept));
        } catch (RuntimeException e) {
            // For ERROR the exception's message replaces the rule's message, and collected
            // findings are dropped.
            return new RuleExecutionResult(ruleId, RuleExecutionStatus.ERROR, e.getMessage(), table.getRowCount(), 0, List.of());
        }
    }

    private static Map<String, Object> datasetValues(IDataTable table) {
        var meta = table.getMetaData();
        // Map.of rejects null values, which is why a missing label becomes an empty string.
        return Map.of(
                "dataset_name", meta.getName(),
                "dataset_label", meta.getLabel() == null ? "" : meta.getLabel(),
                "record_count", table.getRowCount());
    }

    private static EvaluationContext context(Rule rule, @Nullable String ruleId, IDataTable table, DatasetResolver resolver) {
        Map<String, JoinLookup> joins = Map.of();
        var relrec = resolver.resolve("RELREC");
        if (relrec != null) {
            // The RELREC join is attached only when build returns a lookup; otherwise joins stay
            // empty.
            var lookup = RelrecLookup.build(relrec, "**", resolver);
            if (lookup != null) {
                joins = Map.of("RELREC", lookup);
            }
        }
        return EvaluationContext.builder()
                .table(table)
                .ruleId(ruleId)
                .datasetResolver(resolver)
                .maxErrorsPerRule(EngineLimits.maxErrorsPerRule())
                .domainPrefix(OperationExecutor.domainPrefix(table))
                .domainName(table.getMetaData().getName())
                .ruleType(rule.getRuleType())
                .joinedDatasets(joins)
                .build();
    }

    /** Counts every finding and keeps the first ones up to the error cap. */
    private static final class Findings {
        private final List<String> outputVariables;
        private final int cap;
        private final List<Violation> kept = new ArrayList<>();
        /**
         * Counts past the cap, so with cap 2 and five findings, count is 5 while kept holds 2.
         */
        private long count;

        Findings(Rule rule, int cap) {
            var outcome = rule.getOutcome();
            this.outputVariables = outcome == null || outcome.getOutputVariables() == null
                    ? List.of() : outcome.getOutputVariables();
            this.cap = cap;
        }

        /**
         * Output values are read only for kept findings, so findings beyond the cap cost no
         * lookups; a cap of 0 keeps none.
         */
        void add(long rowNumber, Function<String, @Nullable Object> valueOf) {
            count++;
            if (kept.size() < cap) {
                Map<String, @Nullable Object> values = new LinkedHashMap<>();
                // The LinkedHashMap keeps the outcome's output-variable order in each violation.
                outputVariables.forEach(name -> values.put(name, valueOf.apply(name)));
                kept.add(new Violation(rowNumber, Collections.unmodifiableMap(values)));
            }
        }

        /** One finding per row of the condition inside the mask; {@code valuesAt} reads a row's values. */
        void addRows(CheckCondition condition, BitSet mask, EvaluationContext ctx,
                Function<Integer, Function<String, @Nullable Object>> valuesAt) {
            var rows = CheckEvaluator.evaluate(condition, ctx);
            // Rows outside the Precondition mask are cleared before any finding is added.
            rows.and(mask);
            // Bit indexes are 0-based while reported row numbers are 1-based, so bit 4 becomes row
            // 5; row 0 is left for dataset and variable findings.
            rows.stream().forEach(row -> add(row + 1L, valuesAt.apply(row)));
        }
    }
}
