/*
 * Checks that SQLParser turns SQL text into an XML tree whose element order and nesting follow the
 * clauses, joins and conditions, and that SQLQuery walks that tree to list queries, columns and
 * tables and to print it back as SQL. The tests move through the tree by firstChild and
 * nextSibling chains, so each hop depends on the clause order asserted just before it. Printing a
 * parsed tree must give text that parses to the same tree, and a node renamed in the tree must
 * show up in the printed SQL. Malformed statements must make the parser constructor throw an
 * In2testException that names a position.
 */
package in2test.sql.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import in2test.sql.query.io.SQLParser;
import in2test.util.In2testException;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

/**
 * The tree shapes the coverage rule filters navigate, and the SQL printed back from the tree.
 */
public class SQLQueryTest {

	/** The rows statement of a strategy, as a left join mutant of the rules service. */
	private static final String ROWS_LEFT = "SELECT customers.id FROM ui_testcase INNER JOIN ui_customer ON (ui_customer.tc_id = ui_testcase.tc_id)"
			+ " LEFT JOIN customers ON (ui_customer.cust_id = customers.id) WHERE (customers.id IS NULL) GROUP BY customers.id HAVING COUNT(*) >= 2";

	/** The frame statement of a strategy, as generated. */
	private static final String FRAME = "select qm.customer_id\r\nfrom ui_testcase\r\n inner join orders qm on(ui_testcase.tc_id=qm.customer_id)\r\n"
			+ "group by qm.customer_id\r\nhaving count(*) > 0\r\nand count(*) =\r\n(select count(*)\r\nfrom ui_testcase\r\n"
			+ " inner join orders qs on(ui_testcase.tc_id=qs.customer_id)\r\nwhere state = 'paid' and qm.customer_id = qs.customer_id\r\n)";

	/**
	 * Joins the names of a node and all its following siblings with commas, then splits them into
	 * a list. A null first node gives a one-element list holding the empty string, because
	 * splitting "" yields [""].
	 */
	private static List<String> names(XNode first) {
		StringBuilder sb = new StringBuilder();
		for (XNode n = first; n != null; n = n.nextSibling()) {
			sb.append(sb.length() == 0 ? "" : ",").append(n.name());
		}
		return Arrays.asList(sb.toString().split(","));
	}

