/*
 * Exercises IDMDLProcessor against one database, opened for the whole class, that holds the
 * sample's tables. compile parses the sample specification and generates the UI-level tables. The
 * tests then read the result back: keys from information_schema, the UI_LEVEL_REFERENCE listing,
 * the virtual foreign keys kept in memory, the generated DDL script, and how populate handles a
 * growing list of sentences. Every compile drops and recreates the UI tables, so each test starts
 * from freshly generated tables even though the database is shared.
 */
package in2test.dbg.idm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import in2test.util.In2testException;
import in2test.util.sql.Data;
import in2test.util.sql.SchemaReaderJdbcData;
import in2test.util.sql.TestDb;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The UI-level schema of the README sample, built by IDMDLProcessor in a database of its own that
 * holds the sample's database tables.
 */
public class IDMDLProcessorTest {
    /**
     * Shared by every test in the class: it is opened before the first test and closed after the
     * last.
     */
    private static Data db;

    /** A database of its own holding the README example's tables. */
    @BeforeClass
    public static void setUp() throws Exception {
        db = TestDb.openExample("idm");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDb.close(db);
    }

    /** As the Compile button does: parse the specification and build the UI-level schema. */
    private static IDMDLProcessor compile() throws Exception {
        // generate runs before the processor is returned, so callers can query the UI tables and
        // the virtual keys at once.
        IDMDLProcessor processor = new IDMDLProcessor(new IDMParser(IDMParserTest.sample()), db,
                new SchemaReaderJdbcData(db, "", ""));
        processor.generate();
        return processor;
    }

    /** Each row as its columns joined by blanks, rows joined by "; ". */
    private static String rows(String sql) throws Exception {
        // Flattens a result set into one string so a whole table can be compared with a single
        // assertEquals.
        ResultSet rs = db.query(sql);
        StringBuilder sb = new StringBuilder();
        while (rs.next()) {
            // A SQL NULL comes back from getString as a null String, which StringBuilder.append
            // writes as "null"; that is why primary key rows end in "null null".
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                sb.append(i == 1 ? "" : " ").append(rs.getString(i));
            sb.append("; ");
        }
        Data.closeResultSet(rs);
        return sb.toString();
    }

    /**
     * Lists every key column of tables named like 'ui%' in the current schema, ordered so that a
     * composite key's columns appear in their ordinal positions.
     */
    private static final String KEYS = "select table_name, constraint_name, column_name, referenced_table_name, "
            + "referenced_column_name from information_schema.key_column_usage where table_schema = database() "
            + "and table_name like 'ui%' order by table_name, constraint_name, ordinal_position";

    @Test
    public void testGenerateCreatesTheUiTablesWithTheirKeysAndRecreatesThem() throws Exception {
        IDMDLProcessor processor = compile();
        String keys = rows(KEYS);
        // Composite keys give one row per column. For example, ui_order's primary key spans tc_id,
        // cust_id and ord_id, and its UI_FK0 maps (tc_id, cust_id) onto ui_customer.
        assertEquals("ui_customer PRIMARY tc_id null null; ui_customer PRIMARY cust_id null null; "
                + "ui_customer UI_FK0_ui_customer tc_id ui_testcase tc_id; ui_level_reference PRIMARY table_name null null; "
                + "ui_order PRIMARY tc_id null null; ui_order PRIMARY cust_id null null; ui_order PRIMARY ord_id null null; "
                + "ui_order UI_FK0_ui_order tc_id ui_customer tc_id; ui_order UI_FK0_ui_order cust_id ui_customer cust_id; "
                + "ui_testcase PRIMARY tc_id null null; ", keys);
        // UI_LEVEL_REFERENCE holds one row per generated UI table, named as the table was created.
        assertEquals("ui_customer; ui_order; UI_TESTCASE; ", rows("select * from UI_LEVEL_REFERENCE order by table_name"));
        // references from UI entities to database tables are kept as virtual keys, not created
        StringBuilder vks = new StringBuilder();
        // getVirtualFKs returns untyped objects, so each one is cast to IDMKey to read its fields.
        for (Object o : processor.getVirtualFKs()) {
            IDMKey vk = (IDMKey) o;
            vks.append(vk.name + " " + vk.fromTable + vk.fromColumnNames + " " + vk.toTable + vk.toColumnNames + "; ");
        }
        // Each UI entity's link to a database table, such as ui_customer.cust_id to customers.id,
        // appears only here and not among the keys read from information_schema.
        assertEquals("UI_VK1_ui_customer ui_customer[cust_id] customers[id]; UI_VK1_ui_order ui_order[ord_id] orders[id]; ",
                vks.toString());

        // A test case is inserted before recompiling. Matching keys and an empty UI_TESTCASE
        // afterwards show that generate dropped and recreated the tables rather than reusing them.
        db.execute("insert into UI_TESTCASE values(1, 'orders_form')");
        compile();
        assertEquals(keys, rows(KEYS));
        assertEquals("", rows("select * from UI_TESTCASE"));
    }

