/*
 * Parses check expression text into an AST and prints it back. It checks that the text survives a
 * round trip and that the tree does too. It also checks operator precedence, the node kinds,
 * keyword arguments, and error messages that give a zero-based character position.
 */
package net.ralsania.cdisc.core.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.ralsania.cdisc.core.expr.ast.Expr;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class CheckExpressionParserTest {

    /**
     * Builds the expected trees by hand. Numbers are BigDecimal literals and plain names are
     * column refs.
     */
    private static Expr.Ref col(String name) {
        return new Expr.Ref(OperandKind.COLUMN, name);
    }

    private static Expr.Binary eq(String name, int value) {
        return new Expr.Binary(Expr.BinOp.EQ, col(name), new Expr.Lit(Expr.LitKind.NUMBER, new BigDecimal(value)));
    }

    /** Each text is already as the printer writes it, so print(parse(text)) gives it back. */
    @ParameterizedTest
    @ValueSource(strings = {
        "AESEV == \"MILD\"",
        "$max_date >= --STDTC",
        "AESEQ != -1.50",
        "**ORRES < FA.FAORRES",
        "AESTDY <= 0 or AESTDY > 10",
        "AESEV in [\"A\", \"B\\\"q\\\\\", \"t\\n\"]",
        "AESEV not in [1, true, false, null, []]",
        "f(a, \"b\", key=value, other=[1])",
        "library_available()",
        "a == 1 or b == 2 and not c == 3",
        "(a == 1 or b == 2) and c == 3",
        "not (a == 1 and b == 2)",
        "(a == 1 and b == 2) and c == 3",
        "(a or b) or c",
        "not not exists(AESER)",
        "(a == b) == c",
        "(not a) in b"
    })
    void printedTextParsesBackToTheSameTree(String text) {
        // Every sample is already in printed form, so printing keeps only the parentheses the
        // precedence needs. For example "(a == 1 or b == 2) and c == 3" keeps them, while the same
        // form under "or" loses them.
        var parsed = CheckExpressionParser.parse(text);
        assertEquals(text, ExpressionPrinter.print(parsed));
        // Parsing the printed text again must give an equal tree, not just the same text.
        assertEquals(parsed, CheckExpressionParser.parse(ExpressionPrinter.print(parsed)));
    }

    @Test
    void precedenceAndNodeKinds() {
        // Comparison binds tighter than not, not tighter than and, and and tighter than or. That
        // gives a == 1 or (b == 2 and not (c == 3)).
        assertEquals(new Expr.Or(List.of(eq("a", 1), new Expr.And(List.of(eq("b", 2), new Expr.Not(eq("c", 3)))))),
                CheckExpressionParser.parse("a == 1 or b == 2 and not c == 3"));
        // Whitespace and extra parentheses leave no node behind.
        assertEquals(eq("a", 1), CheckExpressionParser.parse(" ( ( a==1 ) ) "));
        // A leading "$" makes an operation reference, not a column.
        assertEquals(new Expr.Binary(Expr.BinOp.NOT_IN, new Expr.Ref(OperandKind.OPERATION_REF, "$ids"), col("USUBJID")),
                CheckExpressionParser.parse("$ids not in USUBJID"));
        var call = (Expr.Call) CheckExpressionParser.parse("split_by(AETERM, z=1, a=\"x\", delimiter=\";\")");
        assertEquals(List.of(col("AETERM")), call.args());
        // Keyword arguments keep the written order z, a, delimiter and are not sorted.
        assertEquals(List.of("z", "a", "delimiter"), List.copyOf(call.kwargs().keySet()));
        // "a == b" inside a call is a positional comparison, not a keyword argument.
        assertEquals(Map.of(), ((Expr.Call) CheckExpressionParser.parse("f(a == b)")).kwargs());
        assertEquals(new Expr.Lit(Expr.LitKind.BOOLEAN, true), CheckExpressionParser.parse("true"));
        // "notes" begins with "not" but is read as a column, so "not" is only taken as a whole
        // word.
        assertEquals(col("notes"), CheckExpressionParser.parse("notes"));
    }

    @Test
    void badTextSaysWhere() {
        var error = assertThrows(IllegalArgumentException.class, () -> CheckExpressionParser.parse("a == "));
        // "a == " is 5 characters long, so position 5 is the end of the input where an operand is
        // missing. In "f(a" the ')' is missing at position 3.
        assertTrue(error.getMessage().contains("position 5"), error.getMessage());
        assertTrue(assertThrows(IllegalArgumentException.class, () -> CheckExpressionParser.parse("f(a"))
                .getMessage().contains("expected ')' at position 3"));
        // Comparisons do not chain, so the second "==" at position 7 is refused.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> CheckExpressionParser.parse("a == 1 == 2"))
                .getMessage().contains("position 7"));
        assertThrows(IllegalArgumentException.class, () -> CheckExpressionParser.parse("\"open"));
        assertThrows(IllegalArgumentException.class, () -> CheckExpressionParser.parse("a and or b"));
    }
}
