/*
 * Tests SQLHelper as a two-way translator: toFilter and parseExpression read text into Filter and
 * Expression trees, toSQL and encodeExpression print them back with names in double quotes and
 * full bracketing, and the trees are then evaluated on a SimpleFeature or searched for property
 * names and a bounding box. assertRoundTrip requires both the expected printed form and that this
 * form reads back to itself, so the printer's output must be stable under the parser. Later tests
 * sort text, send a SimpleFeatureType through JsonHelper and check doubled quotes inside string
 * values.
 */
package com.naver.maroon.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.naver.maroon.feature.FeatureType;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.feature.SimpleFeatureType;
import com.naver.maroon.feature.sort.Sort;
import com.naver.maroon.filter.And;
import com.naver.maroon.filter.BBox;
import com.naver.maroon.filter.BinaryComparisonOperator;
import com.naver.maroon.filter.Filter;
import com.naver.maroon.filter.Or;
import com.naver.maroon.filter.PropertyIsBetween;
import com.naver.maroon.filter.PropertyIsIn;
import com.naver.maroon.filter.PropertyIsLike;
import com.naver.maroon.filter.PropertyIsNotIn;
import com.naver.maroon.filter.expr.Expression;
import com.naver.maroon.filter.expr.PropertyName;
import com.naver.maroon.referencing.CRSHelper;
import com.vividsolutions.jts.geom.Envelope;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The library jobs of maroon's filter part: WHERE text to Filter and back, expressions parsed,
 * printed and evaluated with the built-in functions, ORDER BY text, what a filter implies
 * (property names, bounding box), and a feature type through JSON.
 */
public class SQLHelperTest {

    /**
     * Kept in the exact form toWKT writes, with Lon/Lat axes and AUTHORITY nodes, because the JSON
     * test compares the CRS text after its trip with this string.
     */
    private static final String WGS84 = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137.0,"
            + "298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],"
            + "PRIMEM[\"Greenwich\",0.0,AUTHORITY[\"EPSG\",\"8901\"]],"
            + "UNIT[\"degree\",0.017453292519943295],AXIS[\"Lon\",EAST],AXIS[\"Lat\",NORTH],AUTHORITY[\"EPSG\",\"4326\"]]";

    /**
     * The second check reparses the canonical text, e.g. "\"a\" = 1" must print as "\"a\" = 1"
     * again.
     */
    private static void assertRoundTrip(String where, String sql) {
        assertEquals(where, sql, SQLHelper.toSQL(SQLHelper.toFilter(where)));
        assertEquals("read back: " + sql, sql, SQLHelper.toSQL(SQLHelper.toFilter(sql)));
    }

