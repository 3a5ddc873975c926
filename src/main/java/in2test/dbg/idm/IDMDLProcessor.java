package in2test.dbg.idm;

import in2test.util.In2testException;
import in2test.util.Str;
import in2test.util.StrCI;
import in2test.util.dbms.DbmsType;
import in2test.util.schema.SchemaReader;
import in2test.util.sql.Data;
import in2test.util.sql.DataException;
import in2test.util.sql.SchemaReaderJdbcData;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* IDMDLProcessor generates the SQL commands that generates the IDM Schema. Also generates the SQL commands
* to drop the IDM Schema and to load data into the IDM schema.
* It can generate all the SQL commands that can reproduce a previously generated schema
* and its population. To achieve this, the processor remembers the table structure at every moment and
* writes the new IDM Schema objects into the UI_LEVEL_REFERENCE.
*/
public class IDMDLProcessor {
    private IDMParser parser;
    private Data db;
    private DbmsType dbType;
    private SchemaReaderJdbcData schema;
    /**
     * Most databases drop a foreign key with "drop constraint NAME"; MySQL needs "drop foreign key
     * NAME".
     */
    private String DROP_FK_SYNTAX = "constraint";
    private List virtualFKs;
    /**
     * Keeps every command run by populate across calls, so a sentence already sent in an earlier
     * call is skipped.
     */
    private List populationHistory;

    public IDMDLProcessor(IDMParser parser, Data db, SchemaReaderJdbcData schema) {
        this.parser = parser;
        this.db = db;
        this.dbType = this.db.getDbmsType();
        this.schema = schema;
        virtualFKs = new ArrayList();
        populationHistory = new ArrayList();
        if (dbType.isMySQL())
            DROP_FK_SYNTAX = "foreign key";
    }

    /**
     * Generates all the SQL commands that generate Schema and UIs data of the current IDM file through the JDBC connection given
     * at the construction of the IDMParser. Also generates the virtual keys found.
     */
    public void generate() {
        // drop tables
        dropTables();
        // creates the IDM Schema in the database
        createTables();
        // creates the index on the IDM tables
        createIndex();
    }

    /**
     * Generates all the SQL commands that load the population data of the current IDM file through the JDBC connection given
     * at the construction of the IDMParser. It can receive the previous population sentences and only generate the news typed by the user
     * in the ID table.
     */
    public void populate(List input) {
        // A command containing "--" anywhere is skipped as a whole, not just trimmed at the
        // marker.
        String patternStr = "--.*";
        Pattern pattern = Pattern.compile(patternStr);
        String currentCommand = null;

        // create the script
        for (int i = 0; i < input.size(); i++) {
            currentCommand = (String)input.get(i);
            Matcher matcher = pattern.matcher(currentCommand);
            if ((!matcher.find()) && (!StrCI.isIn(currentCommand, populationHistory))) {
                // The command is recorded before it runs, so one that fails is still in the
                // history and is skipped if sent again.
                populationHistory.add(currentCommand);
                try {
                    // removes a semicolon if exists
                    currentCommand = currentCommand.trim();
                    // Only one trailing semicolon is removed, and only after trimming; for example
                    // "insert ...;  " becomes "insert ...".
                    if (currentCommand.endsWith(";"))
                        currentCommand = currentCommand.substring(0, currentCommand.length()-1);
                    // executes the sentence
                    db.execute(currentCommand);
                } catch (DataException e) {
                    // i is the zero-based index in input, not a line number in the user's file.
                    throw new In2testException("IDMDLProcessor.populate", "Error executing sentence in line " + i + ":\n" + e.getMessage());
                }
            }
        }
    }

