/*
 * Drives the rule engine end to end. prepare parses a specification, generates the UI tables,
 * fills them with two test cases, and collects the virtual foreign keys. compile then runs
 * IDMRLProcessor.generate, which builds SQL for each rule, gets coverage rules from the "sqlfpc"
 * service on a local HTTP server, filters them and evaluates them on the data. The database and
 * the server are shared by every test and opened once. In the resulting XML, each rule gets a
 * uidbrulessql element whose first child is the SQL text, followed by the service's sqlfpc reply
 * and a filtered element that holds the moved coverage rules. Running, resetting, reloading a
 * saved model, the filters on their own and infixToRPN are each tested separately.
 */
package in2test.dbg.idm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import in2test.application.common.In2testConfig;
import in2test.dbg.idm.sql.ValuesOrRowsStrategy;
import in2test.sql.runner.SQLRunnerStatusInterface;
import in2test.util.In2testException;
import in2test.util.sql.Data;
import in2test.util.sql.SchemaReaderJdbcData;
import in2test.util.sql.TestDb;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import sqlservices.SqlServicesStandIn;

/**
 * The rule engine on the README sample, as the Compile button joins it: IDMParser,
 * IDMDLProcessor.generate, then IDMRLProcessor.generate with the services' stand-in.
 */
public class IDMRLProcessorTest {
    private static Data db;
    private static HttpServer services;

    /** The sample, a rule on a column of a virtual key and a rule the engine can't handle. */
    private static String spec() throws Exception {
        // Adds two rules to the sample's three. Rule 4 constrains ui_customer.cust_id, the source
        // column of a virtual key to customers; rule 5 names an attribute that none of its path
        // entities has.
        return IDMParserTest.sample() + "\nPATH ui_customer /// customers\nEACH ui_customer.cust_id MUST BE AT LEAST 2;\n"
                + "PATH ui_customer /// customers\nEACH customers.nothere MUST BE AT LEAST 0;\n";
    }

    @BeforeClass
    public static void setUp() throws Exception {
        db = TestDb.openExample("irl");
        // The service URL is registered before any processor asks for coverage rules, and port 0
        // lets the system pick a free port.
        services = SqlServicesStandIn.start(0);
        In2testConfig.setServiceURL("sqlfpc", "http://127.0.0.1:" + services.getAddress().getPort() + "/sqlfpc");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        services.stop(0);
        TestDb.close(db);
    }

    /** Builds the UI-level schema with two test cases; returns the rule processor, not generated yet. */
    private static IDMRLProcessor prepare(String spec, List<Object> virtualFKs) throws Exception {
        IDMParser parser = new IDMParser(spec);
        SchemaReaderJdbcData reader = new SchemaReaderJdbcData(db, "", "");
        IDMDLProcessor dl = new IDMDLProcessor(parser, db, reader);
        dl.generate();
        // Test case 1 has Ann with a paid order, and test case 2 has Bob with a pending order.
        // UI_TESTCASE rows come first because ui_customer's foreign key references it, and
        // ui_customer rows come before ui_order for the same reason.
        dl.populate(Arrays.asList("insert into UI_TESTCASE values (1, 'orders_form')", "insert into UI_TESTCASE values (2, 'orders_form')",
                "insert into ui_customer values (1, 1, 'Ann')", "insert into ui_customer values (2, 2, 'Bob')",
                "insert into ui_order values (1, 1, 1, 'paid')", "insert into ui_order values (2, 2, 3, 'pending')"));
        // Only the DL processor knows the virtual keys, so they are handed back through the
        // caller's list for generate or setVirtualFKs.
        virtualFKs.addAll(dl.getVirtualFKs());
        // The rule processor shares the same parser and schema reader, so it sees the rules and
        // tables just built.
        return new IDMRLProcessor(parser, db, reader);
    }

    private static IDMRLProcessor compile(String spec) throws Exception {
        List<Object> virtualFKs = new ArrayList<>();
        IDMRLProcessor rl = prepare(spec, virtualFKs);
        rl.generate(virtualFKs);
        return rl;
    }

    /** "id:type:subtype:dead:errorcount" of each fpcrule under the element, in order. */
    private static String rules(XNode fpcrules) {
        // Missing attributes give empty fields, as in "3:R:R::" for a rule with no dead or
        // errorcount. The result is trimmed, so a single rule has no trailing blank.
        StringBuilder sb = new StringBuilder();
        XIterator xi = fpcrules.getIterator("fpcrule", "", "");
        while (xi.hasNext()) {
            XNode r = xi.getNode();
            sb.append(r.getElementAtribute("id")).append(':').append(r.getElementAtribute("type")).append(':')
                    .append(r.getElementAtribute("subtype")).append(':').append(r.getElementAtribute("dead")).append(':')
                    .append(r.getElementAtribute("errorcount")).append(' ');
        }
        return sb.toString().trim();
    }

