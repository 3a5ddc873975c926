/*
 * Static file helpers: write stores text as UTF-8, creating the file or replacing its content, and
 * rethrows an IOException as an unchecked In2testException; path joins a directory and a file
 * name.
 */
package in2test.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Static file helpers that throw unchecked exceptions.
 */
public class Fil
   {
   private Fil()
      {
      }

   /**
    * Writes (or overwrites) the whole file.
    */
   public static void write(String fileName, String content)
      {
      try
         {
         Files.writeString(new File(fileName).toPath(), content, StandardCharsets.UTF_8);
         }
      catch (IOException e)
         {
         throw new In2testException("Fil.write", e);
         }
      }

   public static String path(String dir, String file)
      {
      // A null or empty dir returns the file name unchanged, e.g. path("", "a.txt") gives "a.txt".
      return dir == null || "".equals(dir) ? file : new File(dir, file).getPath();
      }
   }
