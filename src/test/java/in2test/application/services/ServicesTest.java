package in2test.application.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import in2test.application.common.In2testConfig;
import in2test.util.Chars;
import in2test.util.In2testException;
import in2test.util.xml.XDocument;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import sqlservices.SqlServicesStandIn;

/**
 * The rules and mutants services over REST and SOAP, called through the facades against the
 * stand-in server, and the layout of the rules document that the rule filters navigate.
 */
public class ServicesTest {
	/**
	 * A one-table schema with a key column, sent with every request together with the options.
	 */
	private static final String SCHEMA="<schema dbms=\"mariadb\"><table name=\"orders\" type=\"table\">"
			+"<column name=\"id\" type=\"integer\" key=\"true\"/><column name=\"total\" type=\"decimal\"/></table></schema>";
	private static final String OPTIONS="<options><nogroupby/><nosubqueries/></options>";
	/**
	 * The name literal holds an ampersand, so the SQL must survive XML escaping on the way in and
	 * when it is echoed back in the rules document.
	 */
	private static final String SQL="select customers.id from customers inner join orders on(orders.cust_id=customers.id)"
			+" where orders.total > 10 and customers.name <> 'A&B'";
	private static HttpServer server;
	private static String url;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 lets the system choose a free port; the port actually bound is read back from the
		// server address.
		server=SqlServicesStandIn.start(0);
		url="http://127.0.0.1:"+server.getAddress().getPort();
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	/**
	 * Runs before every test because the SOAP URLs are static settings: the error test points the
	 * mutation facade at a closed port, and without this reset later tests would keep using that
	 * port.
	 */
	@Before
	public void pointAtStandIn() {
		In2testConfig.setServiceURL("sqlfpc", url+"/sqlfpc");
		In2testConfig.setServiceURL("sqlmutation", url+"/sqlmutation");
		SQLFpcWSFacade.setUrl(url+"/sqlfpcws/sqlfpcws.asmx");
		SQLMutationWSFacade.setUrl(url+"/sqlmutationws/sqlmutationws.asmx");
	}

	/**
	 * Returns the parsed document's first child, where all positional navigation in this class
	 * starts.
	 */
	private static XNode load(String xml) {
		XDocument doc=new XDocument();
		doc.loadXml(xml);
		return doc.firstChild();
	}

	/** The fpcrule elements of a rules document, reached by position as the rule filters do */
	private static List<XNode> fpcRules(String xml) {
		// The root's first child, then two siblings on, is its third child; the name check fails
		// fast if that position no longer holds fpcrules.
		XNode fpcRules=load(xml).firstChild().nextSibling().nextSibling();
		assertEquals("fpcrules", fpcRules.name());
		List<XNode> rules=new ArrayList<XNode>();
		// Collects, in order, the nodes the iterator yields for the name fpcrule.
		for (XIterator it=fpcRules.getIterator("fpcrule", "", ""); it.hasNext();)
			rules.add(it.getNode());
		return rules;
	}

	/** id, category, type, subtype, location of a rule, read by position */
	private static String summary(XNode rule) {
		StringBuilder sb=new StringBuilder();
		XNode child=rule.firstChild();
		// Walks exactly five siblings from the first child and joins their texts with single
		// spaces; a rule with fewer children would reach a null child here.
		for (int i=0; i<5; i++, child=child.nextSibling())
			sb.append(i==0 ? "" : " ").append(child.innerText());
		return sb.toString();
	}

	@Test
	public void testRulesAndTablesOverRest() {
		SqlFpcServiceFacade facade=new SqlFpcServiceFacade();
		// The three inputs are sent as separate strings here; the same inputs are sent again
		// below, packed into one data body, and must give an identical document.
		String rules=facade.getRulesXml(SQL, SCHEMA, OPTIONS);
		List<XNode> list=fpcRules(rules);
		assertEquals(7, list.size());
		assertEquals("1 J L L 1.2.[INNER JOIN orders ON (orders.cust_id = customers.id)]", summary(list.get(0)));
		assertEquals("7 S F F 1.2.[WHERE customers.name <> 'A&B']", summary(list.get(6)));
		// The root's second child echoes the SQL; its inner text is unescaped, so it equals the
		// raw SQL including 'A&B'.
		assertEquals(SQL, load(rules).firstChild().nextSibling().innerText());
		// The body escapes the SQL with encodeHtml because it is embedded as element text, while
		// the schema and options go in as markup.
		String body="<data>\n<sql>"+Chars.encodeHtml(SQL)+"</sql>\n"+SCHEMA+"\n"+OPTIONS+"\n</data>";
		assertEquals(rules, facade.getRulesXml(body));
		assertEquals("<tables><table>customers</table><table>orders</table></tables>", facade.getTableList(SQL));
	}

	@Test
	public void testMutantsOverRest() {
		String mutants=new SqlMutationServiceFacade().getMutantsXml("select id from orders where total>10", SCHEMA, OPTIONS);
		// In the mutants document the third child of the root holds the mutant elements, each
		// carrying its SQL in an attribute.
		XIterator it=load(mutants).firstChild().nextSibling().nextSibling().getIterator("mutant", "", "");
		List<String> sqls=new ArrayList<String>();
		while (it.hasNext())
			sqls.add(it.getNode().getElementAtribute("sql"));
		// Five mutants, one for each other relational operator in place of >.
		assertEquals("[select id from orders where total=10, select id from orders where total<>10, select id from orders where total<10, "
				+"select id from orders where total<=10, select id from orders where total>=10]", sqls.toString());
		// A facade built with an explicit URL, posting a ready-made body in which > is written as
		// &gt;, must return the same document.
		assertEquals(mutants, new SqlMutationServiceFacade(url+"/sqlmutation").getMutantsXml(
				"<data><sql>select id from orders where total&gt;10</sql>"+SCHEMA+OPTIONS+"</data>"));
	}