    @Test
    public void testIdmSqlScript() throws Exception {
        // With ALL, the script lists drops first, then creates with INPUT/OUTPUT markers as SQL
        // comments, then primary keys, then foreign keys; each statement ends in CRLF.
        assertEquals("drop table ui_customer\r\ndrop table ui_order\r\ndrop table UI_TESTCASE\r\n"
                + "create table ui_customer (tc_id INTEGER not null /* INPUT */,cust_id INTEGER not null /* INPUT */,"
                + "cust_name VARCHAR(40) /* OUTPUT */)\r\n"
                + "create table ui_order (tc_id INTEGER not null /* INPUT */,cust_id INTEGER not null /* INPUT */,"
                + "ord_id INTEGER not null /* OUTPUT */,ord_state VARCHAR(10) /* OUTPUT */)\r\n"
                + "create table UI_TESTCASE (tc_id integer not null,tc_interface varchar(20) not null)\r\n"
                + "alter table UI_TESTCASE add constraint UI_PK_UI_TESTCASE primary key(tc_id)\r\n"
                + "alter table ui_customer add constraint UI_PK_ui_customer primary key(tc_id,cust_id)\r\n"
                + "alter table ui_order add constraint UI_PK_ui_order primary key(tc_id,cust_id,ord_id)\r\n"
                + "alter table ui_customer add constraint UI_FK0_ui_customer foreign key(tc_id) references UI_TESTCASE(tc_id)\r\n"
                + "alter table ui_order add constraint UI_FK0_ui_order foreign key(tc_id,cust_id) "
                + "references ui_customer(tc_id,cust_id)\r\n", compile().getIdmSQL(EnumSet.of(IDMParser.SQLScript.ALL)));
    }

    @Test
    public void testPopulateRunsEachNewSentenceOnce() throws Exception {
        IDMDLProcessor processor = compile();
        List sentences = new ArrayList();
        // A trailing semicolon is accepted at the end of a sentence.
        sentences.add("insert into UI_TESTCASE values(1, 'orders_form');");
        sentences.add("insert into ui_customer values(1, 1, 'Ann')");
        // A sentence starting with "--" inserts nothing, which is why Bob is missing from the
        // result below.
        sentences.add("-- insert into ui_customer values(1, 2, 'Bob')");
        processor.populate(sentences);
        // The second call gets the first three sentences again. Rerunning the UI_TESTCASE insert
        // would hit its primary key, so passing here shows only the new sentence, with its
        // trailing "; " and blanks, was run.
        sentences.add("insert into ui_customer values(1, 3, 'Carl');  ");
        processor.populate(sentences);
        assertEquals("1 1 Ann; 1 3 Carl; ", rows("select * from ui_customer order by cust_id"));
        // This has the same key as Carl's row but different text, so it counts as new, is
        // executed, and fails on the duplicate key.
        sentences.add("insert into ui_customer values(1, 3, 'Carl')");
        try {
            processor.populate(sentences);
            fail("duplicate key accepted");
        } catch (In2testException e) {
            // The line number in the message, 4, matches the failing sentence's zero-based index
            // in the list.
            assertTrue(e.getMessage().contains("Error executing sentence in line 4:"));
        }
    }
}
