package in2test.util;

import java.util.ArrayList;
import java.util.List;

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
      List<String> items = new ArrayList<>();
      int start = 0;
      int pos;
      while ((pos = s.indexOf(sep, start)) >= 0)
         {
         items.add(s.substring(start, pos));
         start = pos + sep.length();
         }
      items.add(s.substring(start));
      return items.toArray(new String[0]);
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
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < items.size(); i++)
         {
         if (i > 0)
            sb.append(sep);
         sb.append(items.get(i));
         }
      return sb.toString();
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