	@Test
	public void testRulesAndMutantsOverSoap() {
		SQLFpcWSFacade fpc=new SQLFpcWSFacade();
		// The SOAP facade must return exactly what the REST facade returns for the same input.
		assertEquals(new SqlFpcServiceFacade().getRulesXml(SQL, SCHEMA, OPTIONS), fpc.getRules(SQL, SCHEMA, OPTIONS));
		assertEquals("<tables><table>customers</table><table>orders</table></tables>", fpc.getTableList(SQL));
		SQLMutationWSFacade mutation=new SQLMutationWSFacade();
		String mutants=mutation.getMutants(SQL, SCHEMA, OPTIONS);
		assertEquals(new SqlMutationServiceFacade().getMutantsXml(SQL, SCHEMA, OPTIONS), mutants);
		// The four-argument and five-argument calls must give the same document for this input.
		assertEquals(mutants, mutation.getMutants(SQL, SCHEMA, OPTIONS, true));
	}

	/** What the rule filters of the engine read: positions, join ordinals, location prefixes and words, boundary ids */
	@Test
	public void testRuleLayoutTheFiltersRead() {
		// Lines end in CRLF; the main query and the subquery each have an inner join, and the
		// second HAVING condition compares with a COUNT subquery.
		String frame="select qm.cust_id\r\nfrom customers\r\n inner join orders qm on(customers.id=qm.cust_id)\r\ngroup by qm.cust_id\r\n"
				+"having count(*) > 0\r\nand count(*) =\r\n(select count(*)\r\nfrom customers\r\n inner join orders qs on(customers.id=qs.cust_id)\r\n"
				+"where state = 'paid' and qm.cust_id = qs.cust_id\r\n)";
		String rules=new SqlFpcServiceFacade().getRulesXml(frame, SCHEMA, OPTIONS);
		assertEquals("version", load(rules).firstChild().name());
		List<String> summaries=new ArrayList<String>();
		for (XNode rule : fpcRules(rules)) {
			String names="";
			for (XNode child=rule.firstChild(); child!=null; child=child.nextSibling())
				names+=child.name()+" ";
			// Every rule has exactly these seven children, in this order.
			assertEquals("id category type subtype location sql description ", names);
			summaries.add(summary(rule));
		}
		// J/L and J/R of each inner join: the second chunk of the location is the joined table's place in FROM
		assertEquals("1 J L L 1.2.[INNER JOIN orders qm ON (customers.id = qm.cust_id)]", summaries.get(0));
		assertEquals("2 J R R 1.2.[INNER JOIN orders qm ON (customers.id = qm.cust_id)]", summaries.get(1));
		// boundaries of each comparison with a number: B+, B=, B- with consecutive ids after the F rule
		assertEquals("4 S B B+ 1.1.[count(*) > 0]", summaries.get(3));
		assertEquals("5 S B B= 1.1.[count(*) > 0]", summaries.get(4));
		assertEquals("6 S B B- 1.1.[count(*) > 0]", summaries.get(5));
		// condition 2 of HAVING compares with a COUNT subquery: its B- has the prefix "1.2."
		assertEquals("10 S B B-", summaries.get(9).substring(0, 9));
		assertTrue(summaries.get(9).startsWith("1.2.[count(*) = (select count(*) from customers", 10));
		// rules of the first subquery: "s" before "[", subquery number at index 2, then WHERE and the column
		assertEquals("11 J L L 1s1.2.[INNER JOIN orders qs ON (customers.id = qs.cust_id)]", summaries.get(10));
		assertEquals("13 S F F 1s1.1.[WHERE state = 'paid']", summaries.get(12));
		assertEquals("14 S F F 1s1.2.[WHERE qm.cust_id = qs.cust_id]", summaries.get(13));
		// Fourteen rules in all: the checks above cover rules 1, 2, 4 to 6, 10, 11, 13 and 14.
		assertEquals(14, summaries.size());
		// a statement it cannot parse: an error in place of the rules
		assertEquals("error", load(new SqlFpcServiceFacade().getRulesXml("delete from orders", SCHEMA, OPTIONS)).firstChild().nextSibling().nextSibling().name());
	}

	@Test
	public void testServiceErrorsNameTheCall() throws Exception {
		int closedPort;
		// Binds a free port and closes it at once, so the port is known and nothing listens on it.
		try (ServerSocket socket=new ServerSocket(0)) {
			closedPort=socket.getLocalPort();
		}
		String nowhere="http://127.0.0.1:"+closedPort;
		try {
			new SqlFpcServiceFacade(nowhere+"/sqlfpc").getRulesXml(SQL, SCHEMA, OPTIONS);
			fail("no exception");
		} catch (In2testException e) {
			// The message names the client method, the HTTP verb and the full URL including
			// /rules.xml.
			assertTrue(e.getMessage(), e.getMessage().startsWith("RestClient.doPost: POST "+nowhere+"/sqlfpc/rules.xml failed"));
		}
		try {
			new SqlFpcServiceFacade(url+"/sqlfpc").callGetService("/nothing.xml", SQL, SCHEMA, OPTIONS);
			fail("no exception");
		} catch (In2testException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("/sqlfpc/nothing.xml answered HTTP 404"));
		}
		// This change outlives the test and is undone only by the reset before the next test.
		SQLMutationWSFacade.setUrl(nowhere+"/sqlmutationws/sqlmutationws.asmx");
		try {
			new SQLMutationWSFacade().getMutants(SQL, SCHEMA, OPTIONS, true);
			fail("no exception");
		} catch (In2testException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("SQLMutationWSFacade.getMutants: "));
		}
	}
}
