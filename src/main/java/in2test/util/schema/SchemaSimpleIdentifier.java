package in2test.util.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the components of identifiers, which may be quoted as "name", [name] or
 * `name` and are joined with dots outside quotes.
 */
public class SchemaSimpleIdentifier
   {
   private SchemaSimpleIdentifier()
      {
      }

   /**
    * Normal form of one component: trimmed, without quotes unless the name needs them (it is not a
    * plain identifier of letters, digits, _, $ and #), and in lower case when caseInsensitive.
    * The normal form of a normal form is itself.
    */
   public static String processIdentifier(String id, boolean caseInsensitive)
      {
      String s = id.trim();
      String quote = getQuote(s);
      if (!quote.equals(""))
         s = s.substring(1, s.length() - 1);
      if (caseInsensitive)
         s = s.toLowerCase();
      if (quote.equals("") || s.matches("[\\p{L}_][\\p{L}\\p{N}_$#]*"))
         return s;
      return quote + s + closing(quote.charAt(0));
      }

   /**
    * The last dot-separated component, as written (quotes kept).
    */
   public static String getLastComponent(String qualifiedName)
      {
      List<String> c = split(qualifiedName);
      return c.get(c.size() - 1);
      }

   /**
    * The opening quote of a quoted component (", [ or `), "" if it is not quoted.
    */
   public static String getQuote(String component)
      {
      String s = component.trim();
      if (s.length() >= 2 && "\"[`".indexOf(s.charAt(0)) >= 0 && s.charAt(s.length() - 1) == closing(s.charAt(0)))
         return s.substring(0, 1);
      return "";
      }

   private static char closing(char open)
      {
      return open == '[' ? ']' : open;
      }

   /**
    * Splits a qualified name at the dots outside quotes; empty components (as in "cat..tab") are
    * kept.
    */
   static List<String> split(String name)
      {
      List<String> parts = new ArrayList<>();
      StringBuilder part = new StringBuilder();
      char close = 0;
      for (char c : name.trim().toCharArray())
         {
         if (close != 0)
            {
            if (c == close)
               close = 0;
            }
         else if ("\"[`".indexOf(c) >= 0)
            close = closing(c);
         else if (c == '.')
            {
            parts.add(part.toString().trim());
            part.setLength(0);
            continue;
            }
         part.append(c);
         }
      parts.add(part.toString().trim());
      return parts;
      }
   }
