package net.ralsania.cdisc.core.exec;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

import net.ralsania.cdisc.core.metadata.RuntimeDictionaryProvider;
import net.ralsania.cdisc.core.metadata.VlmResolver;
import net.ralsania.cdisc.core.model.RuleType;
import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * Immutable value object. Use toBuilder() to derive an adjusted copy, such as another rule id or
 * dataset, without touching the shared instance.
 */
@Value
@Builder(toBuilder = true)
public class EvaluationContext {

    IDataTable table;

    /**
     * The default of Integer.MAX_VALUE means no practical cap on reported errors per rule.
     */
    @Builder.Default
    int maxErrorsPerRule = Integer.MAX_VALUE;

    @Builder.Default
    Map<String, Object> variables = Map.of();

    @Builder.Default
    DatasetResolver datasetResolver = name -> null;

    @Nullable String ruleId;

    /**
     * Current dataset's domain prefix (e.g. "AE").
     */
    @Nullable String domainPrefix;

    /**
     * Full dataset name / domain of the current dataset.
     */
    @Nullable String domainName;

    /**
     * Dataset class (e.g. "EVENTS", "FINDINGS", "INTERVENTIONS").
     */
    @Nullable String className;

    /**
     * Joined datasets for cross-dataset operations.
     */
    @Builder.Default
    Map<String, JoinLookup> joinedDatasets = Map.of();

    /**
     * Optional standard metadata provider (Library).
     */
    @Nullable
    MetadataProvider libraryProvider;

    /**
     * Cache for intermediate expression results.
     */
    @Nullable
    ExpressionResultCache exprCache;

    /**
     * Define-XML metadata provider.
     */
    @Nullable
    MetadataProvider defineProvider;

    /**
     * Version-aware VLM resolver; may be null.
     */
    @Nullable
    VlmResolver vlmResolver;

    /**
     * Runtime dictionary provider; may be null.
     */
    @Nullable
    RuntimeDictionaryProvider dictionaryProvider;

    /**
     * Optional rule type hint; null when not set.
     */
    @Nullable
    RuleType ruleType;

    /**
     * Literal fallback flag. Default false.
     */
    @Builder.Default
    boolean literalFallback = false;

    /**
     * Identifier fallback flag. Default false.
     */
    @Builder.Default
    boolean identFallback = false;

    /**
     * Returns the row count of the evaluation table.
     * Convenience accessor that delegates to {@link #table} and converts to int
     * for use with BitSet-based evaluation.
     */
    public int rowCount() {
        // toIntExact throws ArithmeticException instead of silently truncating when the row count
        // exceeds Integer.MAX_VALUE, because BitSet indices are int.
        return Math.toIntExact(table.getRowCount());
    }

    /**
     * Resolve a named variable and force-resolve it through {@link LazyValue#get()}.
     * Returns the raw non-lazy object untouched.
     *
     * @param id variable identifier; may be null
     * @return the resolved value, or {@code null} if {@code id} is null or absent
     */
    public @Nullable Object resolveVariable(@Nullable String id) {
        if (id == null) {
            return null;
        }
        Object raw = getVariables().get(id);
        // Lazy values are forced on every lookup. A missing id and an id mapped to null both yield
        // null and cannot be told apart.
        if (raw instanceof LazyValue<?> lv) {
            return lv.get();
        }
        return raw;
    }
}
