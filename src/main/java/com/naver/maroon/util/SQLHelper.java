/*
 * Translates between a SQL-like WHERE text and Filter and Expression object trees, in both
 * directions, and does the same for ORDER BY style sort text. Parsing runs in two passes. toFilter
 * tokenizes the text, gathers the operand text between keywords, turns each operand into an
 * Expression with parseExpression, and lays expressions, keywords and parenthesis markers out in a
 * flat list. buildFilter then walks that list from its end to assemble the Filter. parseExpression
 * is a recursive descent over a StringTokenizer whose calls share a Token character offset, used
 * for error positions, and an optional Result counting unmatched parentheses; rendering goes the
 * other way through toSQL and encodeExpression.
 */
package com.naver.maroon.util;

import com.naver.maroon.feature.sort.OrderBy;
import com.naver.maroon.feature.sort.Sort;
import com.naver.maroon.filter.And;
import com.naver.maroon.filter.BBox;
import com.naver.maroon.filter.BinaryComparisonOperator;
import com.naver.maroon.filter.BinaryLogicOperator;
import com.naver.maroon.filter.BinarySpatialOperator;
import com.naver.maroon.filter.Contains;
import com.naver.maroon.filter.Crosses;
import com.naver.maroon.filter.Disjoint;
import com.naver.maroon.filter.Equals;
import com.naver.maroon.filter.Filter;
import com.naver.maroon.filter.Intersects;
import com.naver.maroon.filter.Not;
import com.naver.maroon.filter.Or;
import com.naver.maroon.filter.Overlaps;
import com.naver.maroon.filter.PropertyIsBetween;
import com.naver.maroon.filter.PropertyIsEqualTo;
import com.naver.maroon.filter.PropertyIsGreaterThan;
import com.naver.maroon.filter.PropertyIsGreaterThanOrEqualTo;
import com.naver.maroon.filter.PropertyIsIn;
import com.naver.maroon.filter.PropertyIsLessThan;
import com.naver.maroon.filter.PropertyIsLessThanOrEqualTo;
import com.naver.maroon.filter.PropertyIsLike;
import com.naver.maroon.filter.PropertyIsNotEqualTo;
import com.naver.maroon.filter.PropertyIsNotIn;
import com.naver.maroon.filter.PropertyIsNull;
import com.naver.maroon.filter.Touches;
import com.naver.maroon.filter.Within;
import com.naver.maroon.filter.expr.Add;
import com.naver.maroon.filter.expr.BinaryExpression;
import com.naver.maroon.filter.expr.Divide;
import com.naver.maroon.filter.expr.Expression;
import com.naver.maroon.filter.expr.ExpressionVisitor;
import com.naver.maroon.filter.expr.Function;
import com.naver.maroon.filter.expr.Literal;
import com.naver.maroon.filter.expr.Modular;
import com.naver.maroon.filter.expr.Multiply;
import com.naver.maroon.filter.expr.PropertyName;
import com.naver.maroon.filter.expr.StackBinaryExpression;
import com.naver.maroon.filter.expr.Subtract;
import com.vividsolutions.jts.geom.Geometry;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Holds only static members; the static NF, FNAME and delimiter strings are only filled during
 * class initialisation, and each parse builds its own tokenizer, Token and Result.
 */
public class SQLHelper {

    /**
     * Parenthesis balance of one operand parsed for toFilter: each '(' met raises fStackCount and
     * each ')' lowers it, so after "((A" it is 2 and after "B)" it is -1; toFilter turns the
     * surplus into "(" or ")" markers around the operand.
     */
    @SuppressWarnings("unused")
    private static class Result {
        private int fStackCount = 0;
    }

    // Placeholder holding an operator whose operands must be regrouped by buildExp.
    @SuppressWarnings("unused")
    private static class TempBinExp extends BinaryExpression {
        private static final long serialVersionUID = 1L;

        /**
         * Operator character of the deferred operation, handed by buildExp to getBinaryExpression
         * to build the real node.
         */
        private char fOp;

        public TempBinExp(Expression expr1, char op, Expression expr2) {
            super(expr1, expr2);
            fOp = op;
        }

        /**
         * Returns null; the node only carries its operands and fOp until buildExp replaces it, and
         * computes nothing itself.
         */
        @Override
        protected Object evaluate(double num1, double num2) {
            return null;
        }

        /**
         * Visits nothing, so a visitor walking a tree that still holds this node does not reach
         * its operands.
         */
        @Override
        public void accept(ExpressionVisitor visitor) {
        }
    }

    /**
     * Mutable counter passed by reference through the recursive calls. While tokenizing, fOffset
     * is the number of characters consumed so far, used for error offsets and for peeking with
     * sql.charAt. In buildFilter a second instance serves as an index into the token list that
     * moves leftwards.
     */
    @SuppressWarnings("unused")
    private static class Token {
        private int fOffset;

        public Token() {
        }
    }

    /**
     * The tokenizer is built with returnDelims true, so every '<', '>', '=', parenthesis, quote
     * and whitespace character arrives as a one-character token. Commas and arithmetic signs are
     * not delimiters here and stay inside the operand text.
     */
    private static final String FILTER_DELIMITERS = " \t\r\n><=()'\"";
    /**
     * Keywords and operators that end an operand in toFilter, matched against the upper-cased
     * token. Each comparison character comes as its own token, so ">=", "<=" and "<>" are never
     * matched directly; toFilter assembles them after seeing '>' or '<'.
     */
    private static HashSet<String> FNAME = new HashSet<String>();

    /**
     * The US locale fixes '.' as the decimal separator whatever the default locale is;
     * NumberFormat.parse yields a Long for whole numbers and a Double otherwise, so "1234" becomes
     * 1234L and "123.34" a Double.
     */
    private static final NumberFormat NF = NumberFormat.getInstance(Locale.US);

    /**
     * Splits operands at arithmetic signs, parentheses, quotes, commas and whitespace, each
     * returned as its own token. '.' is not a delimiter, so "123.34" stays one token while "-1.5"
     * arrives as "-" and "1.5".
     */
    private static final String EXPRESSION_DELIMITERS = " \t\r\n+-*/%()'\",";