    private static XNode child(XNode node, String name) {
        XIterator xi = node.getIterator(name, "", "");
        // Fails with the element name and the node when the child is missing, instead of letting a
        // null reach the caller.
        assertTrue(name + " in " + node, xi.hasNext());
        return xi.getNode();
    }

    private static String totals(XNode rule) {
        // Reads "count dead errorcount invalid", for example "6 1 1 0" after a run in which one of
        // six coverage rules failed.
        return rule.getElementAtribute("count") + " " + rule.getElementAtribute("dead") + " "
                + rule.getElementAtribute("errorcount") + " " + rule.getElementAtribute("invalid");
    }

    @Test
    public void testCompileGeneratesFiltersAndEvaluatesTheRules() throws Exception {
        IDMRLProcessor rl = compile(spec());
        XNode spec = rl.getXmlSpec();
        // Five rules in all: the sample's three plus the two added by spec().
        assertEquals(5, new XNodeList(spec).size());
        // The transformations expected for rules 1 to 4, in order; rule 5 is not checked here
        // because it carries an error.
        String[] transformations = { "values", "rows", "frame", "values" };
        String all = "";
        for (int i = 0; i < transformations.length; i++) {
            XNode sql = child(rl.getRuleById(String.valueOf(i + 1)), "uidbrulessql");
            assertEquals(transformations[i], sql.getAttribute("transformation"));
            // uidbrulessql holds its SQL as a text node first, and the service's sqlfpc reply is
            // the next sibling.
            assertTrue(sql.firstChild().isText());
            XNode sqlfpc = sql.firstChild().nextSibling();
            // Each rule's kept coverage rules are collected into one string, with a trailing blank
            // after each rule, for the checks after the loop.
            all += rules(child(sqlfpc, "fpcrules")) + " ";
            // right join rules and the joins above the pivot are moved aside by the path filter
            assertTrue(rules(child(sql, "filtered")).contains(":R:R:"));
        }
        // every rule left is evaluated on the data: some covered, some not, none in error
        assertFalse(all.contains(":R:R:"));
        // ":1:0 " is a rule with dead 1 and no error, and ":0:0 " is one with dead 0 and no error;
        // both kinds must occur.
        assertTrue(all, all.contains(":1:0 ") && all.contains(":0:0 "));
        // The pattern matches any rule with errorcount 1 and any empty field, so no kept rule may
        // have failed or have been left unevaluated.
        assertFalse(all, all.matches(".*:[01]?:1 .*|.*::.*"));
        // a B= rule on a column of a virtual key is split in V+F and a V-F clone with id - 1 and
        // a negated condition; its B+ and B- rules are moved aside
        XNode vkSql = child(rl.getRuleById("4"), "uidbrulessql");
        String vkRules = rules(child(vkSql.firstChild().nextSibling(), "fpcrules"));
        // The B= rule of rule 4 becomes V+F with id 7, and its clone V-F takes id 6. The clone
        // comes last, with dead 1 and errorcount 0.
        assertTrue(vkRules, vkRules.contains("7:V:V+F:") && vkRules.endsWith("6:V:V-F:1:0"));
        assertTrue(rules(child(vkSql, "filtered")).contains("6:B:B+::"));
        assertTrue(rules(child(vkSql, "filtered")).contains("8:B:B-::"));
        // hasNext advances the iterator, so the empty loop leaves it on the last fpcrule, which is
        // the V-F clone.
        XIterator clone = child(vkSql.firstChild().nextSibling(), "fpcrules").getIterator("fpcrule", "", "");
        while (clone.hasNext())
            ;
        // The clone's SQL negates the B= condition cust_id = 2, and its description records that
        // the condition is FALSE.
        assertTrue(clone.getNode().getElementAtribute("sql").endsWith("WHERE NOT (cust_id = 2)"));
        assertEquals("(V-) cust_id = 2 is FALSE", clone.getNode().getElementAtribute("description"));
        // a rule the engine can't handle carries its error and the others go on
        assertEquals("IDMRLProcessor.checkUsageOfRuleAttributes: Attribute nothere does not belong to any path entity",
                rl.getRuleById("5").getElementAtribute("uidbruleserror"));
    }

