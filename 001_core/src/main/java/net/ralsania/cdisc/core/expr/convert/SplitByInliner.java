/*
 * Replaces references to split_by operations with split_by calls in three steps, each taking the
 * previous one's output. candidateCalls builds a call, keyed by operation id, for each split_by
 * operation with both a name and a delimiter. referenced keeps those whose id occurs in some leaf,
 * and rewrite substitutes them into a tree. A reference matches when its name equals the id,
 * whatever its kind.
 */
package net.ralsania.cdisc.core.expr.convert;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.cdisc.core.expr.OperandKind;
import net.ralsania.cdisc.core.expr.ast.Expr;
import net.ralsania.cdisc.core.model.Operation;
import net.ralsania.cdisc.core.model.OperationType;

/**
 * Inlines {@code split_by} operations: each {@code $} reference becomes
 * {@code split_by(NAME, delimiter="…")}.
 */
final class SplitByInliner {

    private SplitByInliner() {}

    /** Op id → its call, for the {@code split_by} operations with a name and a delimiter. */
    static Map<String, Expr> candidateCalls(List<Operation> ops) {
        // Keeps operation order; a repeated id keeps the call of the last such operation.
        Map<String, Expr> out = new LinkedHashMap<>();
        for (Operation op : ops) {
            if (OperationType.fromJson(op.getOperator()) == OperationType.SPLIT_BY
                    && op.getName() != null && op.getDelimiter() != null) {
                out.put(op.getId(), new Expr.Call("split_by", List.of(new Expr.Ref(OperandKind.COLUMN, op.getName())),
                        Map.of("delimiter", new Expr.Lit(Expr.LitKind.STRING, op.getDelimiter()))));
            }
        }
        return out;
    }

    /** The candidates whose reference occurs in the leaves. */
    static Map<String, Expr> referenced(List<Expr> leaves, Map<String, Expr> candidates) {
        // Works on a copy, leaving the given map as it was; with no leaves every candidate is
        // dropped.
        Map<String, Expr> out = new LinkedHashMap<>(candidates);
        out.keySet().removeIf(id -> leaves.stream().noneMatch(leaf -> occurs(leaf, id)));
        return out;
    }

    private static boolean occurs(Expr expr, String id) {
        return switch (expr) {
            // The walk covers every Expr form: a Ref matches by name alone, list literal items are
            // searched, and other literals never match.
            case Expr.Ref ref -> ref.name().equals(id);
            case Expr.Binary b -> occurs(b.left(), id) || occurs(b.right(), id);
            case Expr.Call call -> call.args().stream().anyMatch(a -> occurs(a, id))
                    || call.kwargs().values().stream().anyMatch(v -> occurs(v, id));
            case Expr.And and -> and.parts().stream().anyMatch(p -> occurs(p, id));
            case Expr.Or or -> or.parts().stream().anyMatch(p -> occurs(p, id));
            case Expr.Not not -> occurs(not.inner(), id);
            case Expr.Lit lit -> lit.kind() == Expr.LitKind.LIST
                    && ((List<?>) lit.value()).stream().anyMatch(item -> occurs((Expr) item, id));
        };
    }

    /** Each reference to a candidate replaced by its call. */
    static Expr rewrite(Expr expr, Map<String, Expr> calls) {
        return switch (expr) {
            // A Ref of either kind whose name is an id is replaced; the inserted call is not
            // walked again, so its column argument stays as it is.
            case Expr.Ref ref -> calls.getOrDefault(ref.name(), ref);
            case Expr.Binary b -> new Expr.Binary(b.op(), rewrite(b.left(), calls), rewrite(b.right(), calls));
            case Expr.Call call -> {
                // Keyword arguments are rebuilt in a LinkedHashMap so their order stays.
                Map<String, Expr> kwargs = new LinkedHashMap<>();
                call.kwargs().forEach((k, v) -> kwargs.put(k, rewrite(v, calls)));
                yield new Expr.Call(call.name(), call.args().stream().map(a -> rewrite(a, calls)).toList(), kwargs);
            }
            case Expr.And and -> new Expr.And(and.parts().stream().map(p -> rewrite(p, calls)).toList());
            case Expr.Or or -> new Expr.Or(or.parts().stream().map(p -> rewrite(p, calls)).toList());
            case Expr.Not not -> new Expr.Not(rewrite(not.inner(), calls));
            case Expr.Lit lit -> lit.kind() == Expr.LitKind.LIST
                    ? new Expr.Lit(Expr.LitKind.LIST, ((List<?>) lit.value()).stream().map(i -> rewrite((Expr) i, calls)).toList())
                    : lit;
        };
    }
}
