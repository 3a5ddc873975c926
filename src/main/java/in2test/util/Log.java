package in2test.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging facade: write is the debug log, writeAlways is always shown. It never throws.
 */
public class Log
   {
   private static final Logger LOGGER = Logger.getLogger("in2test");

   private Log()
      {
      }

   public static void write(String msg)
      {
      LOGGER.fine(msg);
      }

   public static void write(String msg, Throwable ex)
      {
      LOGGER.log(Level.FINE, msg, ex);
      }

   public static void writeAlways(String msg)
      {
      LOGGER.info(msg);
      }
   }
