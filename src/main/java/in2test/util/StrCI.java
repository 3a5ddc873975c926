package in2test.util;

import java.util.List;

/**
 * Static case insensitive String helpers.
 */
public class StrCI
   {
   private StrCI()
      {
      }

   public static boolean equals(String a, String b)
      {
      return a == null ? b == null : a.equalsIgnoreCase(b);
      }

   public static boolean isIn(String s, List list)
      {
      for (Object item : list)
         if (equals(s, (String) item))
            return true;
      return false;
      }
   }
