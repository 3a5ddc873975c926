/*
 * Decompresses a whole gzip byte array and decodes the result as UTF-8 text.
 */
package in2test.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Decompresses gzip data into text.
 */
public class GZip
   {
   public String decompress(byte[] gz) throws IOException
      {
      // Closing the stream here also covers a read or format failure, which reaches the caller as
      // an IOException.
      try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz)))
         {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
         }
      }
   }