    @Test
    public void testSqlOfEachRuleShape() throws Exception {
        // Each case pairs a rule's text with a fragment its generated SQL must contain. They are
        // appended after the sample's three rules, so case i becomes rule i + 4.
        String[][] cases = {
                // frame conditions joined by OR are bracketed before the frame's own condition
                { "PATH ui_customer [ui_customer.cust_id = orders.customer_id] orders /// customers\nFRAME orders.customer_id\n"
                        + "IF EACH orders.state IS EXACTLY 'paid' OR orders.amount IS AT LEAST 40 THEN ACTION customers.segment = 'good';",
                        "where (state = 'paid' or amount >= 40) and qm.customer_id = qs.customer_id" },
                { "PATH ui_customer /// customers\nEACH customers.credit_limit MUST BE AT LEAST 2.5;", "where credit_limit >= 2.5" },
                // the frame's entity gets its alias when it opens the FROM clause
                { "PATH orders [orders.customer_id = customers.id] customers\nFRAME orders.customer_id\n"
                        + "IF EACH orders.state IS EXACTLY 'paid' THEN ACTION customers.segment = 'good';",
                        "from orders qm\r\n inner join customers on(qm.customer_id=customers.id)" },
                { "PATH orders\nFRAME orders.customer_id\nIF EACH orders.state IS EXACTLY 'paid' THEN ACTION orders.amount = 0;", "from orders qs\r\nwhere" },
                // DIFFERENT TO on a virtual key whose conditions compare UI-level attributes only: no WHERE
                { "PATH ui_customer /// customers\nEACH ui_customer.cust_id MUST BE DIFFERENT TO ui_customer.tc_id"
                        + " AND ui_customer.cust_name IS EXACTLY ui_customer.cust_name;", "left join customers on(ui_customer.cust_id=customers.id)" },
                { "PATH ui_customer [ui_customer.cust_id = orders.customer_id] orders\nEACH orders.customer_id MUST BE DIFFERENT TO 0;", "" } };
        String spec = IDMParserTest.sample();
        for (String[] c : cases)
            spec += "\n" + c[0] + "\n";
        IDMRLProcessor rl = compile(spec);
        // The last case is skipped because rule 9 fails to generate and carries an error instead
        // of SQL; its fragment is empty.
        for (int i = 0; i < cases.length - 1; i++) {
            String sql = child(rl.getRuleById(String.valueOf(i + 4)), "uidbrulessql").firstChild().value();
            assertTrue(sql, sql.contains(cases[i][1]));
        }
        assertTrue(rl.getRuleById("9").getElementAtribute("uidbruleserror").startsWith("ValuesOrRowsStrategy.generateSQL: Not allowed"));
        // a strategy that refused DIFFERENT TO goes on with the next rule
        ValuesOrRowsStrategy strategy = new ValuesOrRowsStrategy(rl);
        try {
            strategy.generateSQL(rl.getParser().getSbvrXML(8));
            fail("no exception");
        } catch (In2testException e) {
            assertEquals(new ValuesOrRowsStrategy(rl).generateSQL(rl.getParser().getSbvrXML(0)), strategy.generateSQL(rl.getParser().getSbvrXML(0)));
        }
    }

    @Test
    public void testRunAndResetUpdateTheRule() throws Exception {
        IDMRLProcessor rl = compile(spec());
        // Rule 1 compiled; rule 5 carries an error, and no rule 99 exists.
        assertTrue(rl.isRunneable("1"));
        assertFalse(rl.isRunneable("5"));
        assertFalse(rl.isRunneable("99"));
        // a coverage rule whose sql fails is counted as an error
        XNode first = child(child(child(rl.getRuleById("1"), "uidbrulessql").firstChild().nextSibling(), "fpcrules"), "fpcrule");
        // Points the first coverage rule's sql element at a table that does not exist, so that
        // this one rule fails when run.
        child(first, "sql").setInnerText("select * from no_such_table");
        final List<String> status = new ArrayList<>();
        // The callback records every status it gets, and showRuleStatus adds the subtype and
        // coverage rule id.
        rl.run("1", new SQLRunnerStatusInterface() {
            public void showStatus(String s) {
                status.add(s);
            }

            public void showRuleStatus(String type, int id) {
                status.add(type + " " + id);
            }
        }, 1);
        // One status per coverage rule, in the rule's order; the failing L 1 still reports.
        assertEquals("[L 1, L 3, F 5, B+ 6, B= 7, B- 8]", status.toString());
        // The counts are 6 coverage rules, 1 dead, 1 in error and 0 invalid.
        assertEquals("6 1 1 0", totals(rl.getRuleById("1")));
        assertEquals("1", first.getElementAtribute("errorcount"));
        // The failing rule keeps the database error text, which names the missing table.
        assertTrue(first.getElementAtribute("error").contains("no_such_table"));
        // the rule's fpc rules, each with the index of its runner first, agree with that runner
        XNode fpc = rl.getFpcRulesById("1");
        assertEquals(6, new XNodeList(fpc).size());
        assertEquals("runner", fpc.firstChild().firstChild().name());
        assertEquals("0", fpc.firstChild().firstChild().value());
        // The rule's own view and runner "0" must list the same rules with the same dead and
        // errorcount values.
        assertEquals(rules(fpc), rules(rl.getRunnerById("1", "0").getRulesRoot()));

        // reset clears the dead and error counts and each coverage rule's error, but the total of
        // six stays.
        rl.reset("1");
        assertEquals("6 0 0 0", totals(rl.getRuleById("1")));
        assertEquals("", first.getElementAtribute("error"));
    }