	@Test
	public void testClauseOrderJoinsAndCounts() {
		XNode root = new SQLParser(ROWS_LEFT).getXML();
		assertEquals("query", root.name());
		// The query element is the document element, so code holding any node can reach the root
		// query through its owner document.
		assertEquals(root, root.ownerDocument().firstChild());
		assertEquals(Arrays.asList("select", "from", "where", "groupby", "having"), names(root.firstChild()));
		// FROM is the second child only because SELECT always comes first, as the assertion above
		// shows.
		XNode from = root.firstChild().nextSibling();
		// joins are children of from: table text, then the join elements
		assertEquals(Arrays.asList("#text", "innerjoin", "leftjoin"), names(from.firstChild()));
		// Three hops reach the left join: the table text, then the inner join, then the left join.
		XNode leftJoin = from.firstChild().nextSibling().nextSibling();
		assertEquals(Arrays.asList("#text", "on"), names(leftJoin.firstChild()));
		// The parentheses around the ON condition become a par element, and "=" becomes an empty
		// eq element between the two column texts.
		assertEquals("<on><par>ui_customer.cust_id<eq/>customers.id</par></on>", leftJoin.firstChild().nextSibling().outerXml());
		// WHERE directly follows FROM, and IS NULL becomes two empty elements, is and null.
		assertEquals("<where><par>customers.id<is/><null/></par></where>", from.nextSibling().outerXml());
		// COUNT(*) >= 2: countx, the operator, then the number as a text sibling
		XNode count = root.firstChild().nextSibling().nextSibling().nextSibling().nextSibling().firstChild();
		// Five hops reach HAVING (select, from, where, groupby, having), and COUNT(*) is its first
		// child.
		assertEquals("countx", count.name());
		assertEquals("ge", count.nextSibling().name());
		assertTrue(count.nextSibling().nextSibling().isText());
		assertEquals("2", count.nextSibling().nextSibling().value());

		// Frame statement: no WHERE, so GROUP BY follows FROM; a boundary mutant compares with -1
		root = new SQLParser(FRAME.replace("count(*) > 0", "(count(*) = -1)")).getXML();
		assertEquals(Arrays.asList("select", "from", "groupby", "having"), names(root.firstChild()));
		// The mutant's parenthesised comparison is wrapped in par, and the second count is
		// compared with a subquery element rather than text.
		assertTrue(root.firstChild().nextSibling().nextSibling().nextSibling().outerXml().startsWith("<having><par><countx/><eq/>-1</par><and/><countx/><eq/><subquery>"));
		// With all three flags true, the first reference returned is the subquery inside HAVING.
		XNode sub = new SQLQuery(root).getSubqueryReferences(true, true, true).get(0);
		assertEquals(Arrays.asList("select", "from", "where"), names(sub.firstChild()));
		// This WHERE has no par because the source condition has no parentheses, and the literal
		// keeps its quotes as text.
		assertEquals("<where>state<eq/>'paid'<and/>qm.customer_id<eq/>qs.customer_id</where>", sub.firstChild().nextSibling().nextSibling().outerXml());

		// Items of several nodes are one expr, aliases follow their item, unions split blocks
		root = new SQLParser("SELECT a + 1 AS x, t.* FROM t x1, (SELECT b FROM u) d UNION ALL SELECT c, 2 FROM v ORDER BY x DESC").getXML();
		// Each SELECT of a union gets its own unionblock with UNION ALL between them, and ORDER BY
		// sits at query level after the blocks. "a + 1" spans several nodes, so it is wrapped in
		// expr, while a single-node item such as c stays as text. An alias written with AS carries
		// as="true", and t.* becomes an asterisk element with a table attribute.
		assertEquals("<query><unionblock><select><expr>a<plus/>1</expr><alias as=\"true\">x</alias><comma/><asterisk table=\"t\"/></select>"
				+ "<from>t<alias>x1</alias><comma/><subquery><select>b</select><from>u</from></subquery><alias>d</alias></from></unionblock>"
				+ "<unionall/><unionblock><select>c<comma/>2</select><from>v</from></unionblock><orderby>x<desc/></orderby></query>", root.outerXml());
	}

	@Test
	public void testQueriesColumnsAndTables() {
		XNode root = new SQLParser(FRAME).getXML();
		// The frame statement yields the outer query and the subquery in its HAVING, in that
		// order.
		List<SQLQuery> queries = SQLQuery.getAllQueries(root, false, true);
		assertEquals(2, queries.size());
		assertNull(queries.get(0).getWhere());
		// getClauseColumns accepts the null WHERE of the outer query and returns an empty list.
		assertEquals(0, SQLQuery.getClauseColumns(queries.get(0).getWhere()).size());
		XNodeList cols = SQLQuery.getClauseColumns(queries.get(1).getWhere());
		// The subquery's WHERE holds three column references: state, qm.customer_id and
		// qs.customer_id. The literal 'paid' is not counted.
		assertEquals(3, cols.size());
		assertEquals("state", cols.get(0).value());
		assertEquals("qs.customer_id", cols.get(2).value());
		// Tables come back as bare names without their aliases, qm in this case.
		assertEquals(Arrays.asList("ui_testcase", "orders"), queries.get(0).getAllTableNames());

		// Subqueries of a union, in where and in a derived table, in document order
		root = new SQLParser("SELECT a FROM (SELECT a FROM t) d WHERE a IN (SELECT b FROM u WHERE b > 1) UNION SELECT c FROM v WHERE EXISTS (SELECT 1 FROM w)").getXML();
		queries = SQLQuery.getAllQueries(root, false, true);
		// Five queries in document order. The derived table is index 1, the IN subquery index 2
		// and the EXISTS subquery index 4.
		assertEquals(5, queries.size());
		// getSQL on a nested query prints only that subquery's text.
		assertEquals("SELECT a FROM t", queries.get(1).getSQL());
		assertEquals("b", SQLQuery.getClauseColumns(queries.get(2).getWhere()).get(0).value());
		assertEquals("SELECT 1 FROM w", queries.get(4).getSQL());
		// With these flags, two of the three subqueries are returned.
		assertEquals(2, new SQLQuery(root).getSubqueryReferences(false, false, true).size());
	}

