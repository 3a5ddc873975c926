/*
 * Against a live test database, creates a customer table with an auto-increment key and an orders
 * table with a composite key and a foreign key to it. Each test reads them with
 * SchemaReaderJdbcData. The tests write the schema as XML and as JSON, look up tables by name in
 * any case, and read foreign keys in both directions. setUp and tearDown open and close the
 * database around every test, so each test starts from these two tables.
 */
package in2test.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import in2test.util.In2testException;
import in2test.util.schema.SchemaReader.Column;
import in2test.util.schema.SchemaReader.ForeignKey;
import in2test.util.schema.SchemaReader.Table;
import in2test.util.schema.SchemaWriterXml;
import in2test.util.xml.JsonXmlUtil;
import in2test.util.xml.XNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SchemaReaderJdbcDataTest
   {
   private Data db;
   /**
    * The connection's catalog, expected in the schema attribute of the XML and passed to the
    * reader in one test.
    */
   private String dbName;

   @Before
   public void setUp() throws Exception
      {
      db = TestDb.open("i3s");
      dbName = db.getConnection().getCatalog();
      // The foreign key refers to i3_customer although the table was created as I3_Customer, and
      // the output names are expected in lower case.
      db.execute("create table I3_Customer (id int primary key auto_increment, name varchar(30) not null)");
      db.execute("create table i3_orders (id int, line int, cust int not null, total decimal(8,2), odate date,"
            + " primary key (id, line), constraint i3_fk_cust foreign key (cust) references i3_customer (id))");
      }

   @After
   public void tearDown() throws Exception
      {
      TestDb.close(db);
      }

   /**
    * The schema of a live database as XML (no declaration) and as JSON, which hold the same.
    */
   @Test
   public void testSchemaAsXmlAndJson()
      {
      SchemaReaderJdbcData sr = new SchemaReaderJdbcData(db, "", "");
      SchemaWriterXml xw = new SchemaWriterXml(sr);
      sr.readAndWriteSchema(xw, true, false);
      String xml = xw.toString();
      // The key columns carry no size, while the varchar and decimal columns do. The decimal size
      // "8,2" packs precision and scale, and fk is written as table.column.
      assertEquals("<schema schema=\"" + dbName + "\" dbms=\"mysql\">\n"
            + "<table name=\"i3_customer\" type=\"table\">\n"
            + "  <column name=\"id\" type=\"INT\" notnull=\"true\" key=\"true\"/>\n"
            + "  <column name=\"name\" type=\"VARCHAR\" size=\"30\" notnull=\"true\" key=\"false\"/>\n"
            + "</table>\n"
            + "<table name=\"i3_orders\" type=\"table\">\n"
            + "  <column name=\"id\" type=\"INT\" notnull=\"true\" key=\"true\"/>\n"
            + "  <column name=\"line\" type=\"INT\" notnull=\"true\" key=\"true\"/>\n"
            + "  <column name=\"cust\" type=\"INT\" notnull=\"true\" key=\"false\" fk=\"i3_customer.id\"/>\n"
            + "  <column name=\"total\" type=\"DECIMAL\" size=\"8,2\" notnull=\"false\" key=\"false\"/>\n"
            + "  <column name=\"odate\" type=\"DATE\" notnull=\"false\" key=\"false\"/>\n"
            + "</table>\n</schema>", xml);

      SchemaWriterJson jw = new SchemaWriterJson(sr);
      sr.readAndWriteSchema(jw, true, false);
      // The JSON is turned back into XML under a schema root, and it must equal the XML writer's
      // output, so both writers carry the same content.
      XNode fromJson = JsonXmlUtil.jsonArraysToNode("schema", jw.toString());
      assertEquals(XNode.newDocument(xml).outerXml(), fromJson.outerXml());
      }

   /**
    * Tables are found whatever the case of the name, a missing one throws (or gives null when
    * asked to), and the current table is the last one read.
    */
   @Test
   public void testReadTableByNameInAnyCase()
      {
      SchemaReaderJdbcData sr = new SchemaReaderJdbcData(db, "", dbName);
      // The name is given in upper case but found anyway, and the returned name is lower case.
      Table t = sr.readTable("I3_ORDERS", true);
      assertEquals("i3_orders", t.getName());
      assertSame(t, sr.getCurrentTable());
      // Key columns come back in key order, id then line.
      assertEquals("[id, line]", names(t.getKeyColumns()));
      Column total = t.getColumns().get(3);
      // Index 3 is total (id, line, cust, total), and its size splits into column size 8 and 2
      // decimal digits.
      assertEquals("DECIMAL(8,2)", total.getDataType() + "(" + total.getColSize() + "," + total.getDecimalDigits() + ")");
      assertTrue(sr.readTable("i3_Customer").hasAutoincrementColumns());
      try
         {
         sr.readTable("i3_missing");
         fail("a missing table must throw");
         }
      catch (In2testException e)
         {
         assertTrue(e.getMessage().contains("i3_missing"));
         }
      // With false, a missing table gives null instead of throwing.
      assertNull(sr.readTable("i3_missing", false));
      // "_" is a wildcard in metadata patterns: it must not find i3_orders
      assertNull(sr.readTable("i3xorders", false));
      }

   /**
    * Foreign keys are read from the referencing table (outgoing) and, when asked, from the
    * referenced one (incoming), with aligned columns and the join condition.
    */
   @Test
   public void testForeignKeysBothWays()
      {
      SchemaReaderJdbcData sr = new SchemaReaderJdbcData(db, "", "");
      ForeignKey out = sr.readTable("i3_orders").getFKs().get(0);
      assertEquals("i3_fk_cust i3_orders->i3_customer", out.getName() + " " + out.getFromTableShortName() + "->" + out.getToTableIdentifier().getTab());
      // The condition is built from the given aliases: the first for the referencing table and the
      // second for the referenced one.
      assertEquals("o.cust=c.id", out.getOnCondition("o", "c"));
      // The outgoing key's from table is the table just read, which is also the current table.
      assertSame(sr.getCurrentTable(), out.getFromTable());
      // Incoming keys stay empty until setUseIncomingFKs is turned on.
      assertEquals(0, sr.readTable("i3_customer").getIncomingFKs().size());

      sr.setUseIncomingFKs(true);
      ForeignKey in = sr.readTable("i3_customer").getIncomingFKs().get(0);
      assertEquals("i3_fk_cust i3_orders->i3_customer", in.getName() + " " + in.getFromTableIdentifier().getTab() + "->" + in.getToTableShortName());
      assertEquals("[cust] [id]", in.getFromColumnNames() + " " + in.getToColumnNames());
      // An incoming key read from the referenced side has no loaded from table.
      assertNull(in.getFromTable());
      }

   private static String names(List<Column> cols)
      {
      List<String> n = new ArrayList<>();
      for (Column c : cols)
         n.add(c.getColName());
      // List.toString gives the "[id, line]" form compared above.
      return n.toString();
      }
   }
