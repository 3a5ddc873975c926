/*
 * Parses the sample specification with IDMParser and checks the counts and the exact XML of its
 * rules, then feeds in bad inputs and checks the error messages. The parser's XML has the test
 * assignment as its first child and one child for each rule after it. RULES pins the exact XML of
 * the sample's three rules. Errors are caught as In2testException from the constructor, so parsing
 * and the checks that follow it both happen when the parser is built. sample() also gives the
 * other test classes the same specification text.
 */
package in2test.dbg.idm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import in2test.util.In2testException;
import in2test.util.xml.XNode;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The IDM language through IDMParser: the README sample and the error paths.
 */
public class IDMParserTest {

    static String sample() throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root; the bytes are decoded as UTF-8.
        return new String(Files.readAllBytes(Paths.get("examples/orders_form.idm")), "UTF-8");
    }

    /** The rules as IDMParser leaves them: id first, then the grammar's description, path, ... */
    private static final String RULES = "<rule><id>1</id><description>-- R1: the credit limit of a customer is never negative\n"
            + "PATH ui_customer /// customers\nEACH customers.credit_limit MUST BE AT LEAST 0;</description>"
            + "<path>ui_customer /// customers<entity>ui_customer</entity><predicates/><entity>customers</entity></path>"
            + "<constraint><decision><condition type=\"be\"><left><attribute>credit_limit<from>customers</from>"
            + "<parsed>customers.credit_limit</parsed></attribute></left><quantifier type=\"least\"/>"
            + "<right><expression><parsed>0</parsed></expression></right></condition></decision></constraint></rule>\n"
            + "<rule><id>2</id><description>-- R2: every customer shown has placed at least one order\n"
            + "PATH ui_customer /// customers /// orders\nEACH customers MUST HAVE AT LEAST 1 orders;</description>"
            + "<path>ui_customer /// customers /// orders<entity>ui_customer</entity><predicates/><entity>customers</entity>"
            + "<predicates/><entity>orders</entity></path><constraint><decision><condition type=\"have\">"
            + "<left><attribute>customers<parsed>customers</parsed></attribute></left><quantifier type=\"least\">"
            + "<expression><parsed>1</parsed></expression></quantifier><right><attribute>orders<parsed>orders</parsed>"
            + "</attribute></right></condition></decision></constraint></rule>\n"
            + "<rule><id>3</id><description>-- R3: a customer whose orders are all paid is a good customer\n"
            + "PATH ui_customer [ui_customer.cust_id = orders.customer_id] orders /// customers\nFRAME orders.customer_id\n"
            + "IF EACH orders.state IS EXACTLY 'paid' THEN ACTION customers.segment = 'good';</description>"
            + "<path>ui_customer [ui_customer.cust_id = orders.customer_id] orders /// customers<entity>ui_customer</entity>"
            + "<predicates><predicate><left><attribute>cust_id<from>ui_customer</from></attribute></left><operator type=\"=\"/>"
            + "<right><attribute>customer_id<from>orders</from></attribute></right></predicate></predicates>"
            + "<entity>orders</entity><predicates/><entity>customers</entity></path>"
            + "<frame><attribute>customer_id<from>orders</from></attribute></frame><derivation type=\"frame\"><decision>"
            + "<condition type=\"is\"><left><attribute>state<from>orders</from><parsed>orders.state</parsed></attribute></left>"
            + "<quantifier type=\"exactly\"/><right><expression><parsed>'paid'</parsed></expression></right></condition>"
            + "</decision><action><set><left><attribute>segment<from>customers</from><parsed>customers.segment</parsed>"
            + "</attribute></left><right><expression><parsed>'good'</parsed></expression></right></set></action>"
            + "</derivation></rule>\n";

    @Test
    public void testSampleParsesIntoAssignmentAndNumberedRules() throws Exception {
        IDMParser parser = new IDMParser(sample());
        // The sample has one test assignment and three rules.
        assertEquals(1, parser.getIdmCount());
        assertEquals(3, parser.getSbvrCount());
        XNode all = parser.getAllXml();
        // Four children: the assignment, followed by the three rules.
        assertEquals(4, all.childCount());
        // The first child of the assignment holds the interface name, which is the same name
        // UI_TESTCASE rows refer to in the other tests.
        assertEquals("orders_form", all.firstChild().firstChild().value());
        StringBuilder rules = new StringBuilder();
        // The loop starts at the second child to skip the assignment, and each rule's outer XML
        // ends with a newline to match RULES.
        for (XNode rule = all.firstChild().nextSibling(); rule != null; rule = rule.nextSibling())
            rules.append(rule.outerXml()).append("\n");
        assertEquals(RULES, rules.toString());
    }

    /**
     * Returns the message of the exception the constructor throws and fails the test if the input
     * parses. The final return only satisfies the compiler, since fail throws.
     */
    private static String rejected(String spec) {
        try {
            new IDMParser(spec);
        } catch (In2testException e) {
            return e.getMessage();
        }
        fail("accepted: " + spec);
        return null;
    }

    @Test
    public void testEmptyAndWrongSpecificationsAreRejected() {
        // Input made only of whitespace counts as empty.
        assertTrue(rejected(" \n\t").contains("Input is empty"));
        String spec = "TEST ASSIGNMENT f;\nCREATE ENTITY e (c INTEGER KEY)\nPATH e /// d EACH d.x IS LIKE 'a';";
        assertTrue(rejected(spec).endsWith("Exception parsing input: " + spec + "\n"
                + "Encountered \" \"PATH\" \"\" at line 3, column 1\nWas expecting: \";\""));
        // MUST has to be followed by BE or HAVE; column 22 is the ";" that follows it instead.
        assertTrue(rejected("PATH e EACH e.x MUST ;").endsWith("Encountered \" \";\" \"\" at line 1, column 22\n"
                + "Was expecting one of: \"BE\" \"HAVE\""));
        // "?" is not a token, so the lexer stops at its column, 34.
        assertTrue(rejected("PATH e EACH e.x MUST BE AT LEAST ?;").contains("Lexical error at line 1, column 34."));
        // rules the rule engine could not read
        assertTrue(rejected("PATH e\nFRAME e.x EACH e.x IS LIKE 'a';").endsWith(
                "Line 2, column 1: FRAME needs a rule of the form IF ... THEN ACTION ..."));
        // The subject e.x is an attribute, not an entity; column 19 is where e.x starts.
        assertTrue(rejected("PATH e /// d EACH e.x MUST HAVE AT LEAST 1 d;").endsWith(
                "Line 1, column 19: the subject of HAVE / HAS must be one entity name"));
    }
}
