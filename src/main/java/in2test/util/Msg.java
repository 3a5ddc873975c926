package in2test.util;

import java.util.Locale;

/**
 * Messages given in English and Spanish; the language of the default locale chooses one.
 * The placeholders {0}, {1}... are replaced by the arguments.
 */
public class Msg
   {
   private Msg()
      {
      }

   public static String get(String english, String spanish, Object... args)
      {
      String msg = "es".equals(Locale.getDefault().getLanguage()) ? spanish : english;
      for (int i = 0; i < args.length; i++)
         msg = msg.replace("{" + i + "}", String.valueOf(args[i]));
      return msg;
      }
   }
