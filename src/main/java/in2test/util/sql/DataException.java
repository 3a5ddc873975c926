package in2test.util.sql;

import in2test.util.In2testException;

/**
 * Unchecked exception thrown when the database rejects a statement or a connection.
 */
public class DataException extends In2testException
   {
   private static final long serialVersionUID = 1L;

   public DataException(String where, String message, Throwable cause)
      {
      super(where, message, cause);
      }
   }