    @Test
    public void whereClauseReadsAndWritesBack() {
        // AND and OR have equal precedence and group from the left; brackets keep their grouping.
        Filter f = SQLHelper.toFilter("a = 1 OR b = 2 AND c = 3");
        // Read left to right as And(Or(a = 1, b = 2), c = 3), not with AND first.
        assertTrue(f instanceof And && ((And) f).getChildren().get(0) instanceof Or);
        assertRoundTrip("a = 1 OR b = 2 AND c = 3", "((\"a\" = 1 OR \"b\" = 2) AND \"c\" = 3)");
        assertRoundTrip("a = 1 OR (b = 2 AND c = 3)", "(\"a\" = 1 OR (\"b\" = 2 AND \"c\" = 3))");

        // Keywords match in any case and operators need no spaces; each further AND nests the
        // earlier ones, so four ANDs give four bracket levels, and the right-hand name y is
        // printed quoted like the left.
        assertRoundTrip("x>=1 and y <= 2.5 AND z<>'it' AND w < -1 AND v > y",
                "((((\"x\" >= 1 AND \"y\" <= 2.5) AND \"z\" <> 'it') AND \"w\" < -1) AND \"v\" > \"y\")");
        // Operator words and signs inside quotes are text.
        assertRoundTrip("\"my col\" = 'a=b AND c'", "\"my col\" = 'a=b AND c'");
        // NOT keeps its own brackets around its operand when printed.
        assertRoundTrip("x IS NULL OR NOT (y IS NULL)", "(\"x\" IS NULL OR NOT (\"y\" IS NULL))");

        f = SQLHelper.toFilter("title LIKE 'Sea%'");
        // The LIKE pattern is kept as written, % included; the keyword is printed in upper case.
        assertEquals("Sea%", ((PropertyIsLike) f).getLiteral());
        assertRoundTrip("title like 'Sea%'", "\"title\" LIKE 'Sea%'");

        // The AND inside BETWEEN belongs to it, on either side of a real AND.
        f = SQLHelper.toFilter("k = 'a' AND x BETWEEN 1 AND likeCount * 2");
        // The first AND after BETWEEN is taken as its separator, so the upper bound is the whole
        // expression likeCount * 2 and the outer And gets two children.
        assertTrue(((And) f).getChildren().get(1) instanceof PropertyIsBetween);
        // BETWEEN is printed without brackets of its own, only those of the enclosing And.
        assertRoundTrip("x BETWEEN -1 AND 5.5 AND k = 'a'", "(\"x\" BETWEEN -1 AND 5.5 AND \"k\" = 'a')");

        // IN values are kept as text.
        f = SQLHelper.toFilter("x NOT IN (1, '2', 1)");
        // 1 and '2' both become text, and the repeated 1 collapses, leaving two values; the set
        // comparison ignores order.
        assertEquals(new HashSet<String>(Arrays.asList("1", "2")), ((PropertyIsNotIn) f).getValues());
        assertEquals(Collections.singleton("a"), ((PropertyIsIn) SQLHelper.toFilter("x IN ('a')")).getValues());
        // The printer writes In and Not In in mixed case, and the parser reads that form back.
        assertRoundTrip("x IN ('a') AND y not in ('b')", "(\"x\" In ('a') AND \"y\" Not In ('b'))");

        // A lone name, a dangling AND and an unknown character must each throw.
        for (String bad : new String[] { "a", "a = 1 AND", "x = 1 OR # 2" }) {
            try {
                SQLHelper.toFilter(bad);
                fail(bad);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void expressionsEvaluateOnAFeature() throws Exception {
        // Values the expressions below read: id 7, "Seashore" (8 characters), likeCount 3, status
        // 6 and a point at (127, 37).
        SimpleFeature feature = new SimpleFeature();
        feature.setId(7L);
        feature.setString("title", "Seashore");
        feature.setInt("likeCount", 3);
        feature.setInt("status", 6);
        feature.setString("tags", "a.b,c");
        feature.setDefaultGeometry(GeometryHelper.createPoint(127, 37));

        // * / % bind tighter than + -, and brackets override.
        Expression e = SQLHelper.parseExpression("likeCount * 2 + 10 % 4 - likeCount / 2");
        // The printed tree groups + and - from the right; with likeCount 3: 3 * 2 = 6, 10 % 4 = 2,
        // 3 / 2 = 1.5 (division is not integer), 2 - 1.5 = 0.5, 6 + 0.5 = 6.5.
        assertEquals("((\"likeCount\" * 2) + ((10 % 4) - (\"likeCount\" / 2)))", SQLHelper.encodeExpression(e));
        assertEquals(6.5, e.evaluate(feature));
        e = SQLHelper.parseExpression("likeCount * (2 + -1.5)");
        assertEquals("(\"likeCount\" * (2 + -1.5))", SQLHelper.encodeExpression(e));
        // Unary minus on a literal: 2 + -1.5 = 0.5, times 3 gives 1.5.
        assertEquals(1.5, e.evaluate(feature));
        // A property the feature lacks makes the arithmetic give null instead of throwing.
        assertNull(SQLHelper.parseExpression("missing + 1").evaluate(feature));

        // Each built-in function, found by name in any case.
        Object[][] cases = {
                { "concat(title, '-', FID())", "Seashore-7" },
                { "SUBSTRING(title, 3, INDEXOF(title, 'o'))", "sh" },
                { "SUBSTRING(title, 5)", "ore" },
                { "LENGTH(title)", 8 },
                { "LENGTH(GeomFromWKT('LINESTRING (0 0, 3 4)'))", 5.0 },
                { "AREA(GEOMFROMWKT('POLYGON ((0 0, 2 0, 2 3, 0 3, 0 0))'))", 6.0 },
                { "BITFLAG(status, 4)", true },
                { "BITFLAG(status, 5)", false },
                { "GETDEFAULTGEOMETRY()", feature.getDefaultGeometry() },
        };
        // In "Seashore" INDEXOF of 'o' is 5, and SUBSTRING(title, 3, 5) is "sh", so positions are
        // zero-based with an exclusive end; LENGTH gives an int for text but a double for a
        // geometry (the 3-4-5 line); BITFLAG fits an all-bits test, 6 & 4 = 4 but 6 & 5 = 4, not
        // 5.
        for (Object[] c : cases) {
            assertEquals((String) c[0], c[1], SQLHelper.parseExpression((String) c[0]).evaluate(feature));
        }
        assertArrayEquals(new Object[] { "a.b", "c" },
                (Object[]) SQLHelper.parseExpression("SPLIT(tags, ',')").evaluate(feature));
        // An integer literal evaluates to a Long.
        assertArrayEquals(new Object[] { 1L, "x" },
                (Object[]) SQLHelper.parseExpression("ARRAYOF(1, 'x')").evaluate(feature));
        // The unknown function may fail at parse or at evaluation; both are inside the try.
        try {
            SQLHelper.parseExpression("NOPE(1)").evaluate(feature);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void orderByReadsAndWrites() {
        Sort sort = SQLHelper.toSort("likeCount DESC, time asc,title");
        // DESC gives order 2, ASC 1 and no keyword 0; toSQL then writes no direction for the last
        // and no space after commas.
        assertEquals(Arrays.asList(2, 1, 0), Arrays.asList(sort.getOrders().get(0).getOrder(),
                sort.getOrders().get(1).getOrder(), sort.getOrders().get(2).getOrder()));
        assertEquals(new PropertyName("time"), sort.getOrders().get(1).getTarget());
        assertEquals("\"likeCount\" DESC,\"time\" ASC,\"title\"", SQLHelper.toSQL(sort));
    }

    @Test
    public void filterImpliesPropertyNamesAndBoundingBox() {
        Set<String> names = new TreeSet<String>();
        // Names are collected in upper case, so a and A both give "A"; names inside arithmetic,
        // function arguments, IN, a BETWEEN bound (f) and IS NULL all count.
        SQLHelper.getPropertyNamesInFilter(SQLHelper.toFilter("a + b > 1 AND (SUBSTRING(c, 0, 1) LIKE 'x%' "
                + "OR d IN ('1')) AND NOT (e BETWEEN f AND 3) AND g IS NULL AND A = 2"), names);
        assertEquals(new TreeSet<String>(Arrays.asList("A", "B", "C", "D", "E", "F", "G")), names);

        String box = "GeomFromWKT('POLYGON ((0 0, 10 0, 10 5, 0 5, 0 0))')";
        // Inside an And the spatial child gives the polygon's envelope and k = 1 adds no bound.
        assertEquals(new Envelope(0, 10, 0, 5), FilterHelper.extractFilterableBoundingBox(
                SQLHelper.toFilter("k = 1 AND geom WITHIN " + box)));
        // A box bounds an And, but not an Or or a Disjoint.
        assertNull(FilterHelper.extractFilterableBoundingBox(SQLHelper.toFilter("k = 1 OR geom WITHIN " + box)));
        assertNull(FilterHelper.extractFilterableBoundingBox(SQLHelper.toFilter("geom DISJOINT " + box)));
        // A BBox built directly, not parsed, is found the same way.
        assertEquals(new Envelope(1, 2, 3, 4), FilterHelper.extractFilterableBoundingBox(
                new And(SQLHelper.toFilter("k = 1"), new BBox(new PropertyName("geom"), new Envelope(1, 2, 3, 4)))));
    }

    @Test
    public void featureTypeGoesThroughJson() {
        // Through JsonHelper, the CRS as its WKT text.
        SimpleFeatureType type = new SimpleFeatureType();
        type.setFeatureTypeName("moments");
        type.setCRS(CRSHelper.getCRSFromWKT(WGS84));
        type.setDefaultGeometryType(1);
        type.setBoundingBox(new Envelope(124, 132, 33, 39));
        type.setNumFeatures(42);

        // Serialized to text and parsed again so the read goes through real JSON.
        JsonObject jo = JsonParser.parseString(JsonHelper.toJson(type)).getAsJsonObject();
        FeatureType back = JsonHelper.fromJson(jo, FeatureType.class, null);
        assertEquals("moments", back.getFeatureTypeName());
        assertEquals(WGS84, back.getCRS().toWKT());
        assertEquals(1, back.getDefaultGeometryType());
        assertEquals(new Envelope(124, 132, 33, 39), back.getBoundingBox());
        assertEquals(42, back.getNumFeatures());

        // Without these fields the read-back values are -1, not 0.
        jo.remove("numFeatures");
        jo.remove("defaultGeometryType");
        back = JsonHelper.fromJson(jo, FeatureType.class, null);
        assertEquals(-1, back.getNumFeatures());
        assertEquals(-1, back.getDefaultGeometryType());
    }

    @Test
    public void quoteInsideAValueReadsBackAsOneQuote() throws Exception {
        // toSQL doubles a quote inside a value; reading it back gives one quote and keeps the rest.
        And f = (And) SQLHelper.toFilter("name = 'Tom''s cafe' AND k = ''''");
        // Inside a quoted value '' reads as one quote, and '''' is a value made of one quote;
        // literals evaluate without a feature.
        assertEquals("Tom's cafe", ((BinaryComparisonOperator) f.getChildren().get(0)).getExpression2().evaluate(null));
        assertEquals("'", ((BinaryComparisonOperator) f.getChildren().get(1)).getExpression2().evaluate(null));
        // Printing the parsed filter doubles the quotes again, giving the same text.
        assertRoundTrip(SQLHelper.toSQL(f), "(\"name\" = 'Tom''s cafe' AND \"k\" = '''')");
        assertEquals("it's", SQLHelper.parseExpression("CONCAT('it''', 's')").evaluate(null));
    }
}
