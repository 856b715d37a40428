package net.ralsania.cdisc.core.expr.ast;

import java.util.List;
import java.util.Map;

import net.ralsania.cdisc.core.expr.OperandKind;

import org.jspecify.annotations.Nullable;

/**
 * A parsed check expression, e.g. {@code AESEV in ["MILD", "MODERATE"] and not empty(AETERM)}.
 */
public sealed interface Expr permits Expr.Ref, Expr.Lit, Expr.Binary, Expr.Call, Expr.And, Expr.Or, Expr.Not {

    /** A column or an operation result, by name. */
    record Ref(OperandKind kind, String name) implements Expr {}

    enum LitKind {
        /** value is a String. */
        STRING,
        /** value is a BigDecimal. */
        NUMBER,
        /** value is a Boolean. */
        BOOLEAN,
        /** value is null. */
        NULL,
        /** value is a {@code List<Expr>}. */
        LIST
    }

    record Lit(LitKind kind, @Nullable Object value) implements Expr {}

    enum BinOp {
        EQ("=="), NE("!="), LT("<"), LE("<="), GT(">"), GE(">="), IN("in"), NOT_IN("not in");

        private final String symbol;

        BinOp(String symbol) {
            this.symbol = symbol;
        }

        /** The operator as written, e.g. {@code <=} or {@code not in}. */
        public String symbol() {
            return symbol;
        }
    }

    record Binary(BinOp op, Expr left, Expr right) implements Expr {}

    /** A function call; the keyword arguments keep their order. */
    record Call(String name, List<Expr> args, Map<String, Expr> kwargs) implements Expr {}

    record And(List<Expr> parts) implements Expr {}

    record Or(List<Expr> parts) implements Expr {}

    record Not(Expr inner) implements Expr {}
}
