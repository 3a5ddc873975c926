package in2test.util;

/**
 * Static helpers on characters: codes, html entities and characters XML does not allow.
 */
public class Chars
   {
   private Chars()
      {
      }

   /**
    * Code of the first character of s.
    */
   public static int asc(String s)
      {
      return s.charAt(0);
      }

   /**
    * Escapes the characters that markup gives a meaning to.
    */
   public static String encodeHtml(String s)
      {
      StringBuilder sb = new StringBuilder();
      for (char c : s.toCharArray())
         {
         switch (c)
            {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
         }
      return sb.toString();
      }

   /**
    * Decodes the entity and numeric character references; other text is left as is.
    */
   public static String decodeHtml(String s)
      {
      StringBuilder sb = new StringBuilder();
      int i = 0;
      while (i < s.length())
         {
         char c = s.charAt(i);
         int end = c == '&' ? s.indexOf(';', i) : -1;
         String decoded = end > i ? decodeEntity(s.substring(i + 1, end)) : null;
         if (decoded == null)
            {
            sb.append(c);
            i++;
            }
         else
            {
            sb.append(decoded);
            i = end + 1;
            }
         }
      return sb.toString();
      }

   private static String decodeEntity(String entity)
      {
      switch (entity)
         {
         case "amp": return "&";
         case "lt": return "<";
         case "gt": return ">";
         case "quot": return "\"";
         case "apos": return "'";
         default:
            try
               {
               if (entity.startsWith("#x") || entity.startsWith("#X"))
                  return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
               if (entity.startsWith("#"))
                  return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
               }
            catch (IllegalArgumentException e)
               {
               // not a character reference: left as written
               }
            return null;
         }
      }

   /**
    * Removes the characters that XML 1.0 does not allow.
    */
   public static String stripNonValidXMLCharacters(String s)
      {
      StringBuilder sb = new StringBuilder();
      s.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || c >= 0x20 && c <= 0xD7FF
            || c >= 0xE000 && c <= 0xFFFD || c >= 0x10000 && c <= 0x10FFFF).forEach(sb::appendCodePoint);
      return sb.toString();
      }
   }
