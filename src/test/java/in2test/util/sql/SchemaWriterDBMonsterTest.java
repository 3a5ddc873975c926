/*
 * Reads a live database into a DBMonster generator schema. The expected output includes key,
 * composite key, foreign key, string, date and decimal generators, and dictionary files written to
 * a temporary folder. The output is checked only for the listed fragments, so other text around
 * them does not matter. The dictionary files are checked by their exact contents.
 */
package in2test.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import in2test.util.xml.XDocument;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchemaWriterDBMonsterTest
   {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /**
    * The generator schema of a live database, with its key, foreign key, string, number and
    * date generators, and the dictionary files of CHECK IN lists, CHAR(1) columns and the
    * dictionary XML.
    */
   @Test
   public void testGeneratorSchemaAndDictionaries() throws Exception
      {
      Data db = TestDb.open("i3m");
      try
         {
         // Each column triggers a different rule. active is CHAR(1) with a Y/N list, kind has its
         // own CHECK list, flag is CHAR(1) with no list, grade is CHAR(1) with its own list, and
         // city takes its values from the dictionary XML.
         db.execute("create table i3_shop (id int primary key, name varchar(20) not null, active char(1) check (active in ('Y','N')),"
               + " kind varchar(5) check (kind in ('A','B')), flag char(1), grade char(1) check (grade in ('P','Q')), city varchar(10), opened date, rate decimal(6,2))");
         // Gives a two-column key for the composite key generator and a column that references
         // i3_shop.
         db.execute("create table i3_stock (item int, batch int, shop int not null references i3_shop (id), primary key (item, batch))");
         XDocument dict = new XDocument();
         dict.loadXml("<dictionaries><dictionary name=\"i3_shop.city\" values=\"Oviedo,Gijon\"/></dictionaries>");
         // The trailing separator is needed because file names are appended directly to this path.
         String dir = folder.getRoot().getPath() + File.separator;

         SchemaWriterDBMonster w = new SchemaWriterDBMonster();
         // The fragments show 10 as the rows of each table and 20 as the nulls value of the
         // nullable decimal column. Not-null columns get nulls 0.
         w.setParameters("i3", 10, 20, dict, dir);
         new SchemaReaderJdbcData(db, "", "").readAndWriteSchema(w, false, true);
         String out = w.toString();

         // Within each generator the properties appear in name order. maxLength 20 comes from
         // varchar(20).
         String[] expected = {
               "<name>i3</name>\n  <table name=\"i3_shop\" rows=\"10\">\n    <key databaseDefault=\"false\">\n"
                     + "      <generator type=\"pl.kernelpanic.dbmonster.generator.MaxKeyGenerator\">\n        <property name=\"columnName\" value=\"id\"/>",
               "<column name=\"name\" databaseDefault=\"false\">\n      <generator type=\"pl.kernelpanic.dbmonster.generator.StringGenerator\">\n"
                     + "        <property name=\"allowSpaces\" value=\"true\"/>\n        <property name=\"excludeChars\" value=\"\"/>\n"
                     + "        <property name=\"maxLength\" value=\"20\"/>\n        <property name=\"minLength\" value=\"1\"/>\n        <property name=\"nulls\" value=\"0\"/>",
               "<property name=\"dictFile\" value=\"" + dir + "DICT.YN.TXT\"/>",
               "<property name=\"dictFile\" value=\"" + dir + "DICT.i3_shop.kind.TXT\"/>",
               "<property name=\"dictFile\" value=\"" + dir + "DICT.CHAR1.TXT\"/>",
               "<property name=\"dictFile\" value=\"" + dir + "DICT.i3_shop.city.TXT\"/>",
               "<column name=\"opened\" databaseDefault=\"false\">\n      <generator type=\"pl.kernelpanic.dbmonster.generator.DateTimeGenerator\">",
               "<property name=\"nulls\" value=\"20\"/>\n        <property name=\"returnedType\" value=\"integer\"/>\n        <property name=\"scale\" value=\"2\"/>",
               "<table name=\"i3_stock\" rows=\"10\">\n    <key databaseDefault=\"false\">\n      <generator type=\"pl.kernelpanic.dbmonster.misc.CompositeKeyGenerator\">\n"
                     + "        <property name=\"firstColumn\" value=\"item\"/>\n        <property name=\"secondColumn\" value=\"batch\"/>",
               "<column name=\"shop\" databaseDefault=\"false\">\n      <generator type=\"pl.kernelpanic.dbmonster.generator.ForeignKeyGenerator\">\n"
                     + "        <property name=\"columnName\" value=\"id\"/>\n        <property name=\"fastMode\" value=\"false\"/>\n"
                     + "        <property name=\"nulls\" value=\"0\"/>\n        <property name=\"tableName\" value=\"i3_shop\"/>" };
         for (String e : expected)
            assertTrue("missing: " + e + "\nin: " + out, out.contains(e));
         assertEquals("Y\nN", read(dir + "DICT.YN.TXT"));
         assertEquals("A\nB", read(dir + "DICT.i3_shop.kind.TXT"));
         // Only the start is checked: the shared CHAR(1) file begins with T, F, Y and N.
         assertTrue(read(dir + "DICT.CHAR1.TXT").startsWith("T\nF\nY\nN\n"));
         // a CHAR(1) column with its own CHECK IN list keeps its values
         assertEquals("P\nQ", read(dir + "DICT.i3_shop.grade.TXT"));
         // The city file holds the XML values, then 0 and 1, one per line with no trailing
         // newline.
         assertEquals("Oviedo\nGijon\n0\n1", read(dir + "DICT.i3_shop.city.TXT"));
         }
      finally
         {
         TestDb.close(db);
         }
      }

   private static String read(String file) throws Exception
      {
      return Files.readString(new File(file).toPath());
      }
   }
