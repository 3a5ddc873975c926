package in2test.util;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Static String helpers (case sensitive; see StrCI for the case insensitive ones).
 */
public class Str
   {
   private Str()
      {
      }

   /**
    * Splits s at each occurrence of the literal separator sep (not a regular expression);
    * the items are not trimmed.
    */
   public static String[] split(String s, String sep)
      {
      return s.split(Pattern.quote(sep), -1);
      }

   public static boolean contains(String s, String sub)
      {
      return s.contains(sub);
      }

   /**
    * Joins the items with sep, with no trailing separator; an empty list gives "".
    */
   public static String listToString(List items, String sep)
      {
      return String.join(sep, items);
      }

   public static boolean isIn(String s, List list)
      {
      return list.contains(s);
      }

   /**
    * A list of names, comma separated, as SQLKeyword.is takes it.
    */
   public static String concat(String... names)
      {
      return String.join(",", names);
      }
   }
