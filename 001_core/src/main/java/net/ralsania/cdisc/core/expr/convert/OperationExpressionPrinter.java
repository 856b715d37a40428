package net.ralsania.cdisc.core.expr.convert;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.cdisc.core.expr.ExpressionPrinter;
import net.ralsania.cdisc.core.expr.OperandKind;
import net.ralsania.cdisc.core.expr.ast.Expr;
import net.ralsania.cdisc.core.model.Operation;

import org.jspecify.annotations.Nullable;

/**
 * Writes a rule operation as the call that replaces its {@code $} reference.
 */
final class OperationExpressionPrinter {

    private OperationExpressionPrinter() {}

    /**
     * The call text, e.g. {@code distinct(USUBJID, domain="DM", group=[STUDYID])}: the name as a column,
     * then a keyword argument for each field that is set; null when the operation has a filter,
     * which a call cannot carry.
     */
    static @Nullable String print(Operation op) {
        if (op.getFilter() != null) {
            return null;
        }
        List<Expr> args = new ArrayList<>();
        if (op.getName() != null) {
            args.add(new Expr.Ref(OperandKind.COLUMN, op.getName()));
        }
        Map<String, Expr> kwargs = new LinkedHashMap<>();
        if (op.getDomain() != null) {
            kwargs.put("domain", new Expr.Lit(Expr.LitKind.STRING, op.getDomain()));
        }
        if (op.getGroup() != null) {
            kwargs.put("group", new Expr.Lit(Expr.LitKind.LIST,
                    op.getGroup().stream().map(g -> (Expr) new Expr.Ref(OperandKind.COLUMN, g)).toList()));
        }
        if (op.getExternalDictionaryType() != null) {
            kwargs.put("external_dictionary_type", new Expr.Lit(Expr.LitKind.STRING, op.getExternalDictionaryType()));
        }
        if (op.getDelimiter() != null) {
            kwargs.put("delimiter", new Expr.Lit(Expr.LitKind.STRING, op.getDelimiter()));
        }
        return ExpressionPrinter.print(new Expr.Call(op.getOperator(), args, kwargs));
    }
}
