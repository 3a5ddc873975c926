/*
 * Builds SQLSchema from JSON and from XML text describing the same two tables, then checks that
 * both give the same types for each select item of a query. Each type is encoded by type() as data
 * type code, precision, scale and nullability. The tests also cover column lookup (qualified, by
 * alias, ambiguous or unknown), writing the loaded tables back as XML or JSON, derived tables,
 * cloning and strict mode. A last test reads a live database through JDBC, writes it as JSON and
 * loads that text into a schema.
 */
package in2test.sql.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import in2test.sql.query.io.SQLParser;
import in2test.util.In2testException;
import in2test.util.sql.Data;
import in2test.util.sql.SchemaReaderJdbcData;
import in2test.util.sql.SchemaWriterJson;
import in2test.util.sql.TestDb;
import in2test.util.xml.XNode;

/**
 * The schema model built from its JSON and XML formats, its tables, columns and the
 * types inferred for the expressions of a query.
 */
public class SQLSchemaTest {

	/**
	 * The key "table" repeats once per table instead of forming an array, and both tables must
	 * still be found.
	 */
	private static final String JSON = "{\n"
			+ "\"table\": {\"name\":\"orders\",\"type\":\"table\",\n"
			+ "  \"column\": [\n"
			+ "    {\"name\":\"id\",\"type\":\"integer\",\"notnull\":\"true\",\"key\":\"true\"},\n"
			+ "    {\"name\":\"total\",\"type\":\"decimal\",\"size\":\"10,2\",\"notnull\":\"false\",\"key\":\"false\"},\n"
			+ "    {\"name\":\"note\",\"type\":\"varchar\",\"size\":\"20\",\"notnull\":\"false\",\"key\":\"false\"},\n"
			+ "    {\"name\":\"created\",\"type\":\"datetime\",\"notnull\":\"true\",\"key\":\"false\"}\n"
			+ "  ]\n"
			+ "},\n"
			+ "\"table\": {\"name\":\"lines\",\"type\":\"table\",\n"
			+ "  \"column\": [\n"
			+ "    {\"name\":\"id\",\"type\":\"integer\",\"notnull\":\"true\",\"key\":\"true\"},\n"
			+ "    {\"name\":\"order_id\",\"type\":\"integer\",\"notnull\":\"true\",\"key\":\"false\",\"fk\":\"orders.id\"},\n"
			+ "    {\"name\":\"qty\",\"type\":\"float\",\"notnull\":\"false\",\"key\":\"false\"}\n"
			+ "  ]\n"
			+ "}\n"
			+ "}";

	/**
	 * Holds the same tables as the JSON, but leaves out the false notnull and key attributes and
	 * adds a ddl child. The same expected types must hold, so an absent attribute must count as
	 * false.
	 */
	private static final String XML = "<schema dbms=\"mysql\">\n"
			+ "<table name=\"orders\" type=\"table\">\n"
			+ "  <column name=\"id\" type=\"integer\" key=\"true\" notnull=\"true\"/>\n"
			+ "  <column name=\"total\" type=\"decimal\" size=\"10,2\"/>\n"
			+ "  <column name=\"note\" type=\"varchar\" size=\"20\"/>\n"
			+ "  <column name=\"created\" type=\"datetime\" notnull=\"true\"/>\n"
			+ "  <ddl command=\"drop\">DROP TABLE orders</ddl>\n"
			+ "</table>\n"
			+ "<table name=\"lines\" type=\"table\">\n"
			+ "  <column name=\"id\" type=\"integer\" key=\"true\" notnull=\"true\"/>\n"
			+ "  <column name=\"order_id\" type=\"integer\" notnull=\"true\" fk=\"orders.id\"/>\n"
			+ "  <column name=\"qty\" type=\"float\"/>\n"
			+ "</table>\n"
			+ "</schema>";

	/**
	 * GROUP BY uses the select alias r rather than an expression, so resolving it needs the select
	 * list.
	 */
	private static final String QUERY = "SELECT ROUND(o.total / 3, 2) r, CAST(o.note AS DECIMAL(8, 3)), CONVERT(VARCHAR(20), l.qty),"
			+ " CASE WHEN o.total > 100 THEN 'big' END, CASE WHEN o.total > 100 THEN 1 ELSE 2.5 END, COALESCE(o.note, 'x'),"
			+ " NULLIF(qty, 0), o.id / l.order_id, COUNT(*) FROM orders o INNER JOIN lines l ON o.id = l.order_id GROUP BY r";

	/** Type, precision, scale and nullability of each select item of QUERY. */
	private static final String[] TYPES = {"2,0,2,true", "2,8,3,true", "0,20,0,true", "0,0,0,true", "2,0,1,false", "0,1,0,false",
		"3,0,0,true", "3,0,0,false", "1,0,0,false"};

	private static String type(SQLColumn c) {
		return c.getDataType() + "," + c.getPrecision() + "," + c.getScale() + "," + c.isNullable();
	}