    static {
        // Entries are compared with t.toUpperCase(), so "and", "And" and "AND" all act as
        // keywords. An unquoted column named like any entry here ends the operand instead; inside
        // double quotes it stays a name.
        FNAME.add("EQUALS");
        FNAME.add("INTERSECTS");
        FNAME.add("CONTAINS");
        FNAME.add("WITHIN");
        FNAME.add("TOUCHES");
        FNAME.add("OVERLAPS");
        FNAME.add("CROSSES");
        FNAME.add("DISJOINT");
        FNAME.add(">");
        FNAME.add(">=");
        FNAME.add("<");
        FNAME.add("<=");
        FNAME.add("=");
        FNAME.add(">");
        FNAME.add("<>");
        FNAME.add("NOT");
        FNAME.add("AND");
        FNAME.add("OR");
        FNAME.add("BETWEEN");
        FNAME.add("LIKE");
        FNAME.add("IS");
        FNAME.add("IN");
    }

    /**
     * Renders a Filter recursively as SQL-like text: property names are double-quoted, literals
     * are encoded by their own class, and And/Or groups are bracketed. Types with no branch here,
     * such as BBox, produce an empty string. Example: PropertyIsEqualTo(PropertyName A, Literal 1)
     * gives "A" = 1, with A in double quotes.
     */
    public static String toSQL(Filter f) {
        StringBuffer sb = new StringBuffer();

        String op = getOperator(f);
        Expression exp1, exp2;
        // A null test is written as the expression followed by IS NULL; the ISNULL text from
        // getOperator is not used here.
        if (f instanceof PropertyIsNull) {
            PropertyIsNull bin = (PropertyIsNull) f;
            exp1 = bin.getExpression();
            sb.append(encodeExpression(null, exp1));
            sb.append(" IS NULL");
        } else if (f instanceof BinaryComparisonOperator) {
            BinaryComparisonOperator bco = (BinaryComparisonOperator) f;
            exp1 = bco.getExpression1();
            exp2 = bco.getExpression2();
            sb.append(encodeExpression(null, exp1));
            sb.append(" ").append(op).append(" ");
            sb.append(encodeExpression(null, exp2));
        } else if (f instanceof BinaryLogicOperator) {
            BinaryLogicOperator blo = (BinaryLogicOperator) f;
            List<Filter> children = blo.getChildren();
            int size = children.size();
            // Bracketing each group keeps its grouping when read back, since buildFilter gives AND
            // and OR the same precedence.
            sb.append("(");
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    sb.append(" ").append(op).append(" ");
                }
                Filter child = children.get(i);
                sb.append(toSQL(child));
            }
            sb.append(")");
        } else if (f instanceof Not) {
            Not not = (Not) f;
            // Yields NOT followed by the bracketed child, e.g. NOT ("A" = 1).
            sb.append(op).append(" (");
            sb.append(toSQL(not.getFilter()));
            sb.append(")");
        } else if (f instanceof BinarySpatialOperator) {
            BinarySpatialOperator bso = (BinarySpatialOperator) f;
            exp1 = bso.getExpression1();
            exp2 = bso.getExpression2();
            sb.append(encodeExpression(null, exp1));
            sb.append(" ").append(op).append(" ");
            sb.append(encodeExpression(null, exp2));
        } else if (f instanceof PropertyIsLike) {
            PropertyIsLike like = (PropertyIsLike) f;
            sb.append(encodeExpression(null, like.getExpression()));
            sb.append(" ").append(op);
            // The stored pattern is written as a single-quoted string with embedded quotes
            // doubled; its wildcard characters are copied unchanged.
            sb.append(" '");
            sb.append(quoteText(like.getLiteral(), '\''));
            sb.append("'");
        } else if (f instanceof PropertyIsBetween) {
            PropertyIsBetween bet = (PropertyIsBetween) f;
            sb.append(encodeExpression(null, bet.getExpression()));
            sb.append(" ").append(op).append(" ");
            sb.append(encodeExpression(null, bet.getLowerBoundary()));
            sb.append(" AND ");
            sb.append(encodeExpression(null, bet.getUpperBoundary()));
        } else if (f instanceof PropertyIsIn) {
            PropertyIsIn in = (PropertyIsIn) f;
            sb.append(encodeExpression(null, in.getExpression()));
            sb.append(" ").append(op).append(" (");
            // Every value is written as a quoted string, numeric ones included, joined by ", " in
            // the set's iteration order; values x and y give "A" In ('x', 'y') in either order.
            Set<String> values = in.getValues();
            int i = 0;
            for (String value : values) {
                if (i++ > 0) {
                    sb.append(", ");
                }
                sb.append("'");
                sb.append(quoteText(value, '\''));
                sb.append("'");
            }
            sb.append(")");
        } else if (f instanceof PropertyIsNotIn) {
            PropertyIsNotIn in = (PropertyIsNotIn) f;
            sb.append(encodeExpression(null, in.getExpression()));
            // getOperator gives "Not In", which toFilter reads back as NOT followed by IN.
            sb.append(" ").append(op).append(" (");
            Set<String> values = in.getValues();
            int i = 0;
            for (String value : values) {
                if (i++ > 0) {
                    sb.append(", ");
                }
                sb.append("'");
                sb.append(quoteText(value, '\''));
                sb.append("'");
            }
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Doubles every occurrence of the quote character, so it's with a single quote becomes it''s;
     * a null value becomes the text "null" through String.valueOf.
     */
    private static String quoteText(Object value, char quote) {
        String q = String.valueOf(quote);
        return String.valueOf(value).replace(q, q + q);
    }

    /**
     * Public entry point: any failure, including the ParseException that carries an offset,
     * reaches the caller wrapped in a RuntimeException.
     */
    public static Filter toFilter(String sql) {
        try {
            StringTokenizer st = new StringTokenizer(sql, FILTER_DELIMITERS, true);
            Token t = new Token();
            return toFilter(sql, st, t);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * First pass. Non-keyword tokens are collected in sb. When a keyword arrives, the buffered
     * text is parsed into one Expression, which goes into list with its parenthesis markers,
     * followed by the keyword itself. Whitespace tokens outside quotes are dropped, so "A + 1 = B"
     * buffers "A+1" before "=". "A = B AND C = D" yields [A, =, B, AND, C, =, D] for buildFilter.
     */
    private static Filter toFilter(String sql, StringTokenizer st, Token tok) throws Exception {
        String t = null;

        StringBuffer sb = new StringBuffer();

        // When the token after '<' or '>' is not part of the operator, skip makes the next pass
        // reuse it from t instead of reading a new token, so it is not lost.
        boolean skip = false;
        List<Object> list = new ArrayList<Object>();
        while (skip || st.hasMoreTokens()) {
            if (!skip) {
                t = st.nextToken();
                // Keeps fOffset equal to the characters consumed, so an error can be placed at a
                // token's start by subtracting the token's length.
                tok.fOffset += t.length();
            } else {
                skip = false;
            }
            try {

                char c = t.charAt(0);
                if (Character.isWhitespace(c)) {
                    continue;
                }
                if (FNAME.contains(t.toUpperCase())) {

                    String filterName = t;
                    // Looks one token ahead: '>' then '=' becomes ">=", and '<' then '=' or '>'
                    // becomes "<=" or "<>". With no token left, nextToken throws and the catch
                    // below reports a ParseException.
                    if (">".equalsIgnoreCase(t)) {
                        String nt = st.nextToken();
                        tok.fOffset += nt.length();
                        if (nt.charAt(0) == '=') {
                            filterName = ">=";
                        } else {
                            t = nt;
                            skip = true;
                        }
                    } else if ("<".equalsIgnoreCase(t)) {
                        String nt = st.nextToken();
                        tok.fOffset += nt.length();
                        if (nt.charAt(0) == '=') {
                            filterName = "<=";
                        } else if (nt.charAt(0) == '>') {
                            filterName = "<>";
                        } else {
                            t = nt;
                            skip = true;
                        }
                    }

                    // Text gathered since the last keyword. It is empty when keywords follow each
                    // other, as in "NOT IN", and parseExpression then yields null, so no operand
                    // is added.
                    String trim = sb.toString().trim();
                    Result r = new Result();
                    Expression exp = parseExpression(trim, r);
                    int i;
                    // Leading parentheses of the operand become separate "(" markers in front of
                    // it, e.g. "((A" gives "(", "(", A.
                    if (r.fStackCount > 0) {
                        for (i = 0; i < r.fStackCount; i++) {
                            list.add("(");
                        }
                    }
                    if (exp != null) {
                        list.add(exp);
                    }
                    // A closing parenthesis after the operand becomes a ")" marker behind it, e.g.
                    // "B)" gives B, ")".
                    if (r.fStackCount < 0) {
                        for (i = r.fStackCount; i < 0; i++) {
                            list.add(")");
                        }
                    }

                    // The token is pushed as written, except that the assembled ">=", "<=" and
                    // "<>" are pushed whole; buildFilter compares names ignoring case.
                    list.add(filterName);
                    sb.setLength(0);
                    // Seeds the buffer with "IN" so the following "('a', 'b')" is parsed as a
                    // Function named IN whose parameters are the values; buildFilter's IN branch
                    // reads them from there.
                    if ("IN".equalsIgnoreCase(filterName)) {
                        sb.append("IN");
                    }
                    continue;
                }

                // Gathers the whole single-quoted text, so keywords, spaces and delimiters inside
                // it stay literal, then wraps it in quotes again for parseExpression. A doubled
                // quote arrives as two adjacent quoted runs, so 'it''s' is buffered as 'it''s'
                // again.
                if ('\'' == c) {
                    String nt = getNextToken(st, '\'', tok);
                    sb.append('\'').append(nt).append('\'');
                    continue;
                }

                // The same for double-quoted property names, so a name may contain spaces or match
                // a keyword.
                if ('"' == c) {
                    String nt = getNextToken(st, '"', tok);
                    sb.append('"').append(nt).append('"');
                    continue;
                }

                sb.append(t);
            } catch (Exception e) {

                // Offset of the failing token's first character, computed from fOffset after the
                // token was consumed.
                int i = t == null ? tok.fOffset : tok.fOffset - t.length();
                e.printStackTrace();
                throw getException(sql, t, i);
            }
        }

        // The operand after the last keyword, e.g. the B of "A = B".
        if (sb.length() > 0) {
            String trim = sb.toString().trim();
            Result r = new Result();
            Expression exp = parseExpression(trim, r);
            list.add(exp);
            // A negative balance adds one ")" marker after the trailing operand, closing the group
            // opened earlier in the text.
            if (r.fStackCount < 0) {
                list.add(")");
            }
        }

        // Second use of Token: fOffset now indexes list and starts at its last entry, since
        // buildFilter reads from right to left.
        Token token = new Token();
        token.fOffset = list.size() - 1;
        Filter filter = buildFilter(list, token);

        // A list with no operator yields no filter; "A" alone gives [A] and null here.
        if (filter == null) {
            throw new RuntimeException("[" + sql + "] 잘못된 연산자 입니다.");
        }
        return filter;
    }

    // Walks the token list backwards from tok.fOffset, combining operands around each operator.
    private static Filter buildFilter(List<Object> list, Token tok) throws Exception {
        // Returns when it meets "(" (a group's end), after an AND or OR whose left side it builds
        // by recursion, or at the list start. AND and OR get equal precedence and group from the
        // left: "A=1 OR B=2 AND C=3" gives And(Or(A=1, B=2), C=3).
        Filter filter = null;
        while (tok.fOffset >= 0) {
            // Post-decrement: i is the entry being read, and fOffset now points at its left
            // neighbour. A binary operator at i takes exp1 from fOffset, decremented once more
            // past it, and exp2 from fOffset + 2, which is i + 1. For [A, =, B], reading "=" at 1
            // uses A at 0 and B at 2 and leaves fOffset at -1.
            int i = tok.fOffset--;
            Object obj = list.get(i);
            if (filter != null) {
                if (obj instanceof String) {
                    String name = obj.toString();
                    if ("(".equalsIgnoreCase(name)) {
                        // A "(" met with a filter already built ends the group opened by a ")"
                        // further right; the group's filter goes back to that ")" branch.
                        return filter;
                    } else if ("AND".equalsIgnoreCase(name)) {
                        // The left operand comes from a recursive call that consumes entries down
                        // to a "(" or the list start; [A, =, B, AND, C, =, D] builds C = D first
                        // and gives And(A = B, C = D).
                        filter = new And(buildFilter(list, tok), filter);
                        return filter;
                    } else if ("OR".equalsIgnoreCase(name)) {
                        filter = new Or(buildFilter(list, tok), filter);
                        return filter;
                    } else if ("NOT".equalsIgnoreCase(name)) {
                        // Goes on leftwards, so an AND or OR before the NOT still joins it.
                        filter = new Not(filter);
                        continue;
                    }
                }
            }

            if (obj instanceof String) {
                String name = obj.toString();
                if (")".equalsIgnoreCase(name)) {
                    // A ")" starts a group: the recursive call builds everything back to its "("
                    // and returns that filter, which then combines with what lies further left.
                    filter = buildFilter(list, tok);
                    continue;
                } else if ("=".equalsIgnoreCase(name)) {
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    filter = new PropertyIsEqualTo(exp1, exp2);
                    continue;
                } else if ("<".equalsIgnoreCase(name)) {
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    filter = new PropertyIsLessThan(exp1, exp2);
                    continue;
                } else if (">".equalsIgnoreCase(name)) {
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    filter = new PropertyIsGreaterThan(exp1, exp2);
                    continue;
                } else if (">=".equalsIgnoreCase(name)) {
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    filter = new PropertyIsGreaterThanOrEqualTo(exp1, exp2);
                    continue;
                } else if ("<=".equalsIgnoreCase(name)) {
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    filter = new PropertyIsLessThanOrEqualTo(exp1, exp2);
                    continue;
                } else if ("<>".equalsIgnoreCase(name)) {
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    filter = new PropertyIsNotEqualTo(exp1, exp2);
                    continue;
                } else if ("BETWEEN".equalsIgnoreCase(name)) {
                    // The list holds exp, BETWEEN, low, AND, high, so the bounds sit two and four
                    // entries to the right of exp at fOffset. For [A, BETWEEN, 1, AND, 5] this
                    // reads A at 0, 1 at 2, AND at 3 and 5 at 4. One decrement suffices because
                    // the AND and the high bound were passed on the way here.
                    Expression exp1 = (Expression) list.get(tok.fOffset);
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp3 = (Expression) list.get(tok.fOffset + 4);
                    if (!"AND".equalsIgnoreCase(list.get(tok.fOffset + 3).toString())) {
                        // -1 marks the error as having no character position.
                        throw getException(name, list.get(tok.fOffset + 3).toString(), -1);
                    }
                    --tok.fOffset;
                    filter = new PropertyIsBetween(exp1, exp2, exp3);
                    continue;
                } else if ("LIKE".equalsIgnoreCase(name)) {
                    // The pattern entry must be a Literal; its value's text is the pattern, and
                    // '%', '?' and a backslash are passed as PropertyIsLike's remaining arguments.
                    Literal exp2 = (Literal) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    filter = new PropertyIsLike(exp1, exp2.getValue().toString(), "%", "?", "\\");
                    continue;
                } else if ("IS".equalsIgnoreCase(name)) {
                    // NULL is not a keyword, so "A IS NULL" arrives as [A, IS, PropertyName NULL];
                    // that shape gives PropertyIsNull, and any other right side gives an equality
                    // test.
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    if (exp2 instanceof PropertyName && "NULL".equalsIgnoreCase(((PropertyName) exp2).getPropertyName())) {
                        filter = new PropertyIsNull(exp1);
                    } else {
                        filter = new PropertyIsEqualTo(exp1, exp2);
                    }
                    continue;
                } else if ("IN".equalsIgnoreCase(name)) {
                    // The value list was parsed as a Function named IN. The entry left of IN is
                    // either the tested expression, giving PropertyIsIn, or NOT with the
                    // expression one further left, giving PropertyIsNotIn. Each parameter must be
                    // a Literal whose text goes into a HashSet, so repeated values collapse into
                    // one and the number 1 becomes "1".
                    Function f = (Function) list.get(tok.fOffset + 2);
                    Object p = list.get(tok.fOffset);
                    if (p instanceof Expression) {
                        tok.fOffset--;
                        Expression exp1 = (Expression) p;
                        Set<String> values = new HashSet<String>();
                        for (Expression exp : f.getParameters()) {
                            values.add(((Literal) exp).getValue().toString());
                        }
                        filter = new PropertyIsIn(exp1, values);
                    } else if ("NOT".equalsIgnoreCase(p.toString())) {
                        tok.fOffset--;
                        Expression exp1 = (Expression) list.get(tok.fOffset--);
                        Set<String> values = new HashSet<String>();
                        for (Expression exp : f.getParameters()) {
                            values.add(((Literal) exp).getValue().toString());
                        }
                        filter = new PropertyIsNotIn(exp1, values);
                    }
                    continue;
                } else if ("INTERSECTS".equalsIgnoreCase(name)) {
                    // Spatial operators read their operands exactly as the comparison branches do.
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    filter = new Intersects(exp1, exp2);
                    continue;
                } else if ("CONTAINS".equalsIgnoreCase(name)) {
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    filter = new Contains(exp1, exp2);
                    continue;
                } else if ("EQUALS".equalsIgnoreCase(name)) {
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    filter = new Equals(exp1, exp2);
                    continue;
                } else if ("CROSSES".equalsIgnoreCase(name)) {
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    filter = new Crosses(exp1, exp2);
                    continue;
                } else if ("WITHIN".equalsIgnoreCase(name)) {
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    filter = new Within(exp1, exp2);
                    continue;
                } else if ("TOUCHES".equalsIgnoreCase(name)) {
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    filter = new Touches(exp1, exp2);
                    continue;
                } else if ("OVERLAPS".equalsIgnoreCase(name)) {
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    filter = new Overlaps(exp1, exp2);
                    continue;
                } else if ("DISJOINT".equalsIgnoreCase(name)) {
                    Expression exp2 = (Expression) list.get(tok.fOffset + 2);
                    Expression exp1 = (Expression) list.get(tok.fOffset--);
                    filter = new Disjoint(exp1, exp2);
                    continue;
                } else if ("AND".equalsIgnoreCase(name) && i >= 2
                        && "BETWEEN".equalsIgnoreCase(list.get(i - 2).toString())) {
                    // The AND of BETWEEN low AND high is read by the BETWEEN branch.
                    continue;
                }
                // Any other string entry ends here, including AND outside BETWEEN, OR, NOT or "("
                // met with no filter to their right.
                throw new RuntimeException("[" + name + "] 잘못된 연산자 입니다.");
            }
        }
        // Reached at the list start; null if no operator was found.
        return filter;
    }

    /**
     * Public entry point for a lone expression; with no Result, parentheses are not counted.
     */
    public static Expression parseExpression(String sql) throws Exception {
        return sql != null ? parseExpression(sql, null) : null;
    }

    /**
     * Fresh tokenizer and Token per call, so offsets are relative to this string; when called from
     * toFilter, they refer to the buffered operand text, not to the whole filter.
     */
    private static Expression parseExpression(String sql, Result r) throws Exception {
        StringTokenizer st = new StringTokenizer(sql, EXPRESSION_DELIMITERS, true);
        Token t = new Token();
        return parseExpression(sql, st, t, null, (char) 0, r);
    }

    /**
     * The first loop reads one operand and the second at most one operator. On an operator, the
     * rest of the text is parsed by a recursive call that receives this operand as prev and the
     * operator as prevOp, so chains nest to the right. Precedence comes back through TempBinExp:
     * for "A * B + C", the inner call, whose prevOp is '*', returns TempBinExp(B, '+', C).
     * buildExp then turns Multiply(A, TempBinExp(B, '+', C)) into Add(Multiply(A, B), C) when the
     * outer node is a StackBinaryExpression.
     */
    private static Expression parseExpression(String sql, StringTokenizer st, Token tok, Expression prev, char prevOp,
                                              Result r) throws Exception {
        Expression current = null;
        String t;
        String nt = null;
        while (st.hasMoreTokens()) {
            t = st.nextToken();

            tok.fOffset += t.length();
            try {

                char c = t.charAt(0);
                if (Character.isWhitespace(c)) {
                    continue;
                }

                // A sign starts a signed number from the next non-whitespace token: "-1.5" parses
                // as -1.5 and "+2" as 2. A sign before a name fails in NumberFormat and is
                // reported as a ParseException.
                if (c == '+' || c == '-') {

                    if (c == '+') {
                        current = new Literal(NF.parse(getNextToken(st, tok)));
                    } else {
                        current = new Literal(NF.parse(c + getNextToken(st, tok)));
                    }
                    break;
                }

                if ('0' <= c && c <= '9') {
                    current = new Literal(NF.parse(t));
                    break;
                }

                // Only ASCII letters start a name, so an unquoted name starting with '_' or a
                // non-ASCII letter reaches the throw below. The next non-whitespace token is
                // peeked to tell a function call from a property name; if it is not '(', it stays
                // in nt for the operator loop.
                if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')) {

                    nt = getNextToken(st, tok);
                    if (nt != null && nt.charAt(0) == '(') {

                        // The call's '(' counts toward the balance; its ')' is counted off when
                        // the last parameter's operator loop meets it.
                        if (r != null) {
                            r.fStackCount++;
                        }

                        nt = null;

                        List<Expression> params = new ArrayList<Expression>();
                        // Each parameter comes from a recursive call that stops at ',' or ')';
                        // after each one, the last consumed character is checked, and a ')' closes
                        // the list. "F()" gives a Function with no parameters, because the first
                        // call meets ')' before any operand and returns null.
                        while (st.hasMoreTokens()) {
                            Expression exp = parseExpression(sql, st, tok, null, (char) 0, r);
                            if (exp == null) {
                                break;
                            }
                            params.add(exp);
                            if (sql.charAt(tok.fOffset - 1) == ')') {
                                break;
                            }
                        }
                        current = new Function(t, params.toArray(new Expression[params.size()]));
                    } else {
                        // NULL also ends up here as a PropertyName, which buildFilter's IS branch
                        // relies on.
                        current = new PropertyName(t);
                    }
                    break;
                }

                if ('\'' == c) {

                    // Single-quoted text becomes a string Literal; an escaping backslash stays in
                    // the value, and a doubled quote is one quote.
                    String text = getNextToken(st, '\'', tok);
                    // The character after the closing quote is peeked; another quote means a
                    // doubled quote, which is consumed and continued, so 'it''s' gives it's.
                    while (tok.fOffset < sql.length() && sql.charAt(tok.fOffset) == '\'') {
                        tok.fOffset += st.nextToken().length();
                        text += "'" + getNextToken(st, '\'', tok);
                    }
                    current = new Literal(text);
                    break;
                }

                if ('"' == c) {

                    // Double-quoted text is always a property name, never a function call.
                    current = new PropertyName(getNextToken(st, '"', tok));
                    break;
                }

                // A parenthesised group is parsed by a recursive call with no left operand, which
                // returns after the matching ')'; operators after the group are then handled in
                // the loop below.
                if (c == '(') {
                    if (r != null) {
                        r.fStackCount++;
                    }
                    current = null;
                    c = 0;
                    current = parseExpression(sql, st, tok, current, c, r);
                    break;
                }

                // A ')' before any operand, as in "F()", ends this level with null, which callers
                // take as no operand.
                if (c == ')') {
                    if (r != null) {
                        r.fStackCount--;
                    }
                    current = null;
                    return current;
                }

                // Any other first character, such as '*' or a lone ',', is an error.
                throw new RuntimeException();
            } catch (Exception e) {
                // Also catches failures from the nested calls made above, so such an error is
                // reported against this level's token, e.g. a function's name.
                throw getException(sql, t, t == null ? tok.fOffset : tok.fOffset - t.length());
            }
        }

        // The operator loop runs only after an operand; empty text, or text starting with ')',
        // returns null.
        if (current != null) {
            while (nt != null || st.hasMoreTokens()) {
                // Reuses the token peeked after an identifier that was not '(', so an operator
                // or ')' directly after a name is not lost, even as the last token.
                if (nt != null) {
                    t = nt;
                    nt = null;
                } else {
                    t = st.nextToken();

                    tok.fOffset += t.length();
                }

                char c = t.charAt(0);
                if (Character.isWhitespace(c)) {
                    continue;
                }

                Expression next;
                switch (c) {
                    // A ',' ends one function parameter; the function loop above starts the next.
                    case ',':

                        return current;
                    case '+':
                    case '-':
                    case '/':
                    case '*':
                    case '%':
                        // Parses everything to the right as this operator's right operand.
                        next = parseExpression(sql, st, tok, current, c, r);
                        // When the left neighbour's operator is *, / or %, this level does not
                        // combine. It hands back current, c and next in a TempBinExp so the
                        // caller, which holds the tighter operator, can regroup them with
                        // buildExp.
                        if (prev != null && isReverseOrderOp(prevOp)) {
                            current = getTempBinExp(current, c, next);
                            return current;
                        }

                        current = buildExp(getBinaryExpression(current, c, next));

                        // After a '-', the rest of the chain is subtracted as a whole, so the + or -
                        // left on top after regrouping is inverted: "A - B - C" becomes
                        // Subtract(A, Add(B, C)), "A - B * C - D" Subtract(A, Add(B * C, D)).
                        if (prev != null && prevOp == '-') {
                            if (current instanceof Add) {
                                current = new Subtract(((Add) current).getExpression1(), ((Add) current).getExpression2());
                            } else if (current instanceof Subtract) {
                                current = new Add(((Subtract) current).getExpression1(), ((Subtract) current).getExpression2());
                            }
                        }
                        return current;
                    case ')':

                        // The group's ')' is counted off here, and the return passes the group
                        // value back to the '(' branch or function loop that opened it.
                        if (r != null) {
                            r.fStackCount--;
                        }

                        return current;
                    // Other tokens after an operand, such as a second bare name, are passed over.
                    default:
                        continue;
                }
            }

            return current;
        }
        return current;
    }

    /**
     * Rotates a node whose right operand is a deferred TempBinExp, provided the node is a
     * StackBinaryExpression. The node takes the temp's left operand as its own right operand and
     * becomes the left operand of a new node for the temp's operator, which is checked again in
     * case its right operand is deferred too. The node passed in is changed in place: Divide(X,
     * TempBinExp(2, '+', 1)) becomes Add(Divide(X, 2), 1).
     */
    private static Expression buildExp(BinaryExpression expression) {
        Expression result = expression;
        Expression exp2 = expression.getExpression2();
        if (exp2 instanceof TempBinExp) {
            TempBinExp temp = (TempBinExp) exp2;
            if (expression instanceof StackBinaryExpression) {
                expression.setExpression2(temp.getExpression1());
                result = buildExp(getBinaryExpression(expression, temp.fOp, temp.getExpression2()));
            }
        }
        return result;
    }

    /**
     * True for *, / and %, the operators that take their immediate right operand before a
     * following operator is applied; + and - give false.
     */
    private static boolean isReverseOrderOp(char c) {
        boolean z;
        switch (c) {
            case '%':
                z = true;
                break;
            case '*':
                z = true;
                break;
            case '/':
                z = true;
                break;
            default:
                z = false;
                break;
        }
        return z;
    }

    // Collects tokens up to the closing delimiter d; a delimiter preceded by a backslash is kept.
    private static String getNextToken(StringTokenizer st, char d, Token tok) {
        // Returns the text between the delimiters without them and advances fOffset past the
        // closing one; with no closing delimiter, it returns everything to the end. 'a\'b' yields
        // a\'b, with the backslash kept.
        StringBuffer sb = new StringBuffer();
        while (st.hasMoreTokens()) {
            String nt = st.nextToken();
            tok.fOffset += nt.length();
            if (nt.charAt(0) == d && (sb.length() == 0 || sb.charAt(sb.length() - 1) != '\\')) {
                break;
            }
            sb.append(nt);
        }
        return sb.toString();
    }

    /**
     * Wraps any of the five arithmetic operators in a TempBinExp that keeps the character; any
     * other character throws.
     */
    private static TempBinExp getTempBinExp(Expression exp1, char operator, Expression exp2) {
        switch (operator) {
            case '%':
                return new TempBinExp(exp1, operator, exp2);
            case '*':
                return new TempBinExp(exp1, operator, exp2);
            case '+':
                return new TempBinExp(exp1, operator, exp2);
            case '-':
                return new TempBinExp(exp1, operator, exp2);
            case '/':
                return new TempBinExp(exp1, operator, exp2);
            default:
                throw new RuntimeException("[" + operator + "] 잘못된 오퍼레이터 입니다.");
        }
    }

    /**
     * Returns the next non-whitespace token and advances fOffset; if only whitespace remains, it
     * returns the last whitespace token, and it returns null only when no token is left at all.
     */
    private static String getNextToken(StringTokenizer st, Token tok) {
        String t = null;
        while (st.hasMoreTokens()) {
            t = st.nextToken();
            tok.fOffset += t.length();

            char c = t.charAt(0);
            if (!Character.isWhitespace(c)) {
                break;
            }
        }
        return t;
    }

    /**
     * Maps an operator character to its node type, e.g. '%' to Modular; other characters throw.
     */
    private static BinaryExpression getBinaryExpression(Expression exp1, char operator, Expression exp2) {
        switch (operator) {
            case '%':
                return new Modular(exp1, exp2);
            case '*':
                return new Multiply(exp1, exp2);
            case '+':
                return new Add(exp1, exp2);
            case '-':
                return new Subtract(exp1, exp2);
            case '/':
                return new Divide(exp1, exp2);
            default:
                throw new RuntimeException("[" + operator + "] 잘못된 오퍼레이터 입니다.");
        }
    }

    /**
     * The ParseException's errorOffset is the given offset, which is -1 when no position is known.
     */
    private static Exception getException(String sql, String t, int offset) {
        return new ParseException("[" + sql + "] " + offset + " 위치의 문자열 [" + t + "] 에 오류가 있습니다.", offset);
    }

    /**
     * Reads comma-separated entries, each a name optionally followed by ASC or DESC. The name is
     * taken verbatim, and the direction is coded 1 for ASC, 2 for DESC and 0 when absent or
     * unrecognised; "A DESC, B" gives A with 2 and B with 0. Entries are split on single spaces,
     * so with two spaces the second word is empty and gives 0.
     */
    public static Sort toSort(String sql) {
        String[] entries = sql.split(",");
        List<OrderBy> list = new ArrayList<OrderBy>();
        for (String s : entries) {
            String[] parts = s.trim().split(" ");
            int order = 0;
            if (parts.length > 1) {
                if (parts[1].equalsIgnoreCase("ASC")) {
                    order = 1;
                } else if (parts[1].equalsIgnoreCase("DESC")) {
                    order = 2;
                }
            }
            list.add(new OrderBy(new PropertyName(parts[0]), order));
        }
        return new Sort(list);
    }

    /**
     * Writes entries joined by "," with names double-quoted by encodeExpression, adding ASC or
     * DESC for codes 1 and 2; any other code adds nothing.
     */
    public static String toSQL(Sort sort) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        for (OrderBy orderBy : sort.getOrders()) {
            if (i++ > 0) {
                sb.append(",");
            }
            sb.append(encodeExpression(null, orderBy.getTarget()));
            switch (orderBy.getOrder()) {
                case 1:
                    sb.append(" ASC");
                    break;
                case 2:
                    sb.append(" DESC");
                    break;
                default:
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Adds to the caller's set the names a filter references, recursing into And/Or children and
     * Not; the LIKE pattern and IN values are plain text and add nothing. A null filter adds
     * nothing.
     */
    public static void getPropertyNamesInFilter(Filter filter, Set<String> names) {
        if (filter == null) {
            return;
        }

        if (filter instanceof BinaryLogicOperator) {
            BinaryLogicOperator blo = (BinaryLogicOperator) filter;
            List<Filter> children = blo.getChildren();
            for (Filter f : children) {
                getPropertyNamesInFilter(f, names);
            }
        } else if (filter instanceof BinaryComparisonOperator) {
            BinaryComparisonOperator bco = (BinaryComparisonOperator) filter;
            getPropertyNamesInExpression(bco.getExpression1(), names);
            getPropertyNamesInExpression(bco.getExpression2(), names);
        } else if (filter instanceof BinarySpatialOperator) {
            BinarySpatialOperator bso = (BinarySpatialOperator) filter;
            getPropertyNamesInExpression(bso.getExpression1(), names);
            getPropertyNamesInExpression(bso.getExpression2(), names);
        } else if (filter instanceof Not) {
            Not not = (Not) filter;
            getPropertyNamesInFilter(not.getFilter(), names);
        } else if (filter instanceof PropertyIsBetween) {
            PropertyIsBetween between = (PropertyIsBetween) filter;
            getPropertyNamesInExpression(between.getExpression(), names);
            getPropertyNamesInExpression(between.getLowerBoundary(), names);
            getPropertyNamesInExpression(between.getUpperBoundary(), names);
        } else if (filter instanceof PropertyIsLike) {
            PropertyIsLike like = (PropertyIsLike) filter;
            getPropertyNamesInExpression(like.getExpression(), names);
        } else if (filter instanceof PropertyIsNull) {
            PropertyIsNull isNull = (PropertyIsNull) filter;
            getPropertyNamesInExpression(isNull.getExpression(), names);
        } else if (filter instanceof PropertyIsIn) {
            getPropertyNamesInExpression(((PropertyIsIn) filter).getExpression(), names);
        } else if (filter instanceof PropertyIsNotIn) {
            getPropertyNamesInExpression(((PropertyIsNotIn) filter).getExpression(), names);
        }
    }

    /**
     * Names are stored upper-cased, so "a" and "A" count once; literals add nothing, and
     * arithmetic and function operands are searched recursively.
     */
    public static void getPropertyNamesInExpression(Expression exp, Set<String> names) {
        if (exp == null) {
            return;
        }

        if (exp instanceof PropertyName) {
            names.add(((PropertyName) exp).getPropertyName().toUpperCase());
        } else {
            if (exp instanceof BinaryExpression) {
                BinaryExpression bin = (BinaryExpression) exp;
                getPropertyNamesInExpression(bin.getExpression1(), names);
                getPropertyNamesInExpression(bin.getExpression2(), names);
            } else if (exp instanceof Function) {
                Function func = (Function) exp;
                for (Expression e : func.getParameters()) {
                    getPropertyNamesInExpression(e, names);
                }
            }
        }
    }

    /**
     * Operator text for toSQL. Matching in toFilter ignores case, so the mixed-case spatial names
     * and "Not In" read back as keywords; ISNULL and BBOX are not keywords there, and types not
     * listed give <Unknown>.
     */
    public static String getOperator(Filter f) {
        return f instanceof And ? "AND" : f instanceof Or ? "OR" : f instanceof Not ? "NOT"
                : f instanceof PropertyIsEqualTo ? "=" : f instanceof PropertyIsNotEqualTo ? "<>"
                : f instanceof PropertyIsLessThan ? "<"
                : f instanceof PropertyIsLessThanOrEqualTo ? "<="
                : f instanceof PropertyIsGreaterThan ? ">"
                : f instanceof PropertyIsGreaterThanOrEqualTo ? ">="
                : f instanceof PropertyIsLike ? "LIKE"
                : f instanceof PropertyIsBetween ? "BETWEEN"
                : f instanceof PropertyIsNull ? "ISNULL"
                : f instanceof BBox ? "BBOX"
                : f instanceof Intersects ? "Intersects"
                : f instanceof Contains ? "Contains"
                : f instanceof Disjoint ? "Disjoint"
                : f instanceof Equals ? "Equals"
                : f instanceof Crosses ? "Crosses"
                : f instanceof Touches ? "Touches"
                : f instanceof Overlaps ? "Overlaps"
                : f instanceof Within ? "Within"
                : f instanceof PropertyIsIn ? "In"
                : f instanceof PropertyIsNotIn ? "Not In"
                : "<Unknown>";
    }

    /**
     * Symbol for an arithmetic node as encodeExpression writes it; other BinaryExpression types,
     * TempBinExp included, throw UnsupportedOperationException.
     */
    public static Object getOperatorValue(BinaryExpression ex) {

        String s;
        if (ex instanceof Add) {
            s = "+";
        } else if (ex instanceof Subtract) {
            s = "-";
        } else if (ex instanceof Multiply) {
            s = "*";
        } else if (ex instanceof Divide) {
            s = "/";
        } else if (ex instanceof Modular) {
            s = "%";
        } else {
            throw new UnsupportedOperationException();
        }
        return s;
    }

    /**
     * Null-safe wrapper that encodes each literal by its own class.
     */
    public static String encodeExpression(Expression expr) {
        return expr != null ? encodeExpression(null, expr) : null;
    }

    /**
     * binding is the expected value class for literals; when it is null, each literal uses its
     * value's runtime class. Functions become name(p1, p2), with parameters encoded under the same
     * binding. Names are double-quoted with inner quotes doubled, and expression types with no
     * branch give an empty string. Any failure comes back as a RuntimeException.
     */
    public static String encodeExpression(Class<?> binding, Expression expr) {
        try {
            StringBuffer sb = new StringBuffer();

            if (expr instanceof Function) {
                Function ex = (Function) expr;

                String name = ex.getName();
                if (name == null) {
                    throw new IllegalArgumentException();
                }
                sb.append(name);

                Expression[] params = ex.getParameters();
                int num = 0;
                sb.append('(');
                if (params != null) {
                    for (Expression param : params) {
                        if (num++ > 0) {
                            sb.append(", ");
                        }
                        sb.append(encodeExpression(binding, param));
                    }
                }
                sb.append(')');
            } else if (expr instanceof PropertyName) {
                PropertyName ex = (PropertyName) expr;
                sb.append('"');
                sb.append(quoteText(ex.getPropertyName(), '"'));
                sb.append('"');
            } else if (expr instanceof Literal) {
                Literal ex = (Literal) expr;

                // A Literal's value does not depend on a feature, so it is evaluated with null.
                Object obj = ex.evaluate(null);
                if (binding == null) {
                    binding = obj.getClass();
                }

                // Numbers are written bare, e.g. 1234; Boolean and all other non-geometry values
                // are quoted as strings with quotes doubled.
                if (Number.class.isAssignableFrom(binding)) {
                    sb.append(obj);
                } else if (Boolean.class == binding) {
                    sb.append("'").append(quoteText(obj, '\'')).append("'");
                } else if (Geometry.class.isAssignableFrom(binding)) {
                    // The geometry's toString text, which in JTS is its WKT form, goes inside
                    // GeomFromText, e.g. GeomFromText('POINT (1 2)').
                    Geometry geo = (Geometry) obj;
                    sb.append("GeomFromText('");
                    sb.append(geo);
                    sb.append("')");

                } else {
                    sb.append('\'');
                    sb.append(quoteText(obj, '\''));
                    sb.append('\'');
                }
            } else if (expr instanceof BinaryExpression) {
                // Arithmetic is allowed only when the expected class is numeric or unknown;
                // otherwise it throws, and the catch below wraps the error.
                if (binding != null && !Number.class.isAssignableFrom(binding)) {
                    throw new RuntimeException();
                }
                BinaryExpression ex = (BinaryExpression) expr;
                // Every binary expression is fully bracketed and its operands encoded by their own
                // type: "A + B + 2" becomes ("A" + ("B" + 2)).
                sb.append('(');
                sb.append(encodeExpression(null, ex.getExpression1()));
                sb.append(' ');
                sb.append(getOperatorValue(ex));
                sb.append(' ');
                sb.append(encodeExpression(null, ex.getExpression2()));
                sb.append(')');
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prints sample round trips to standard output: expressions parsed and re-encoded, then
     * filters parsed and rendered again; failures are printed, not rethrown.
     */
    public static void main(String[] args) {
        try {
            System.out.println(encodeExpression(null, parseExpression("(1234 * (123.34 / 2 + 1))")));
            System.out.println(encodeExpression(null, parseExpression("(1234 * (123 * (234 + 1)))")));
            // The backslash-escaped quote stays inside the string literal's value.
            System.out.println(encodeExpression(null, parseExpression("'test \\'문자열'")));
            System.out.println(encodeExpression(null, parseExpression("\"test 컬럼명\" + 1")));

            System.out.println(encodeExpression(null, parseExpression("A + B + 2")));
            // "-1.5" is read as one signed literal by the sign branch of parseExpression.
            System.out.println(encodeExpression(null, parseExpression("A * (B * (C + D) / E + -1.5) / 2")));
            System.out
                    .println(encodeExpression(null, parseExpression("SUBSTRING(A, B + C, MOD(D * E, 2))")));

            // AND and OR group from the left inside the brackets, so this parses as And(A = B,
            // And(Or(C = D, E = F), MOD(...) > 1)).
            Filter f = toFilter("A = B AND (C = D OR E = F AND MOD(1, SUBSTRING(A, 4, 5)) > 1)");
            System.out.println(toSQL(f));

            // Gives PropertyIsNull on A, printed as "A" IS NULL with A in double quotes.
            f = toFilter("A IS NULL");
            System.out.println(toSQL(f));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