	@Test
	public void testSQLPrintedBack() {
		SQLQuery q = new SQLQuery(new SQLParser(ROWS_LEFT).getXML());
		// The constant is already written the way the printer writes it, so the round trip must
		// match it exactly.
		assertEquals(ROWS_LEFT, q.getSQL());
		// A condition negated by renaming its par
		q.getWhere().firstChild().renameNode("not");
		// Renaming par to not makes the printer put NOT before the parenthesis and leave the rest
		// of the text unchanged.
		assertEquals(ROWS_LEFT.replace("WHERE (", "WHERE NOT ("), q.getSQL());

		// In a subquery, the whole statement is printed
		XNode root = new SQLParser(FRAME.replace("state = 'paid'", "(state = 'paid')")).getXML();
		// Path: the subquery, then its third child (WHERE), then the par that opens that WHERE.
		new SQLQuery(root).getSubqueryReferences(true, true, true).get(0).firstChild().nextSibling().nextSibling().firstChild().renameNode("not");
		String sql = new SQLQuery(root).getSQL();
		// The printed text upper-cases keywords, turns the CRLF line breaks into single spaces and
		// spaces out "on(" and "=". The NOT edited inside the subquery also appears.
		assertEquals("SELECT qm.customer_id FROM ui_testcase INNER JOIN orders qm ON (ui_testcase.tc_id = qm.customer_id) GROUP BY qm.customer_id"
				+ " HAVING COUNT(*) > 0 AND COUNT(*) = (SELECT COUNT(*) FROM ui_testcase INNER JOIN orders qs ON (ui_testcase.tc_id = qs.customer_id)"
				+ " WHERE NOT (state = 'paid') AND qm.customer_id = qs.customer_id)", sql);
		// Reparsing the printed text gives the identical tree, so printing drops nothing the
		// parser keeps.
		assertEquals(root.outerXml(), new SQLParser(sql).getXML().outerXml());

		// Every construct prints back to SQL that parses to the same tree
		String[] statements = {
			"SELECT DISTINCT o.id, CASE o.st WHEN 1 THEN 'a' ELSE 'b' END c, CASE WHEN o.total > 100 THEN 'big' END, CAST(o.total * 2 AS DECIMAL(10, 2)),"
					+ " CONVERT(VARCHAR(20), o.id), ROUND(o.total / 3, 2), COALESCE(o.a, o.b), NULLIF(o.a, 0), COUNT(DISTINCT o.a), EXTRACT(YEAR FROM o.d),"
					+ " SUBSTRING(o.s FROM 1 FOR 2), myfn(o.a, 'x''y'), - o.a % 2 FROM orders o RIGHT JOIN lines l ON o.id = l.order_id"
					+ " FULL JOIN x USING (id) CROSS JOIN y WHERE NOT (o.a = 1 OR o.b <> 2) AND o.c IS NOT NULL AND o.d NOT IN (1, 2.5, -3)"
					+ " AND o.e BETWEEN 1 AND 5 AND o.f NOT LIKE 'a%' AND NOT EXISTS (SELECT 1 FROM z WHERE z.a = o.a) AND o.g = l.h(+)"
					+ " AND o.s || 'x' < (SELECT MAX(q) FROM k) GROUP BY o.id HAVING SUM(l.qty) <= 10 ORDER BY 1, c ASC"
		};
		// Each statement is written in printed form, so an exact match shows that every construct
		// prints back unchanged.
		for (String s : statements) {
			XNode tree = new SQLParser(s).getXML();
			assertEquals(s, new SQLQuery(tree).getSQL());
		}
	}

	@Test
	public void testSyntaxErrors() {
		// In order: a missing select item, an unclosed parenthesis, an unterminated string, a
		// statement that is not a SELECT, and two aliases after one table.
		String[] wrong = {"SELECT FROM t", "SELECT a FROM t WHERE (a = 1", "SELECT a FROM t WHERE a = 'x", "UPDATE t SET a = 1", "SELECT a FROM t t2 t3"};
		for (String s : wrong) {
			try {
				// The constructor alone must throw, before getXML is ever called.
				new SQLParser(s);
				fail("Expected a syntax error: " + s);
			} catch (In2testException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("position"));
			}
		}
	}
}
