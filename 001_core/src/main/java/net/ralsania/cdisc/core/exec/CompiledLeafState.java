package net.ralsania.cdisc.core.exec;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.ralsania.cdisc.core.model.CheckCondition;
import net.ralsania.cdisc.core.model.CheckConditionAll;
import net.ralsania.cdisc.core.model.CheckConditionAny;
import net.ralsania.cdisc.core.model.CheckConditionLeaf;
import net.ralsania.cdisc.core.model.CheckConditionNot;
import net.ralsania.cdisc.core.model.Rule;

import org.jspecify.annotations.Nullable;

/**
 * Per-{@link CheckConditionLeaf} compiled state, cached in a JVM-wide {@link ConcurrentHashMap}
 * so that parsed placeholders and compiled patterns are built once per leaf instead of per row.
 *
 * <p>State is compiled via {@link #compileRule(Rule)} and read via {@link #get(CheckConditionLeaf)}.
 */
public final class CompiledLeafState {

    /**
     * Per-leaf compiled state.
     *
     * <p>{@code parsedValue} is the parsed value-side placeholder, {@code parsedName} the parsed
     * name-side placeholder; each is null when the text has no placeholder or fails to parse.
     *
     * <p>{@code leafRegex} is the compiled value for regex operators, or null when the operator
     * is not a regex operator or the value is not a valid pattern.
     *
     * <p>{@code wildcardValuePattern} is the resolved {@link Pattern} for a wildcard value without
     * drivers. Null when {@code parsedValue} is null, not a Wildcard, or carries drivers.
     */
    public record Compiled(
        OperandSubstitutor.@Nullable ParsedOperand parsedValue,
        OperandSubstitutor.@Nullable ParsedOperand parsedName,
        @Nullable Pattern leafRegex,
        @Nullable Pattern wildcardValuePattern
    ) {}

    /**
     * Entries are never evicted outside clearForTesting, so the map holds every leaf ever compiled
     * for the life of the JVM.
     */
    private static final ConcurrentHashMap<CheckConditionLeaf, Compiled> CACHE = new ConcurrentHashMap<>();

    private CompiledLeafState() {}

    /** Walk a Rule's check and precondition trees and compile every leaf. */
    public static void compileRule(@Nullable Rule rule) {
        if (rule == null) return;
        compileTree(rule.getCheck());
        compileTree(rule.getPrecondition());
    }

    /** Recursive walk over a check / precondition tree. Defensive about null nodes. */
    public static void compileTree(@Nullable CheckCondition node) {
        if (node == null) return;
        if (node instanceof CheckConditionLeaf leaf) {
            compileLeaf(leaf);
            return;
        }
        if (node instanceof CheckConditionAll all) {
            for (CheckCondition c : all.getConditions()) compileTree(c);
            return;
        }
        if (node instanceof CheckConditionAny any) {
            for (CheckCondition c : any.getConditions()) compileTree(c);
            return;
        }
        // A Not with no child compiles nothing. Null children of All or Any are skipped by the
        // null check at the top.
        if (node instanceof CheckConditionNot not && not.getCondition() != null) {
            compileTree(not.getCondition());
        }
    }

    /** Idempotent — a leaf already in the cache is not compiled again. */
    public static void compileLeaf(@Nullable CheckConditionLeaf leaf) {
        if (leaf == null) return;
        // ConcurrentHashMap applies doCompile at most once per key, even under concurrent callers.
        // doCompile must never touch CACHE itself, or the map would be updated from inside its own
        // compute.
        CACHE.computeIfAbsent(leaf, CompiledLeafState::doCompile);
    }

    /** Look up the cached compiled state for a leaf. Returns null when the leaf is uncompiled. */
    public static @Nullable Compiled get(@Nullable CheckConditionLeaf leaf) {
        return leaf == null ? null : CACHE.get(leaf);
    }

    private static Compiled doCompile(CheckConditionLeaf leaf) {
        // textValue yields null for non-text or empty values, so numeric, boolean or "" values
        // never get a parsed placeholder, regex or wildcard pattern.
        OperandSubstitutor.ParsedOperand parsedValue = parseIfPlaceholder(textValue(leaf.getValue()));
        OperandSubstitutor.ParsedOperand parsedName = parseIfPlaceholder(leaf.getName());
        Pattern leafRegex = null;
        String op = leaf.getOperator();
        if (op != null && (op.equals("matches_regex") || op.equals("not_matches_regex")
                || op.equals("prefix_matches_regex") || op.equals("not_prefix_matches_regex")
                || op.equals("suffix_matches_regex") || op.equals("not_suffix_matches_regex"))) {
            String regexText = textValue(leaf.getValue());
            if (regexText != null) {
                // An invalid pattern is swallowed, so one bad regex leaves leafRegex null instead
                // of stopping the whole rule from compiling.
                try { leafRegex = Pattern.compile(regexText); }
                catch (PatternSyntaxException ignored) { leafRegex = null; }
            }
        }
        Pattern wildcardValuePattern = null;
        // Only wildcards without drivers are resolved here, with no driver values passed in. Any
        // RuntimeException leaves the field null.
        if (parsedValue instanceof OperandSubstitutor.Wildcard wild && !parsedValue.hasDrivers()) {
            try {
                wildcardValuePattern = OperandSubstitutor.toColumnPattern(wild, null, 0L);
            } catch (RuntimeException ignored) {
                wildcardValuePattern = null;
            }
        }
        return new Compiled(parsedValue, parsedName, leafRegex, wildcardValuePattern);
    }

    private static OperandSubstitutor.@Nullable ParsedOperand parseIfPlaceholder(@Nullable String text) {
        // The hasPlaceholder guard keeps plain text from being parsed. A parse failure yields
        // null, the same as no placeholder.
        if (text == null || !OperandSubstitutor.hasPlaceholder(text)) return null;
        try { return OperandSubstitutor.parse(text); }
        catch (RuntimeException ignored) { return null; }
    }

    private static @Nullable String textValue(@Nullable JsonNode node) {
        if (node == null || node.isNull() || !node.isTextual()) return null;
        String t = node.asText();
        return (t == null || t.isEmpty()) ? null : t;
    }

    /** Test hook: drop the cache so a fresh run starts from a known state. */
    static void clearForTesting() {
        CACHE.clear();
    }
}
