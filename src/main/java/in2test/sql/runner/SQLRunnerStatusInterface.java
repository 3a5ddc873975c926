package in2test.sql.runner;

/**
 * Receives the progress of a runner while it evaluates the coverage rules.
 */
public interface SQLRunnerStatusInterface
   {
   void showStatus(String status);

   /**
    * Called before each coverage rule is run.
    */
   void showRuleStatus(String ruleType, int ruleId);
   }
