package net.ralsania.cdisc.core.expr.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.cdisc.core.expr.ast.Expr;

import org.jspecify.annotations.Nullable;

/**
 * Guards comparisons against missing values: {@code X < 1} becomes {@code non_empty(X) and X < 1}.
 */
final class NonEmptyGuardInliner {

    private static final Set<Expr.BinOp> GUARDED = Set.of(
            Expr.BinOp.EQ, Expr.BinOp.LT, Expr.BinOp.LE, Expr.BinOp.GT, Expr.BinOp.GE);

    private NonEmptyGuardInliner() {}

    /**
     * Each {@code ==}, {@code <}, {@code <=}, {@code >}, {@code >=} comparison whose left side is not
     * a literal becomes {@code non_empty(left) and <comparison>}, except where that
     * {@code non_empty(left)} already stands in the same {@code and}; {@code and}, {@code or} and
     * {@code not} are walked and all else stays. Guarding twice gives the same tree as once.
     */
    static Expr guard(Expr expr) {
        return switch (expr) {
            case Expr.And and -> {
                List<Expr> parts = new ArrayList<>();
                for (Expr part : and.parts()) {
                    var nonEmpty = nonEmptyOfGuarded(part);
                    if (nonEmpty == null) {
                        parts.add(guard(part));
                        continue;
                    }
                    if (!parts.contains(nonEmpty) && !and.parts().contains(nonEmpty)) {
                        parts.add(nonEmpty);
                    }
                    parts.add(part);
                }
                yield new Expr.And(parts);
            }
            case Expr.Or or -> new Expr.Or(or.parts().stream().map(NonEmptyGuardInliner::guard).toList());
            case Expr.Not not -> new Expr.Not(guard(not.inner()));
            case Expr.Binary b when nonEmptyOfGuarded(b) != null -> new Expr.And(List.of(nonEmptyOfGuarded(b), b));
            default -> expr;
        };
    }

    /** {@code non_empty(left)} for a comparison that is guarded, else null. */
    private static Expr.@Nullable Call nonEmptyOfGuarded(Expr expr) {
        if (expr instanceof Expr.Binary b && GUARDED.contains(b.op()) && !(b.left() instanceof Expr.Lit)) {
            return new Expr.Call("non_empty", List.of(b.left()), Map.of());
        }
        return null;
    }
}
