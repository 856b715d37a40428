/*
 * Turns check expression text into an Expr tree by recursive descent, with one method per
 * precedence level each calling the next tighter one, while primary calls back into or for
 * parentheses, list items and call arguments. All methods share the cursor pos and move it as they
 * consume text. keyword and symbol skip whitespace and advance only on a match, so a level can
 * test for its operator and fall back. One parser object serves one parse call, which rejects any
 * text left over.
 */
package net.ralsania.cdisc.core.expr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.cdisc.core.expr.ast.Expr;

/**
 * Parses check expressions. Precedence, lowest first: {@code or}, {@code and}, {@code not}, one
 * comparison ({@code == != < <= > >= in} and {@code not in}), then primaries: strings, numbers,
 * {@code true}, {@code false}, {@code null}, lists, calls {@code f(a, key=value)}, parentheses,
 * {@code $name} operation references and column names.
 */
public final class CheckExpressionParser {

    private final String text;
    private int pos;

    private CheckExpressionParser(String text) {
        this.text = text;
    }

    /**
     * @throws IllegalArgumentException when the text is no valid expression; the message gives the position
     */
    public static Expr parse(String text) {
        var parser = new CheckExpressionParser(text);
        var expr = parser.or();
        // Trailing whitespace is not leftover text, but anything else is. For example, the second
        // == in a == b == c is leftover, because comparison reads only one operator.
        parser.skipSpace();
        if (parser.pos < text.length()) {
            throw parser.error("unexpected '" + text.charAt(parser.pos) + "'");
        }
        return expr;
    }

    private Expr or() {
        // A chain a or b or c becomes one Or with three parts, and a lone operand is returned
        // bare, so no Or has a single part; (a or b) or c still nests, as parentheses add no node.
        List<Expr> parts = new ArrayList<>(List.of(and()));
        while (keyword("or")) {
            parts.add(and());
        }
        return parts.size() == 1 ? parts.getFirst() : new Expr.Or(parts);
    }

    private Expr and() {
        // Same as or, one level tighter: a or b and c gives Or([a, And([b, c])]).
        List<Expr> parts = new ArrayList<>(List.of(not()));
        while (keyword("and")) {
            parts.add(not());
        }
        return parts.size() == 1 ? parts.getFirst() : new Expr.And(parts);
    }

    private Expr not() {
        // Recursion makes not right-associative and looser than a comparison: not not X is
        // Not(Not(X)), and not A == 1 negates the whole comparison.
        return keyword("not") ? new Expr.Not(not()) : comparison();
    }

    private Expr comparison() {
        var left = primary();
        Expr.BinOp op = null;
        int start = pos;
        // <= and >= are tried before < and > so that <= is not read as < followed by a stray =.
        if (symbol("==")) op = Expr.BinOp.EQ;
        else if (symbol("!=")) op = Expr.BinOp.NE;
        else if (symbol("<=")) op = Expr.BinOp.LE;
        else if (symbol(">=")) op = Expr.BinOp.GE;
        else if (symbol("<")) op = Expr.BinOp.LT;
        else if (symbol(">")) op = Expr.BinOp.GT;
        else if (keyword("in")) op = Expr.BinOp.IN;
        else if (keyword("not")) {
            // A not that does not begin not in is no operator here: pos returns to before it and
            // the left operand stands alone, and no level consumes a not after an operand, so A
            // not B fails to parse.
            if (!keyword("in")) {
                pos = start;
                return left;
            }
            op = Expr.BinOp.NOT_IN;
        }
        // The right operand is a primary, so X == not Y is refused and comparisons do not chain.
        return op == null ? left : new Expr.Binary(op, left, primary());
    }