    @Test
    public void testSavedModelLoadsBackAndRunsAgain() throws Exception {
        // The spec is serialized to text, and a processor built from the database alone loads it
        // back through setXmlSpec.
        String saved = compile(spec()).getXmlSpec().outerXml();
        IDMRLProcessor loaded = new IDMRLProcessor(db);
        loaded.setXmlSpec(XNode.newDocument(saved));
        // The reset brings the reloaded rule's counts to zero so the run's effect can be measured.
        loaded.reset("2");
        assertEquals("6 0 0 0", totals(loaded.getRuleById("2")));
        // This run passes a null status callback, and two coverage rules of rule 2 end up dead.
        loaded.run("2", null, 0);
        assertEquals("6 2 0 0", totals(loaded.getRuleById("2")));
        // After the reload and run, the rule's own view and its runner "0" list the same rules
        // with the same values.
        assertEquals(rules(loaded.getFpcRulesById("2")), rules(loaded.getRunnerById("2", "0").getRulesRoot()));
    }

    /** A coverage rule in the layout of the rules service. */
    private static String fpcrule(int id, String category, String type, String subtype, String location, String sql) {
        // Builds one coverage rule as the service lays it out. The location names the clause the
        // rule derives from, and the description is the subtype in brackets followed by "rule".
        return "<fpcrule><id>" + id + "</id><category>" + category + "</category><type>" + type + "</type><subtype>" + subtype
                + "</subtype><location>" + location + "</location><sql>" + sql + "</sql><description>(" + subtype
                + ") rule</description></fpcrule>";
    }

