package net.ralsania.cdisc.core.expr;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.ralsania.cdisc.core.expr.ast.Expr;

/**
 * Prints an expression as text that {@link CheckExpressionParser} parses back to an equal tree,
 * with parentheses only where precedence needs them and around an {@code and} / {@code or} nested
 * directly in one of the same kind.
 */
public final class ExpressionPrinter {

    private static final int OR = 1;
    private static final int AND = 2;
    private static final int NOT = 3;
    private static final int COMPARISON = 4;
    private static final int PRIMARY = 5;

    private ExpressionPrinter() {}

    public static String print(Expr expr) {
        return print(expr, OR);
    }

    /** Prints {@code expr} where an operand of at least precedence {@code min} is expected. */
    private static String print(Expr expr, int min) {
        int own = switch (expr) {
            case Expr.Or ignored -> OR;
            case Expr.And ignored -> AND;
            case Expr.Not ignored -> NOT;
            case Expr.Binary ignored -> COMPARISON;
            default -> PRIMARY;
        };
        var text = switch (expr) {
            case Expr.Or or -> join(or.parts(), " or ", OR + 1);
            case Expr.And and -> join(and.parts(), " and ", AND + 1);
            case Expr.Not not -> "not " + print(not.inner(), NOT);
            case Expr.Binary b -> print(b.left(), PRIMARY) + " " + b.op().symbol() + " " + print(b.right(), PRIMARY);
            case Expr.Call call -> call.name() + "(" + Stream.concat(
                    call.args().stream().map(ExpressionPrinter::print),
                    call.kwargs().entrySet().stream().map(e -> e.getKey() + "=" + print(e.getValue())))
                    .collect(Collectors.joining(", ")) + ")";
            case Expr.Ref ref -> ref.name();
            case Expr.Lit lit -> literal(lit);
        };
        return own < min ? "(" + text + ")" : text;
    }

    private static String join(List<Expr> parts, String separator, int min) {
        return parts.stream().map(p -> print(p, min)).collect(Collectors.joining(separator));
    }

    @SuppressWarnings("unchecked")
    private static String literal(Expr.Lit lit) {
        return switch (lit.kind()) {
            case STRING -> "\"" + ((String) lit.value()).replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\t", "\\t") + "\"";
            case NUMBER -> ((BigDecimal) lit.value()).toPlainString();
            case BOOLEAN -> String.valueOf(lit.value());
            case NULL -> "null";
            case LIST -> "[" + join((List<Expr>) lit.value(), ", ", OR) + "]";
        };
    }
}
