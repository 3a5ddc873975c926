package in2test.dbg.idm;

import in2test.application.services.SqlFpcServiceFacade;
import in2test.util.schema.SchemaWriter;
import in2test.util.schema.SchemaWriterXml;
import in2test.util.sql.Data;
import in2test.util.sql.SchemaReaderJdbcData;

/**
 * Applies FPC coverage rules to a query against the database schema, which is read once when the
 * processor is built.
 */
public class CoverageRulesProcessor {

    private Data db;
    private SchemaReaderJdbcData reader;
    private SchemaWriter writer;
    private SqlFpcServiceFacade facade;

    /**
     * Constructor of the class, creates a <code>SqlFpcServiceFacade</code> to communicate with the FPC engine and obtain the coverage rules
     * and reads the database schema in order to apply the rules to the elements of the schema.
     *
     * @param db the database where the test case will be applied
     * @param schema the <code>SchemaReaderJdbcData</code> to access database schema information
     */
    public CoverageRulesProcessor(Data db, SchemaReaderJdbcData schema) {
        this.db = db;
        this.reader = schema;
        this.writer = new SchemaWriterXml(reader);
        this.facade = new SqlFpcServiceFacade();
        // The schema is written into writer only here, so later calls to getCoverageRules send
        // this snapshot and do not see later schema changes.
        this.reader.readAndWriteSchema(writer, true, false);
    }

    /**
     * Obtains the XML document with the rules to be considered in the selected coverage algorithm for the given query.
     *
     * @param query the SQL string given by the tester
     * @param options set of parameters used to form the coverage rules
     * @return  a <code>String</code> with the coverage rules XML document
     */
    public String getCoverageRules(String query, String options) {
         // Each call passes the same writer text, so the schema is not read again.
         return this.facade.getRulesXml(query, writer.toString(), options);
    }

}
