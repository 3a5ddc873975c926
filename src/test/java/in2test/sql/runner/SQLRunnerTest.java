package in2test.sql.runner;

import static org.junit.Assert.assertEquals;

import in2test.util.xml.XNode;

import org.junit.Test;

/**
 * A coverage rules document where the service answered an error instead of rules.
 */
public class SQLRunnerTest
   {
   @Test
   public void testErrorDocumentCountsAsInvalid()
      {
      XNode rule = XNode.newDocument("<rule><id>1</id><description/><uidbrulessql>select 1<sqlfpc><version>1</version><sql>select 1</sql>"
            + "<error>Syntax error at 3</error></sqlfpc></uidbrulessql><count>9</count></rule>");
      SQLRunner runner = new SQLRunner(rule.firstChild().nextSibling().nextSibling().firstChild().nextSibling());
      runner.run(null);
      runner.reset();
      assertEquals("fpcrules", runner.getRulesRoot().name());
      assertEquals(0, runner.getRulesRoot().childCount());
      assertEquals("Syntax error at 3", runner.getErrorSectionText());
      runner.getRuleResult().update(rule);
      // the totals go after the existing children, updating the ones already there
      assertEquals("<rule><id>1</id><description/><uidbrulessql>select 1<sqlfpc><version>1</version><sql>select 1</sql>"
            + "<error>Syntax error at 3</error></sqlfpc></uidbrulessql><count>0</count><dead>0</dead><errorcount>0</errorcount>"
            + "<invalid>1</invalid></rule>", rule.outerXml());
      }
   }
