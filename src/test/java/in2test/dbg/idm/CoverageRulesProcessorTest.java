/*
 * Checks that the coverage rules produced for a join query can each be run on a real test
 * database, and that each one returns the expected number of rows. A local HTTP server answers the
 * rules service, and its URL is registered under "sqlfpc" before the processor asks for rules. The
 * tables are created and filled first, so the processor's schema reader sees them. The returned
 * XML is then walked, and each rule's sql attribute is executed, pairing the rule's subtype with
 * the number of rows found.
 */
package in2test.dbg.idm;

import static org.junit.Assert.assertEquals;

import in2test.application.common.In2testConfig;
import in2test.util.sql.Data;
import in2test.util.sql.SchemaReaderJdbcData;
import in2test.util.sql.TestDb;
import in2test.util.xml.XDocument;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import sqlservices.SqlServicesStandIn;

/**
 * Coverage rules of a query on a MariaDB schema, from the rules service (its stand-in), and each
 * rule's SQL run on that database.
 */
public class CoverageRulesProcessorTest
{
    @Test
    public void testCoverageRulesRunOnTheDatabase() throws Exception
    {
        // Port 0 lets the system choose a free port, and the real port is read back from the
        // server address when the URL is built.
        HttpServer server = SqlServicesStandIn.start(0);
        Data db = TestDb.open("i4cov");
        try
        {
            In2testConfig.setServiceURL("sqlfpc", "http://127.0.0.1:" + server.getAddress().getPort() + "/sqlfpc");
            db.execute("create table i4_customers (id int primary key, name varchar(20))");
            db.execute("create table i4_orders (id int primary key, cust_id int not null,"
                    + " foreign key (cust_id) references i4_customers (id))");
            db.execute("insert into i4_customers values (1, 'Ann'), (2, 'Bob'), (3, 'Cid')");
            db.execute("insert into i4_orders values (1, 1), (2, 1), (3, 2)");

            // The processor gets the same database both directly and through the schema reader, so
            // it sees the two tables created just above.
            CoverageRulesProcessor processor = new CoverageRulesProcessor(db, new SchemaReaderJdbcData(db, "", ""));
            String rules = processor.getCoverageRules("select i4_customers.id from i4_customers"
                    + " inner join i4_orders on(i4_orders.cust_id=i4_customers.id) where i4_customers.id >= 2",
                    "<options><nogroupby/><nosubqueries/></options>");

            // each rule's subtype and the number of rows its SQL gives on this database
            XDocument doc = new XDocument();
            doc.loadXml(rules);
            List<String> results = new ArrayList<String>();
            // The fpcrule elements are looked up under the third child of doc.firstChild(), so
            // this path depends on the layout of the XML the service returns.
            XIterator xiRules = doc.firstChild().firstChild().nextSibling().nextSibling().getIterator("fpcrule", "", "");
            while (xiRules.hasNext())
            {
                XNode rule = xiRules.getNode();
                ResultSet rs = db.query(rule.getElementAtribute("sql"));
                int rows = 0;
                while (rs.next())
                    rows++;
                Data.closeResultSet(rs);
                results.add(rule.getElementAtribute("subtype") + ":" + rows);
            }
            // Results follow the rules' order in the XML, and each entry pairs a subtype with its
            // row count, for example "F:2" for two rows.
            assertEquals("[L:1, R:0, F:2, B+:0, B=:1, B-:2]", results.toString());
        }
        finally
        {
            // This runs in finally, so a failed assertion still closes the database and frees the
            // server's port.
            TestDb.close(db);
            server.stop(0);
        }
    }
}