	@Test
	public void testSchemaFromJsonAndXml() {
		// Both texts run through identical assertions, so the two formats must load to the same
		// model.
		for (String text : new String[] {JSON, XML}) {
			SQLSchema schema = new SQLSchema(text);
			XNode root = new SQLParser(QUERY).getXML();
			SQLCollection tables = SQLPatterns.elementList(schema, root, "from");
			assertEquals("orders o, lines l", tables.fullNames());
			// The table collection resolved from FROM is passed in, so the o and l prefixes of the
			// select items can be resolved.
			SQLCollection cols = SQLPatterns.elementList(schema, root, "select", tables);
			assertEquals(TYPES.length, cols.count());
			for (int i = 0; i < TYPES.length; i++) {
				// Worked cases: the CASE without ELSE is nullable ("0,0,0,true"), but the one
				// whose every branch has a value is not. o.id / l.order_id divides two not-null
				// columns, so it is not nullable ("3,0,0,false").
				assertEquals(QUERY + " item " + i, TYPES[i], type((SQLColumn) cols.getItem(i)));
			}
			// A select alias used in GROUP BY
			XNode groupBy = root.firstChild().nextSibling().nextSibling().firstChild();
			// The alias r resolves to the same type as its select item, ROUND(o.total / 3, 2).
			assertEquals(TYPES[0], type(schema.getColumn(groupBy, tables)));

			// Columns qualified, unqualified, unknown and ambiguous in strict mode
			assertEquals("2,10,2,true", type(schema.getColumn("total", "")));
			assertEquals("3,0,0,true", type(schema.getColumn("l.qty", "")));
			// The second argument is the alias o. created is declared not null, so it is not
			// nullable.
			assertEquals("7,0,0,false", type(schema.getColumn("created", "o")));
			// Lookup by name and alias returns the very table object already resolved from FROM,
			// not a copy.
			assertSame(tables.getItem(1), schema.getTable("lines l"));
			// id exists in both tables, so it is ambiguous; nothere is unknown; x is no table.
			// Each message must contain the start of the name.
			for (String name : new String[] {"id", "nothere", "x.total"}) {
				try {
					schema.getColumn(name, "");
					fail("Expected an exception for column " + name);
				} catch (In2testException e) {
					assertTrue(e.getMessage(), e.getMessage().contains(name.substring(0, 2)));
				}
			}

			// The loaded tables written as XML and JSON load back
			for (String written : new String[] {schema.toXml(), schema.toJson()}) {
				SQLSchema back = new SQLSchema(written);
				// All tables are loaded first, so tables() counts both of them.
				back.loadAllTables();
				assertEquals(written, 2, back.tables().count());
				assertEquals("orders", back.tables().getItem(0).name());
				assertEquals("1,0,0,false", type(back.getColumn("lines.order_id", "")));
				assertEquals("0,20,0,true", type(back.getColumn("note", "")));
				assertEquals("2,10,2,true", type(back.getColumn("total", "")));
			}

			// Derived tables: given columns, named after their aliases, and a subquery in FROM
			SQLTable derived = schema.load("d", cols);
			assertEquals("d", derived.name());
			assertEquals("2,0,2,true", type(schema.getColumn("d.r", "")));
			root = new SQLParser("SELECT d2.t FROM (SELECT ROUND(total, 1) t FROM orders) d2").getXML();
			SQLCollection dtables = SQLPatterns.elementList(schema, root, "from");
			// ROUND(total, 1) inside a subquery in FROM gets scale 1 and stays nullable, like
			// total.
			assertEquals("2,0,1,true", type((SQLColumn) SQLPatterns.elementList(schema, root, "select", dtables).getItem(0)));

			// A clone has its own table list; overriding strict mode resolves an ambiguous name
			SQLSchema clone = schema.cloneSchema();
			int loaded = schema.tables().count();
			// Unloading and then looking up one table in the clone leaves the clone with one
			// table, while the original keeps its own count.
			clone.unloadAllTables();
			clone.getTable("lines");
			assertEquals(1, clone.tables().count());
			assertEquals(loaded, schema.tables().count());
			schema.overrideStrictMode();
			// After the override, the ambiguous id resolves instead of throwing. Both id columns
			// share this type, so the test does not show which table is chosen.
			assertEquals("1,0,0,false", type(schema.getColumn("id", "")));
		}
	}

	@Test
	public void testSchemaOfLiveDatabaseLoadsBack() throws Exception {
		Data db = TestDb.open("sqlschema");
		try {
			db.execute("CREATE TABLE sqlschema_item (id INT NOT NULL PRIMARY KEY, price DECIMAL(10,2), name VARCHAR(30) NOT NULL, made DATETIME)");
			SchemaReaderJdbcData reader = new SchemaReaderJdbcData(db, "", "");
			SchemaWriterJson writer = new SchemaWriterJson(reader);
			// The JDBC reader feeds the JSON writer, whose text is then loaded like the JSON
			// constant.
			reader.readAndWriteSchema(writer, true, false);
			SQLSchema schema = new SQLSchema(writer.toString());
			SQLTable t = schema.getTable("sqlschema_item");
			// The DBMS kind comes from the connection and must be known.
			assertFalse(schema.getDbmsType().isUnknown());
			assertEquals("1,0,0,false", type(schema.getColumn("id", "sqlschema_item")));
			assertEquals(2, schema.getColumn("price", "").getDataType());
			assertEquals("0,30,0,false", type(schema.getColumn("name", "")));
			assertEquals(7, schema.getColumn("made", "").getDataType());
			assertEquals(1, schema.tables().count());
			// Only the table that was looked up is in tables(), and it is the same object that
			// getTable returned.
			assertSame(t, schema.tables().getItem(0));
		} finally {
			TestDb.close(db);
		}
	}
}