    @Test
    public void testFiltersMoveTheRulesTheyShould() throws Exception {
        List<Object> virtualFKs = new ArrayList<>();
        // prepare is called without generate, so no SQL is built. setVirtualFKs supplies the keys
        // that generate would otherwise receive, and the service replies below are made by hand.
        IDMRLProcessor rl = prepare(spec(), virtualFKs);
        rl.setVirtualFKs(virtualFKs);
        XNode rule = rl.getParser().getSbvrXML(0);
        String from = "select ui_customer.cust_id from ui_testcase inner join ui_customer on ui_customer.tc_id = ui_testcase.tc_id";
        String left = "select c.id from ui_testcase left join ui_customer c on c.tc_id = ui_testcase.tc_id";
        // Each entry pairs a transformation with a reply of coverage rules. filterCoverageRules
        // must keep or move each rule as the kept and moved arrays show.
        String[][] documents = {
                { "values", fpcrule(1, "J", "L", "L", "1.1.[INNER JOIN ui_customer]", from)
                        + fpcrule(2, "J", "L", "L", "1.2.[INNER JOIN ui_customer]", from)
                        + fpcrule(3, "J", "R", "R", "1.2.[INNER JOIN ui_customer]", from) },
                { "rows", fpcrule(4, "J", "L", "L", "1.2.[INNER JOIN c]", left + " where c.id is null group by c.id having count(*) >= 2")
                        + fpcrule(5, "J", "L", "L", "1.2.[INNER JOIN c]", left + " where c.id is null group by c.id having count(*) >= 1")
                        + fpcrule(6, "S", "B", "B=", "1.1.[COUNT(*) >= 1]", left + " group by c.id having count(*) = 0")
                        + fpcrule(7, "S", "B", "B-", "1.1.[COUNT(*) >= 1]", left + " group by c.id having count(*) = -1")
                        + fpcrule(8, "S", "B", "B+", "1.1.[COUNT(*) >= 1]", left + " group by c.id having count(*) = 0")
                        + fpcrule(9, "S", "B", "B=", "1.1.[COUNT(*) >= 1]", left + " where c.id = 1 group by c.id having count(*) = 0")
                        // clauses missing after FROM or GROUP BY: nothing to filter on
                        + fpcrule(18, "J", "L", "L", "1.2.[INNER JOIN c]", left)
                        + fpcrule(19, "J", "L", "L", "1.2.[INNER JOIN c]", left + " where c.id is null group by c.id")
                        + fpcrule(20, "S", "B", "B=", "1.1.[COUNT(*) >= 1]", left)
                        + fpcrule(21, "S", "B", "B=", "1.1.[COUNT(*) >= 1]", left + " group by c.id") },
                { "frame", fpcrule(10, "S", "B", "B-", "1.2.[COUNT(*) = (SELECT)]", left + " group by c.id having count(*) = 2")
                        + fpcrule(11, "S", "B", "B-", "1.2.1.[COUNT(*) = (SELECT)]", left + " group by c.id having count(*) = 2")
                        + fpcrule(12, "S", "B", "B+", "1.2.[COUNT(*) = (SELECT)]", left + " group by c.id having count(*) = 2") },
                { "values", fpcrule(14, "S", "B", "B+", "1.1.[WHERE cust_id &gt;= 2]", from + " where cust_id = 3")
                        + fpcrule(15, "S", "B", "B=", "1.1.[WHERE cust_id &gt;= 2]", from + " where (cust_id = 2)")
                        + fpcrule(17, "S", "B", "B=", "1.1.[WHERE tc_interface = 'x']", from + " where (tc_interface = 'x')") } };
        for (String[] document : documents) {
            // Each entry adds a uidbrulessql to the sample's first rule, holding the base SQL as
            // text and then the reply; "&gt;" escapes ">" inside the XML.
            XNode sql = rule.addChildNode("uidbrulessql");
            sql.setAttribute("transformation", document[0]);
            sql.setInnerText(from + " where cust_id >= 2");
            sql.appendChild(sql.newNode("<sqlfpc><version>1</version><sql>" + from + " where cust_id &gt;= 2</sql><fpcrules>"
                    + document[1] + "</fpcrules></sqlfpc>"));
        }
        // All four uidbrulessql elements of the rule are filtered in one call.
        rl.filterCoverageRules("<options/>");
        // In the first entry, the L rule at location 1.1 and the R rule are moved, while L at 1.2
        // stays. In the second, L with count >= 2 is moved and count >= 1 is kept. In the last, B=
        // 15 on cust_id = 2 becomes V+F with a V-F clone of id 14, B+ 14 is moved, and B= 17 on
        // tc_interface stays as it is.
        String[] kept = { "2:L:L::", "5:L:L:: 8:B:B+:: 9:B:B=:: 18:L:L:: 19:L:L:: 20:B:B=:: 21:B:B=::", "11:B:B-:: 12:B:B+::", "15:V:V+F:: 17:B:B=:: 14:V:V-F::" };
        String[] moved = { "1:L:L:: 3:R:R::", "4:L:L:: 6:B:B=:: 7:B:B-::", "10:B:B-::", "14:B:B+::" };
        XIterator xi = rule.getIterator("uidbrulessql", "", "");
        // The uidbrulessql elements come back in the order they were added, matching kept and
        // moved by index.
        for (int i = 0; xi.hasNext(); i++) {
            assertEquals(kept[i], rules(child(xi.getNode().firstChild().nextSibling(), "fpcrules")));
            assertEquals(moved[i], rules(child(xi.getNode(), "filtered")));
        }
    }

    @Test
    public void testInfixToRPN() {
        // AND binds tighter than OR, and the operators of NOT NOT A follow their operand.
        String[][] cases = { { "A OR B AND C", "A B C AND OR" }, { "A AND B OR C", "A B AND C OR" }, { "NOT NOT A", "A NOT NOT" } };
        for (String[] c : cases) {
            XNode tokens = XNode.newDocument("<t/>");
            for (String word : c[0].split(" "))
                tokens.appendChild(tokens.newNode(word.length() > 1 ? "<operator type=\"" + word.toLowerCase() + "\"/>" : "<a>" + word + "</a>"));
            XNodeList rpn = IDMRLProcessor.infixToRPN(new XNodeList(tokens));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < rpn.size(); i++)
                sb.append(i > 0 ? " " : "").append(rpn.get(i).name().equals("operator") ? rpn.get(i).getAttribute("type").toUpperCase() : rpn.get(i).value());
            assertEquals(c[1], sb.toString());
        }
    }
}
