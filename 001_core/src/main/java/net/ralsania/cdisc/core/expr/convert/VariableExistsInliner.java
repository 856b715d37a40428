/*
 * Turns references to variable_exists operations into exists(COLUMN) calls where each use is a
 * truth value. candidateColumns picks the operations, and eligible walks the leaves and drops
 * candidates that are unused or also used as values. rewrite then replaces the remaining
 * references, folding a comparison with true or false into exists or its negation. Maps pass from
 * step to step keyed by operation id, which is matched against the names of $ references.
 */
package net.ralsania.cdisc.core.expr.convert;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.cdisc.core.expr.OperandKind;
import net.ralsania.cdisc.core.expr.ast.Expr;
import net.ralsania.cdisc.core.model.Operation;
import net.ralsania.cdisc.core.model.OperationType;

import org.jspecify.annotations.Nullable;

/**
 * Inlines {@code variable_exists} operations: a {@code $} reference used as a condition becomes
 * {@code exists(COLUMN)}.
 */
final class VariableExistsInliner {

    private VariableExistsInliner() {}

    /** Op id → column, for the {@code variable_exists} operations whose name is a plain column. */
    static Map<String, String> candidateColumns(List<Operation> ops) {
        // Keeps operation order; names holding $ or * or starting with -- are skipped, and a
        // repeated id keeps the last column.
        Map<String, String> out = new LinkedHashMap<>();
        for (Operation op : ops) {
            var name = op.getName();
            if (OperationType.fromJson(op.getOperator()) == OperationType.VARIABLE_EXISTS && name != null
                    && !name.contains("$") && !name.contains("*") && !name.startsWith("--")) {
                out.put(op.getId(), name);
            }
        }
        return out;
    }

    /**
     * The candidates whose reference occurs in the leaves with every use standing in a boolean
     * position (a whole leaf, a part of {@code and} / {@code or}, under {@code not}) or compared by
     * {@code ==} / {@code !=} with {@code true} / {@code false}.
     */
    static Map<String, String> eligible(List<Expr> leaves, Map<String, String> candidates) {
        // used gathers each candidate referenced anywhere, and otherUse each one referenced at
        // least once outside a boolean position; only those in used and not in otherUse remain.
        Set<String> used = new HashSet<>();
        Set<String> otherUse = new HashSet<>();
        leaves.forEach(leaf -> walk(leaf, true, candidates, used, otherUse));
        Map<String, String> out = new LinkedHashMap<>(candidates);
        out.keySet().removeIf(id -> !used.contains(id) || otherUse.contains(id));
        return out;
    }

    private static void walk(Expr expr, boolean booleanPosition, Map<String, String> candidates,
            Set<String> used, Set<String> otherUse) {
        switch (expr) {
            case Expr.Ref ref when ref.kind() == OperandKind.OPERATION_REF && candidates.containsKey(ref.name()) -> {
                used.add(ref.name());
                if (!booleanPosition) {
                    otherUse.add(ref.name());
                }
            }
            // A comparison with a boolean literal, e.g. $a == true, counts as a boolean use and
            // its sides are not walked, so the reference is not marked as other use.
            case Expr.Binary b when comparedRef(b, candidates) != null -> used.add(comparedRef(b, candidates));
            case Expr.Binary b -> {
                // Any other comparison makes both sides values: in $a == 1 or $a in [...] the
                // reference is an other use and drops its candidate.
                walk(b.left(), false, candidates, used, otherUse);
                walk(b.right(), false, candidates, used, otherUse);
            }
            case Expr.And and -> and.parts().forEach(p -> walk(p, true, candidates, used, otherUse));
            case Expr.Or or -> or.parts().forEach(p -> walk(p, true, candidates, used, otherUse));
            case Expr.Not not -> walk(not.inner(), true, candidates, used, otherUse);
            // Call arguments and list items are values too, so f($a) or [$a] excludes the
            // candidate; other literals and column references are skipped.
            case Expr.Call call -> {
                call.args().forEach(a -> walk(a, false, candidates, used, otherUse));
                call.kwargs().values().forEach(v -> walk(v, false, candidates, used, otherUse));
            }
            case Expr.Lit lit when lit.kind() == Expr.LitKind.LIST ->
                listItems(lit).forEach(item -> walk(item, false, candidates, used, otherUse));
            default -> { }
        }
    }

    /** Each eligible reference becomes {@code exists(COLUMN)}; a comparison with a boolean, that or its negation. */
    static Expr rewrite(Expr expr, Map<String, String> eligible) {
        return switch (expr) {
            case Expr.Ref ref when ref.kind() == OperandKind.OPERATION_REF && eligible.containsKey(ref.name()) ->
                exists(eligible.get(ref.name()));
            // comparedRef has already checked that the other side is a BOOLEAN literal, so its
            // value is a Boolean.
            case Expr.Binary b when comparedRef(b, eligible) != null -> {
                var ref = comparedRef(b, eligible);
                var lit = (Expr.Lit) (b.left() instanceof Expr.Lit ? b.left() : b.right());
                boolean value = (Boolean) lit.value();
                var exists = exists(eligible.get(ref));
                // exists stands when the literal's value matches the operator being ==: $a == true
                // and $a != false give exists(COLUMN), while $a == false and $a != true give not
                // exists(COLUMN).
                yield value == (b.op() == Expr.BinOp.EQ) ? exists : new Expr.Not(exists);
            }
            case Expr.Binary b -> new Expr.Binary(b.op(), rewrite(b.left(), eligible), rewrite(b.right(), eligible));
            case Expr.And and -> new Expr.And(and.parts().stream().map(p -> rewrite(p, eligible)).toList());
            case Expr.Or or -> new Expr.Or(or.parts().stream().map(p -> rewrite(p, eligible)).toList());
            case Expr.Not not -> new Expr.Not(rewrite(not.inner(), eligible));
            // Calls, literals and other references come back unchanged; with a map from eligible
            // no eligible reference stands inside a call or list, since walk counts such uses as
            // other use.
            default -> expr;
        };
    }

    /** The candidate compared by {@code ==} / {@code !=} with {@code true} / {@code false}, else null. */
    private static @Nullable String comparedRef(Expr.Binary b, Map<String, ?> candidates) {
        // The non-literal side is taken as the reference, so true == $a is found as well as $a ==
        // true.
        var ref = b.left() instanceof Expr.Lit ? b.right() : b.left();
        if ((b.op() == Expr.BinOp.EQ || b.op() == Expr.BinOp.NE)
                && ref instanceof Expr.Ref r && r.kind() == OperandKind.OPERATION_REF && candidates.containsKey(r.name())
                && otherSide(b, ref) instanceof Expr.Lit lit && lit.kind() == Expr.LitKind.BOOLEAN) {
            return r.name();
        }
        return null;
    }

    private static Expr otherSide(Expr.Binary b, Expr side) {
        // Compares by identity, so it returns the other operand even when both operands are equal
        // records.
        return side == b.left() ? b.right() : b.left();
    }

    private static Expr exists(String column) {
        return new Expr.Call("exists", List.of(new Expr.Ref(OperandKind.COLUMN, column)), Map.of());
    }

    @SuppressWarnings("unchecked")
    private static List<Expr> listItems(Expr.Lit lit) {
        return (List<Expr>) lit.value();
    }
}
