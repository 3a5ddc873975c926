package in2test.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * The string, set and compression rules the callers rely on.
 */
public class UtilTest
   {
   @Test
   public void testSplittingAndJoining()
      {
      assertArrayEquals(new String[] { "TABLE", "COLUMN" }, Str.split("TABLE.COLUMN", "."));
      assertArrayEquals(new String[] { "'Y'", " 'N'" }, Str.split("'Y', 'N'", ","));
      assertEquals("a,b", Str.listToString(Arrays.asList("a", "b"), ","));
      assertEquals("", Str.listToString(Arrays.asList(), ","));
      assertArrayEquals(new String[] { "orders", "AS", "o" }, StrQuoted.splitQuotedWords("orders  AS o"));
      assertArrayEquals(new String[] { "[order details]", "od" }, StrQuoted.splitQuotedWords("[order details] od", '[', ']'));
      assertArrayEquals(new String[] { "\"my tab\"", "t" }, StrQuoted.splitQuotedWords("\"my tab\" t"));
      assertEquals("'Y','N'", StrQuoted.trimChar(StrQuoted.trimChar("('Y','N')", '('), ')'));
      Locale.setDefault(Locale.ENGLISH);
      assertEquals("Table t is not defined", Msg.get("Table {0} is not defined", "Tabla {0} no definida", "t"));
      }

   @Test
   public void testEncodingOfSqlText()
      {
      assertEquals("a&lt;b &amp; c&gt;'d'", Chars.encodeHtml("a<b & c>'d'"));
      assertEquals("a<b & c>'d' &unknown; &", Chars.decodeHtml("a&lt;b &amp; c&#62;&apos;d&#x27; &unknown; &"));
      assertEquals("ab\tc", Chars.stripNonValidXMLCharacters("a\u0001b\tc\u0000"));
      }

   @Test
   public void testSetListIgnoresRepeatedItemsAndKeys()
      {
      SetList tables = new SetList();
      tables.add("A");
      tables.add("B");
      tables.add("A");
      assertEquals(2, tables.size());
      assertEquals("B", tables.get(1));
      SetList fks = new SetList();
      fks.add(new Object(), "fk1");
      fks.add(new Object(), "fk1");
      assertEquals(1, fks.size());
      }

   @Test
   public void testGZipGivesBackTheText() throws Exception
      {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (GZIPOutputStream gz = new GZIPOutputStream(bytes))
         {
         gz.write("<mutants>ñ</mutants>".getBytes(StandardCharsets.UTF_8));
         }
      assertEquals("<mutants>ñ</mutants>", new GZip().decompress(bytes.toByteArray()));
      }
   }
