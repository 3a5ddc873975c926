package in2test.sql.runner;

import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

/**
 * State shared by the runners: the coverage rules document they evaluate (sql, fpcrules, or an
 * error section instead of the rules), the status display and the delay between rules.
 */
public abstract class SQLRunnerBase
   {
   private final XNode root;
   protected SQLRunnerStatusInterface statusDisplay = null;
   protected long debugDelay = 0;

   /**
    * The totals of the coverage rules of a document: rules, covered (dead), rules in error and
    * documents without rules (invalid).
    */
   public static class RuleResult
      {
      private int count = 0;
      private int dead = 0;
      private int errorcount = 0;
      private int invalid = 0;

      public void add(RuleResult other)
         {
         count += other.count;
         dead += other.dead;
         errorcount += other.errorcount;
         invalid += other.invalid;
         }

      /**
       * Writes the totals as the children count, dead, errorcount and invalid of the IDM rule.
       */
      public void update(XNode idmRule)
         {
         setChild(idmRule, "count", String.valueOf(count));
         setChild(idmRule, "dead", String.valueOf(dead));
         setChild(idmRule, "errorcount", String.valueOf(errorcount));
         setChild(idmRule, "invalid", String.valueOf(invalid));
         }
      }

   protected SQLRunnerBase(XNode root)
      {
      this.root = root;
      }

   /**
    * Sets the text of the child element name, appended at the end when it is absent.
    */
   protected static void setChild(XNode parent, String name, String value)
      {
      XIterator xi = parent.getIterator(name, "", "");
      (xi.hasNext() ? xi.getNode() : parent.addChildNode(name)).setInnerText(value);
      }

   private XNode getRulesElement()
      {
      XIterator xi = root == null ? null : root.getIterator("fpcrules", "", "");
      return xi != null && xi.hasNext() ? xi.getNode() : null;
      }

   /**
    * The fpcrules element; an empty one, apart from the document, when it has none.
    */
   public XNode getRulesRoot()
      {
      XNode rules = getRulesElement();
      return rules == null ? XNode.newDocument("<fpcrules/>") : rules;
      }

   /**
    * The text of the error elements of the document, one a line; "" when there is none.
    */
   public String getErrorSectionText()
      {
      StringBuilder sb = new StringBuilder();
      XIterator xi = root == null ? null : root.getIterator("error", "", "");
      while (xi != null && xi.hasNext())
         sb.append(sb.length() > 0 ? "\n" : "").append(xi.getNode().innerText());
      return sb.toString();
      }

   /**
    * The totals computed from the document as it stands now.
    */
   public RuleResult getRuleResult()
      {
      RuleResult result = new RuleResult();
      XNode rules = getRulesElement();
      if (rules == null)
         {
         result.invalid = 1;
         return result;
         }
      XIterator xi = rules.getIterator("fpcrule", "", "");
      while (xi.hasNext())
         {
         result.count++;
         if ("1".equals(xi.getNode().getElementAtribute("dead")))
            result.dead++;
         if ("1".equals(xi.getNode().getElementAtribute("errorcount")))
            result.errorcount++;
         }
      return result;
      }

   public void setStatusDisplay(SQLRunnerStatusInterface sd)
      {
      statusDisplay = sd;
      }

   public void setDebugDelay(long ms)
      {
      debugDelay = ms;
      }
   }