    private Expr primary() {
        skipSpace();
        if (pos >= text.length()) {
            throw error("unexpected end of expression");
        }
        char c = text.charAt(pos);
        if (c == '"') {
            return new Expr.Lit(Expr.LitKind.STRING, string());
        }
        // A minus starts a number only when a digit follows at once, so -1 is a number while --SEQ
        // falls through to name as a column.
        if (Character.isDigit(c) || (c == '-' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
            return number();
        }
        if (symbol("(")) {
            var inner = or();
            expect(")");
            return inner;
        }
        if (symbol("[")) {
            List<Expr> items = new ArrayList<>();
            // [] is an empty list; each item is a full expression, so a trailing comma as in [1,]
            // fails at the ].
            if (!symbol("]")) {
                do {
                    items.add(or());
                } while (symbol(","));
                expect("]");
            }
            return new Expr.Lit(Expr.LitKind.LIST, items);
        }
        if (c == '$') {
            pos++;
            return new Expr.Ref(OperandKind.OPERATION_REF, "$" + name());
        }
        int start = pos;
        var name = name();
        switch (name) {
            case "true", "false" -> {
                return new Expr.Lit(Expr.LitKind.BOOLEAN, Boolean.valueOf(name));
            }
            case "null" -> {
                return new Expr.Lit(Expr.LitKind.NULL, null);
            }
            case "and", "or", "not", "in" -> {
                pos = start;
                throw error("unexpected keyword '" + name + "'");
            }
            default -> { }
        }
        return symbol("(") ? call(name) : new Expr.Ref(OperandKind.COLUMN, name);
    }

    private Expr call(String name) {
        List<Expr> args = new ArrayList<>();
        Map<String, Expr> kwargs = new LinkedHashMap<>();
        if (!symbol(")")) {
            do {
                skipSpace();
                int start = pos;
                // Looks ahead for key=value: a single = after a name makes a keyword argument,
                // while == as in f(X == 1), or no = at all, sends pos back so the argument parses
                // as an expression.
                if (isNameStart() && text.charAt(pos) != '$') {
                    var key = name();
                    if (symbol("=") && !text.startsWith("=", pos)) {
                        // continue jumps to the comma test; positional and keyword arguments may
                        // come in any order, but their relative order is not kept and a repeated
                        // key keeps its last value.
                        kwargs.put(key, or());
                        continue;
                    }
                    pos = start;
                }
                args.add(or());
            } while (symbol(","));
            expect(")");
        }
        return new Expr.Call(name, args, kwargs);
    }

    private String string() {
        var sb = new StringBuilder();
        // Skips the opening quote; a backslash keeps the next character as is except n and t, so
        // \" and \\ yield a quote and a backslash.
        pos++;
        while (pos < text.length() && text.charAt(pos) != '"') {
            char c = text.charAt(pos++);
            if (c == '\\' && pos < text.length()) {
                c = text.charAt(pos++);
                c = switch (c) {
                    case 'n' -> '\n';
                    case 't' -> '\t';
                    default -> c;
                };
            }
            sb.append(c);
        }
        if (pos >= text.length()) {
            throw error("unterminated string");
        }
        pos++;
        return sb.toString();
    }

    private Expr number() {
        int start = pos;
        // Only an optional minus, digits and dots are read: 1e5 stops after 1, and 1.2.3 is read
        // whole and then refused by BigDecimal.
        if (text.charAt(pos) == '-') pos++;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        try {
            return new Expr.Lit(Expr.LitKind.NUMBER, new BigDecimal(text.substring(start, pos)));
        } catch (NumberFormatException e) {
            pos = start;
            throw error("invalid number");
        }
    }

    private String name() {
        if (!isNameStart()) {
            throw error(pos < text.length() ? "unexpected '" + text.charAt(pos) + "'" : "unexpected end of expression");
        }
        int start = pos++;
        // Later characters may be digits, _, -, * or ., so AGE-1 is a single column name; the
        // grammar has no arithmetic.
        while (pos < text.length() && isNameChar(text.charAt(pos))) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private boolean isNameStart() {
        return pos < text.length() && isNameChar(text.charAt(pos)) && !Character.isDigit(text.charAt(pos));
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '*' || c == '.';
    }

    /** Consumes the keyword when it stands next as a whole word. */
    private boolean keyword(String word) {
        skipSpace();
        int end = pos + word.length();
        // The word must end at a non-name character, so order, inner and not_done are names, not
        // keywords.
        if (text.startsWith(word, pos) && (end >= text.length() || !isNameChar(text.charAt(end)))) {
            pos = end;
            return true;
        }
        return false;
    }

    private boolean symbol(String s) {
        skipSpace();
        if (text.startsWith(s, pos)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!symbol(s)) {
            throw error("expected '" + s + "'");
        }
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + pos + " in: " + text);
    }
}