    /**
     * Foreign keys of every recorded table are dropped in a first pass, so a table referenced by
     * another can be dropped in the second pass.
     */
    private void dropAllUIObjects() {
        String sql = "select * from " + IDMParser.UILevelReferenceTableName;
        ResultSet rs = db.query(sql);
        // delete all the constraints of each table in the UI Level Reference Table
        try {
            while(rs.next()) {
                String tableName = rs.getString("table_name");
                SchemaReader.Table current = schema.readTable(tableName);
                List fks = current.getFKs();
                for (int ii = 0; ii < fks.size(); ii++) {
                    String name = ((SchemaReader.ForeignKey)fks.get(ii)).getName();
                    String ddl = "alter table " + current.getName() + " drop " + DROP_FK_SYNTAX + " " + name;
                    db.execute(ddl, false);
                }
            }
        } catch (Exception e) {
            throw new In2testException("IDMDLProcessor.dropAllUIObjects, drop UI Level constraints:\n", e.getMessage());
        } finally {
            Data.closeResultSet(rs);
        }

        // delete and drop all the tables in the UI Level Reference Table
        rs = db.query(sql);
        try {
            while(rs.next()) {
                String tableName = rs.getString("table_name");
                db.execute("drop table " + tableName, false);
            }
        } catch (Exception e) {
            throw new In2testException("IDMDLProcessor.dropAllUIObjects, drop UI Level tables:\n", e.getMessage());
        } finally {
            Data.closeResultSet(rs);
        }

        // clean UI_LEVEL_REFERENCE table
        cleanUILevelReferenceTable();
    }

    /**
     * The reference table must exist before dropAllUIObjects queries it; on a first run it is
     * created empty, so nothing is dropped.
     */
    private void dropTables() {
        // dont create if the table already exists
        if (!existsUILevelReferenceTable())
            createUILevelReferenceTable();

        // drop all the UI Level created Tables and clean the UI_LEVEL_REFERENCE table
        dropAllUIObjects();
    }

    private void createTables() {
        List commands = getSQLCreateTables();
        for (int i = 0; i < commands.size(); i++) {
            String current = (String)commands.get(i);
            String[] chunks = current.split(" ");
            // Relies on getSQLCreateTables building "create table NAME (...", so the third
            // space-separated token is the name; "create table UI_TESTCASE (" gives "UI_TESTCASE".
            String tableName = chunks[2];

            // creates the table
            try {
                db.execute((String)commands.get(i), true);
            } catch (DataException e) {
                throw new In2testException("IDMDLProcessor.createTables:\n", e.getMessage());
            }
            // A table is recorded only after its create succeeds, and UI_TESTCASE is recorded too,
            // so the next generate drops all of them.
            addToUILevelReferenceTable(tableName);
        }
    }

    private void createIndex() {
        List commands = getSQLCreateIndex();
        String command = null;

        // creates all the indices referred in the IDM file
        try {
            for (int i = 0; i < commands.size(); i++) {
                command = (String)commands.get(i);
                db.execute(command, true);
            }
        } catch (DataException e) {
            throw new In2testException("IDMDLProcessor.createIndex: " + command + "\n", e.getMessage());
        }
    }

