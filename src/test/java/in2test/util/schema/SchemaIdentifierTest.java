/*
 * Checks how SchemaTableIdentifier qualifies a table name against a default catalog and schema.
 * Parts equal to the defaults are dropped, names are lower-cased, and brackets or quotes that are
 * needed are kept. Qualifying a result again must give the same result. Also checks column
 * identifiers and the static helpers that find the last component, its quote and a plain
 * identifier.
 */
package in2test.util.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SchemaIdentifierTest
   {
   private static String qualify(String cat, String sch, String name)
      {
      // The same catalog and schema are used for the constructor and as defaults, so only parts
      // that differ from them stay.
      return new SchemaTableIdentifier(cat, sch, name, true).getDefaultQualifiedTableName(cat, sch);
      }

   /**
    * A table name is qualified only as far as it differs from the defaults, the same way whatever
    * the case or needless quotes, and qualifying the result again gives it back.
    */
   @Test
   public void testQualificationIsDeterministicAndIdempotent()
      {
      // Each row holds catalog, schema, input and expected. "S.orders" drops the schema whatever
      // its case. "x..t" keeps the empty schema. "\"a.b\".t" keeps its quoted dot as one
      // component.
      String[][] cases = {
            { "c", "s", "Orders", "orders" }, { "c", "s", "S.orders", "orders" }, { "c", "s", "c.s.\"ORDERS\"", "orders" },
            { "c", "s", "other.orders", "other.orders" }, { "c", "s", "x.other.orders", "x.other.orders" },
            { "", "", "dbo.T", "dbo.t" }, { "c", "", "x..t", "x..t" }, { "", "", "[order details]", "[order details]" },
            { "", "dbo", "dbo.[Orders]", "orders" }, { "", "", "\"a.b\".t", "\"a.b\".t" } };
      for (String[] c : cases)
         {
         assertEquals(c[2], c[3], qualify(c[0], c[1], c[2]));
         // Qualifying the expected output again must give it back unchanged.
         assertEquals(c[2], c[3], qualify(c[0], c[1], c[3]));
         }
      SchemaTableIdentifier t = new SchemaTableIdentifier("c", "s", "[My Db].dbo.[Order Details]", true);
      assertEquals("[my db] dbo [order details]", t.getCat() + " " + t.getSch() + " " + t.getTab());
      }

   /**
    * Columns: the table part is null when unqualified; quoting is told from the last component.
    */
   @Test
   public void testColumnsAndQuotes()
      {
      SchemaColumnIdentifier col = new SchemaColumnIdentifier("c", "s", "Name", true);
      assertEquals("name", col.getCol());
      assertNull(col.getTabId());
      col = new SchemaColumnIdentifier("c", "s", "s.Orders.\"Cust Id\"", true);
      assertEquals("orders", col.getTabId().getDefaultQualifiedTableName("c", "s"));
      assertEquals("orders.\"cust id\"", col.getDefaultQualifiedColumnName("c", "s"));
      assertEquals("[x y]", SchemaSimpleIdentifier.getLastComponent("t.[x y]"));
      // The dot inside "a.b" is not a separator, so the last component is the whole quoted name.
      assertEquals("\"", SchemaSimpleIdentifier.getQuote(SchemaSimpleIdentifier.getLastComponent("t.\"a.b\"")));
      assertEquals("[", SchemaSimpleIdentifier.getQuote("[x]"));
      assertEquals("", SchemaSimpleIdentifier.getQuote("x"));
      assertEquals("varchar", SchemaSimpleIdentifier.processIdentifier(" VARCHAR ", true));
      SchemaIdentifier catSch = new SchemaIdentifier("CAT.SCH");
      assertEquals("CAT SCH", catSch.getCat() + " " + catSch.getSch());
      catSch = new SchemaIdentifier("SCH");
      // A single name is taken as the schema, and the catalog is empty.
      assertEquals(" SCH", catSch.getCat() + " " + catSch.getSch());
      }
   }
