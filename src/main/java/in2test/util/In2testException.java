package in2test.util;

/**
 * Unchecked exception of the in2test tools; the message tells where it happened and what.
 */
public class In2testException extends RuntimeException
   {
   private static final long serialVersionUID = 1L;

   public In2testException(String where, String message)
      {
      super(where + ": " + message);
      }

   public In2testException(String where, String message, Throwable cause)
      {
      super(where + ": " + message, cause);
      }

   public In2testException(String where, Throwable cause)
      {
      super(where + ": " + cause.getMessage(), cause);
      }
   }