    /**
     * Existence is inferred from readTable not throwing, so any exception counts as "absent".
     */
    private boolean existsUILevelReferenceTable() {
        boolean success = false;
        try {
            schema.readTable(IDMParser.UILevelReferenceTableName, true);
            success = true;
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    private void createUILevelReferenceTable() {
        StringBuffer ddl = new StringBuffer();
        ddl.append("create table ").append(IDMParser.UILevelReferenceTableName);
        ddl.append("(");
        // Recorded table names are limited to 50 characters, and each name can be recorded once.
        ddl.append("table_name varchar(50) not null, primary key(table_name)");
        ddl.append(")");
        db.execute(ddl.toString());
    }

    private void addToUILevelReferenceTable(String tableName) {
        String ddl = "insert into " + IDMParser.UILevelReferenceTableName + " values('" + tableName + "')";
        try {
            // A failed insert is ignored, for example a duplicate key when the name is already
            // recorded.
            db.execute(ddl);
        } catch (DataException e) {
            // ignore the error and keep working...
        }
    }

    private void cleanUILevelReferenceTable() {
        String ddl = "delete from " + IDMParser.UILevelReferenceTableName;
        db.execute(ddl);
    }

    /**
     * A simple type has the type name as first child and an optional length as second; "varchar"
     * with length 20 gives "varchar(20)". A reference is looked up in the database schema first,
     * then at UI level.
     */
    private String getSQLType(XNode xn) {
        StringBuffer type = new StringBuffer();
        SchemaReader.Table table;
        List columns;

        if(schema==null)
            throw new In2testException("IDMDLProcessor.getSQLType", "SchemaReader is null");

        if (xn.getAttribute("type").equals("simple")) {
            type.append(xn.firstChild().value());
            XNode length = xn.firstChild().nextSibling();
            // with length
            if (length != null)
                type.append("(").append(length.firstChild().value()).append(")");
        } else {
            // reference to other column of other element
            String tableName = xn.firstChild().firstChild().nextSibling().firstChild().value(); // from
            String columnName = xn.firstChild().firstChild().value(); // attribute

            // search in the current schema and db level
            XNode match = null;
            if (parser.existsOnDBSchema(schema, tableName, columnName)) {
                table = schema.getCurrentTable();
                columns = table.getColumns();
                boolean success = false;
                for (int i = 0; i < columns.size(); i++) {
                    SchemaReader.Column column = (SchemaReader.Column)columns.get(i);
                    if (StrCI.equals(column.getColName(), columnName)) {
                        type.append(column.getDataType());
                        // A size of 0 gives just the type name. Decimal digits are added only with
                        // a size, so size 10 with 2 digits gives "(10,2)".
                        if (column.getColSize() > 0) {
                            type.append("(").append(column.getColSize());
                            if (column.getDecimalDigits() > 0)
                                type.append(",").append(column.getDecimalDigits());
                            type.append(")");
                        }
                        success = true;
                        break;
                    }
                }
                if (! success) {
                    throw new In2testException("IDMDLProcessor.getSQLType",
                         "Referenced data type " + tableName + "." + columnName + " not defined in database");
                }
            } else if ((match = parser.existsOnUILevelSchema(tableName, columnName)) != null) {
                // The type of the referenced UI-level column is resolved the same way, so a
                // reference to another reference is followed.
                type.append(getSQLType(match.firstChild().nextSibling().firstChild().nextSibling()));
            } else {
                throw new In2testException("IDMDLProcessor.getSQLType",
                      "Referenced data type " + tableName + "." + columnName + " not defined in UI Level");
            }
        }
        return type.toString();
    }

    /**
     * Returns a comment for the direction of a column.
     *
     * @param xn  a XNode representing the INPUT | OUTPUT | INOUT statement in the IDM file.
     * @return a comment for the direction of a column in the format: /* [IN | OUT | INOUT] * /.
     */
    public String getSQLCommentForDirection(XNode xn) {
        StringBuffer comment = new StringBuffer();
        comment.append(" /*").append(" ");
        if (xn.name().equals("direction"))
           comment.append(xn.firstChild().value());
        else
            comment.append("INPUT");
        comment.append(" */");
        return comment.toString();
    }

    /**
     * Returns a list of SQL commands to generate the indices for the IDM Schema.
     * First, generates the primary key constraints; second, it generates the foreign keys constraints.
     *
     */
    public List getSQLCreateIndex() {
        List index = new ArrayList();
        // Primary keys are created before foreign keys, because a foreign key may only reference
        // columns that already have a primary or unique key.
        List pks = getSQLCreatePK();
        List fks = getSQLCreateFK();
        for (int i = 0; i < pks.size(); i++)
            index.add(pks.get(i));
        for (int i = 0; i < fks.size(); i++)
            index.add(fks.get(i));
        return index;
    }

    private List getSQLCreatePK() {
        List pks = new ArrayList();
        StringBuffer result = new StringBuffer();
        // creates pk for UI_TESTCASE
        result.append("alter table ").append(IDMParser.TESTCASE_ENTITY_NAME);
        result.append(" add constraint ").append(IDMParser.UI_LEVEL_PK_PREFIX + IDMParser.TESTCASE_ENTITY_NAME);
        result.append(" primary key(");
        result.append(IDMParser.TESTCASE_PK_FIELD_NAME);
        result.append(")").append("\r\n");
        pks.add(result.toString());

        for (int i = 0; i < parser.getIdmCount(); i++) {
            XNode xassignment = parser.getIdmXML(i);
            XIterator xiEntity = xassignment.getIterator();
            // Each hasNext moves to the next child, which getNode then returns. This call moves
            // past the first child, so the loop below starts at the entities.
            xiEntity.hasNext();
            while (xiEntity.hasNext()) {
                List pkId = new ArrayList();
                XNode xentity = xiEntity.getNode();
                XIterator xiColumn = xentity.getIterator();
                xiColumn.hasNext();
                // The first child of an entity is its table name; the remaining children are
                // columns.
                String currentTable = xiColumn.getNode().value(); // table name
                while (xiColumn.hasNext()) {
                   XNode xcolumn = xiColumn.getNode();
                   XIterator xiColumnInfo = xcolumn.getIterator();
                   xiColumnInfo.hasNext();
                   String currentId = xiColumnInfo.getNode().value(); // column name
                   xiColumnInfo.hasNext();
                   // it is possible that the direction was not specified for the current Column
                   // we use this condition to adjust the iterator to read the correct data type
                   // if the direction is not specified, the xiColumnInfo points to the data type and
                   // it doesnt need to advance the iterator when it came the direction is specified
                   if (! xiColumnInfo.getNode().name().equals("datatype")) {
                       xiColumnInfo.hasNext();
                   }
                   xiColumnInfo.hasNext();
                   XIterator xiConstraint = xiColumnInfo.getNode().getIterator();
                   while (xiConstraint.hasNext()) {
                      // Every column with an iskey constraint joins this entity's key, in document
                      // order.
                      if (xiConstraint.getNode().name().equals("iskey"))
                          pkId.add(currentId);
                   }
               }
               result = new StringBuffer();
               result.append("alter table ").append(currentTable);
               result.append(" add constraint ").append(IDMParser.UI_LEVEL_PK_PREFIX + currentTable);
               result.append(" primary key(");
               result.append(Str.listToString(pkId, ","));
               result.append(")").append("\r\n");
               pks.add(result.toString());
            }
        }
        return pks;
    }

    private List getSQLCreateFK() {
        List fks = new ArrayList();
        for (int i = 0; i < parser.getIdmCount(); i++) {
            XNode xassignment = parser.getIdmXML(i);
            XIterator xiEntity = xassignment.getIterator();
            xiEntity.hasNext();
            while (xiEntity.hasNext()) {
                String currentTableName = xiEntity.getNode().firstChild().value();

                XNode xcurrentEntity = xiEntity.getNode();
                XIterator xiColumn = xcurrentEntity.getIterator("column", "", "");
                // References to the same target table are grouped into one composite key. For
                // example, a→T.x and b→T.y give "foreign key(a,b) references T(x,y)".
                List refTablesHistory = new ArrayList();
                List currentEntityFKs = new ArrayList();

                while (xiColumn.hasNext()) {
                   String currentFieldName = xiColumn.getNode().firstChild().value();

                   XIterator xiColumnConstraints = xiColumn.getNode().getIterator("constraints","","");
                   while (xiColumnConstraints.hasNext()) {
                       XIterator xiReferences = xiColumnConstraints.getNode().getIterator("references", "", "");
                       while (xiReferences.hasNext()) {
                           String refField = xiReferences.getNode().firstChild().firstChild().value(); // refField
                           String refTable = xiReferences.getNode().firstChild().firstChild().nextSibling().firstChild().value(); // refTable
                           // search in the history
                           if (! Str.isIn(refTable, refTablesHistory)) {
                               IDMKey newIDMKey = new IDMKey(null, new ArrayList(), currentTableName, new ArrayList(), refTable);
                               newIDMKey.fromColumnNames.add(currentFieldName);
                               newIDMKey.toColumnNames.add(refField);
                               currentEntityFKs.add(newIDMKey);
                               refTablesHistory.add(refTable);
                           } else {
                               for (int j = 0; j < currentEntityFKs.size(); j++) {
                                   IDMKey currentIDMKey = (IDMKey)currentEntityFKs.get(j);
                                   if (StrCI.equals(refTable, currentIDMKey.toTable)) {
                                       currentIDMKey.fromColumnNames.add(currentFieldName);
                                       currentIDMKey.toColumnNames.add(refField);
                                       break;
                                   }
                               }
                           }
                       }
                   }
               }
               // checks the references if they are defined in the Schema
               for (int k = 0; k < currentEntityFKs.size(); k++) {
                  IDMKey currentIDMKey = (IDMKey)currentEntityFKs.get(k);
                  for (int r = 0; r < currentIDMKey.toColumnNames.size(); r++) {
                      String currentToField = (String)currentIDMKey.toColumnNames.get(r);
                      // if is not on database level then throw an exception
                      if (! parser.existsOnDBSchema(schema, currentIDMKey.toTable, currentToField)) {
                          throw new In2testException("IDMDLProcessor.getSQLCreateFK", "Foreign key referenced field not defined");
                      }
                  }
                  // if the needed information is on UI Level the key will be virtual
                  // it belongs U.I and D.B , it doesnt belongs just D.B
                  if ((parser.existsOnUILevelSchema(currentIDMKey.fromTable, "") != null) &&
                     (parser.existsOnUILevelSchema(currentIDMKey.toTable, "") == null) &&
                     (! StrCI.equals(currentIDMKey.toTable, IDMParser.TESTCASE_ENTITY_NAME)))
                     currentIDMKey.isVirtual = true;
                  // builds the FK constraint
                  String constraint = buildConstraint(currentIDMKey, k);
                  if (constraint != null)
                      fks.add(constraint);
               }
            }
        }
        return fks;
    }

    private String buildConstraint(IDMKey key, int counter) {
        StringBuffer result = new StringBuffer();
        if (key.isVirtual) {
            key.name = IDMParser.UI_LEVEL_VK_PREFIX + counter + "_" + key.fromTable;
            // virtualFKs is never cleared, so each call of getSQLCreateFK appends the virtual keys
            // again.
            virtualFKs.add(key);
            return null;
        } else {
            key.name = IDMParser.UI_LEVEL_FK_PREFIX + counter + "_" + key.fromTable;
        }

        result = new StringBuffer();
        result.append("alter table ").append(key.fromTable);
        result.append(" add constraint ").append(key.name);
        result.append(" foreign key(");
        result.append(Str.listToString(key.fromColumnNames, ","));
        result.append(")");
        result.append(" references ").append(key.toTable).append("(");
        result.append(Str.listToString(key.toColumnNames, ","));
        result.append(")").append("\r\n");

        return result.toString();
    }

    /**
     * Returns a list of SQL commands to drop the IDM Schema.
     *
     */
    public List getSQLDropTables() {
        List tables = new ArrayList();
        // drops the interfaces tables
        for (int i = 0; i < parser.getIdmCount(); i++) {
            XNode xassignment = parser.getIdmXML(i);
            XIterator xiEntity = xassignment.getIterator();
            xiEntity.hasNext();
            while (xiEntity.hasNext()) {
                XNode xentity = xiEntity.getNode();
                StringBuffer result = new StringBuffer();
                // Entity tables are dropped before UI_TESTCASE.
                result.append("drop table ");
                result.append(xentity.firstChild().value()).append("\r\n");
                tables.add(result.toString());
            }
        }
        // drops the testcase table
        StringBuffer result = new StringBuffer();
        result.append("drop table ").append(IDMParser.TESTCASE_ENTITY_NAME).append("\r\n");
        tables.add(result.toString());
        return tables;
    }

    /**
     * Returns a list of SQL commands to create the IDM Schema.
     *
     */
    public List getSQLCreateTables() {
        List tables = new ArrayList();
        // creates the table of each interface
        for (int i = 0; i < parser.getIdmCount(); i++) {
            XNode xassignment = parser.getIdmXML(i);
            XIterator xiEntity = xassignment.getIterator();
            xiEntity.hasNext();
            while (xiEntity.hasNext()) {
                XNode xentity = xiEntity.getNode();
                StringBuffer result = new StringBuffer();
                result.append("create table ");
                result.append(xentity.firstChild().value());
                result.append(" (");
                XIterator xiColumn = xentity.getIterator();
                xiColumn.hasNext();
                while (xiColumn.hasNext()) {
                   String directionComment = null;
                   boolean notNullAdded = false;
                   XNode xColumn = xiColumn.getNode();
                   XIterator xiColumnInfo = xColumn.getIterator();
                   xiColumnInfo.hasNext();
                   result.append(xiColumnInfo.getNode().value());
                   xiColumnInfo.hasNext();
                   directionComment = getSQLCommentForDirection(xiColumnInfo.getNode());
                   // it is possible that the direction was not specified for the current Column
                   // we use this condition to adjust the iterator to read the correct data type
                   // if the direction is not specified, the xiColumnInfo points to the data type and
                   // it doesnt need to advance the iterator when the direction is specified
                   if (! xiColumnInfo.getNode().name().equals("datatype")) {
                       xiColumnInfo.hasNext();
                   }
                   result.append(" ").append(getSQLType(xiColumnInfo.getNode()));
                   xiColumnInfo.hasNext();
                   XIterator xiConstraintInfo = xiColumnInfo.getNode().getIterator();
                   while (xiConstraintInfo.hasNext()) {
                       // field not null  in constraints
                       if (StrCI.equals(xiConstraintInfo.getNode().name(), "nullable") &&
                           xiConstraintInfo.getNode().firstChild().value().equals("false")) {
                           result.append(" ").append("not null");
                           notNullAdded = true;
                       }
                       // field is a primay key in constraints
                       // is necesarry for update sqlserver
                       if (dbType.isSQLServer() &&
                           StrCI.equals(xiConstraintInfo.getNode().name(), "iskey")) {
                           // Avoids a second "not null" when nullable=false came earlier in the
                           // same column.
                           if (notNullAdded == false)
                               result.append(" ").append("not null");
                       }
                   }

                   if (xColumn.nextSibling() != null) {
                       result.append(directionComment).append(",");
                   } else {
                       result.append(directionComment);
                   }
               }
               result.append(")").append("\r\n");
               tables.add(result.toString());
           }
        }

        // creates UI_TESTCASE table
        StringBuffer result = new StringBuffer();
        result.append("create table ").append(IDMParser.TESTCASE_ENTITY_NAME);
        result.append(" (");
        // Fixed test case table, always created last and given its tc_id key in getSQLCreatePK.
        result.append(IDMParser.TESTCASE_ID_FIELD);
        result.append(IDMParser.TESTCASE_COMMENTS_FIELD);
        result.append(")").append("\r\n");
        tables.add(result.toString());
        return tables;
    }

    /**
     * Returns a string with the SQL script of the Schema generated from
     * the current IDM file.
     */
    public String getIdmSQL(EnumSet part) {
        StringBuffer result = new StringBuffer();
        // ALL selects every part. Parts always come in drop, create, index order, whatever the set
        // holds.
        if (part.contains(IDMParser.SQLScript.DROP) || part.contains(IDMParser.SQLScript.ALL))
            result.append(Str.listToString(getSQLDropTables(), ""));
        if (part.contains(IDMParser.SQLScript.CREATE) || part.contains(IDMParser.SQLScript.ALL))
            result.append(Str.listToString(getSQLCreateTables(), ""));
        if (part.contains(IDMParser.SQLScript.INDEX) || part.contains(IDMParser.SQLScript.ALL))
            result.append(Str.listToString(getSQLCreateIndex(), ""));

        return result.toString();
    }

    /**
     * Obtains the virtualFks object that contains the references to fail
     * when inner join is used to browse the model
     * that have not the necessary information at D.B Level
     * @return IDMDLProcessor's attribute virtualFKs.
     */
    public List getVirtualFKs() {
        // Returns the live list, which grows each time foreign keys are generated.
        return virtualFKs;
    }
}
