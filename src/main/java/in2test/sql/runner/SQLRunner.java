/*
 * Runs the sql of each fpcrule against a database and writes the outcome as children of that rule:
 * row count, dead flag, error flag and message, query time and fetch time in milliseconds. run
 * visits the rules in document order, reports each one to the status display when set, and can
 * pause debugDelay ms after each. reset writes zero results to every rule.
 */
package in2test.sql.runner;

import java.sql.ResultSet;

import in2test.util.sql.Data;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

/**
 * Evaluates the coverage rules of a document on a database: a rule is covered (dead) when its
 * sql returns rows, and in error when running it fails. The results are written into each rule.
 */
public class SQLRunner extends SQLRunnerBase
   {
   /**
    * @param sqlFpcRoot the live coverage rules document, which receives the results
    */
   public SQLRunner(XNode sqlFpcRoot)
      {
      super(sqlFpcRoot);
      }

   public void run(Data db)
      {
      XIterator xi = getRulesRoot().getIterator("fpcrule", "", "");
      while (xi.hasNext())
         {
         XNode rule = xi.getNode();
         // A non-numeric id throws here, outside the try, and ends the run.
         if (statusDisplay != null)
            statusDisplay.showRuleStatus(getRuleType(rule), Integer.parseInt(rule.getElementAtribute("id").trim()));
         int count = 0;
         String error = "";
         long start = System.currentTimeMillis();
         // Starting at start makes a failed query give qtime 0 and put the whole elapsed time in
         // dtime.
         long queried = start;
         try
            {
            ResultSet rs = db.query(rule.getElementAtribute("sql"));
            queried = System.currentTimeMillis();
            try
               {
               while (rs.next())
                  count++;
               }
            finally
               {
               // Closes the result set even when next() throws; that exception is still caught
               // below.
               Data.closeResultSet(rs);
               }
            }
         catch (Exception e)
            {
            // String.valueOf turns a null message into "null", so the rule is still recorded as in
            // error.
            error = String.valueOf(e.getMessage());
            }
         writeResult(rule, count, error, queried - start, System.currentTimeMillis() - queried);
         if (debugDelay > 0)
            sleep();
         }
      }

   /**
    * Clears the results of every rule.
    */
   public void reset()
      {
      XIterator xi = getRulesRoot().getIterator("fpcrule", "", "");
      while (xi.hasNext())
         writeResult(xi.getNode(), 0, "", 0, 0);
      }

   private static void writeResult(XNode rule, int count, String error, long qtime, long dtime)
      {
      setChild(rule, "count", String.valueOf(count));
      // Rows fetched before a failure still count. For example, 3 rows followed by an error gives
      // count 3, dead 0 and errorcount 1.
      setChild(rule, "dead", count > 0 && "".equals(error) ? "1" : "0");
      setChild(rule, "errorcount", "".equals(error) ? "0" : "1");
      setChild(rule, "error", error);
      setChild(rule, "qtime", String.valueOf(qtime));
      setChild(rule, "dtime", String.valueOf(dtime));
      }

   private static String getRuleType(XNode rule)
      {
      // The first non-empty attribute wins, in this order.
      for (String name : new String[] { "subtype", "type", "category" })
         if (!"".equals(rule.getElementAtribute(name)))
            return rule.getElementAtribute(name);
      return "";
      }

   private void sleep()
      {
      try
         {
         Thread.sleep(debugDelay);
         }
      catch (InterruptedException e)
         {
         // Restores the interrupt flag; the run itself continues.
         Thread.currentThread().interrupt();
         }
      }
   }
