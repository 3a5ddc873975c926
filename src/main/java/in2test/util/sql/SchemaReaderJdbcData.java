/*
 * Resolves, once in the constructor, the catalog and schema to read and the catalog and schema
 * filters passed to every DatabaseMetaData call, then answers the base reader's hooks from them:
 * table names, and for one table its columns, primary key in key order, outgoing foreign keys (and
 * incoming ones when useIncomingFKs is set), plus the check constraints queried from
 * information_schema. Each table read lists the tables again to find the name as stored before
 * asking for its details. SQL failures are rethrown as DataException.
 */
package in2test.util.sql;

import in2test.util.dbms.DbmsType;
import in2test.util.schema.SchemaReaderAbstract;
import in2test.util.schema.SchemaTableIdentifier;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the tables of a catalog and schema of a live database through the JDBC metadata. An empty
 * catalog or schema means the current one of the connection. In the MySQL family, where a database
 * is both, the database is the schema (and the JDBC catalog): either name given selects it.
 */
public class SchemaReaderJdbcData extends SchemaReaderAbstract
   {
   private final Data db;
   private final String jdbcCatalog;
   private final String jdbcSchema;

   public SchemaReaderJdbcData(Data db, String catalog, String schema)
      {
      this.db = db;
      try
         {
         Connection conn = db.getConnection();
         if (db.getDbmsType().isMySQL())
            {
            // The first non-empty of schema, catalog and the connection's current catalog becomes
            // the schema, and it is passed as the JDBC catalog with no schema filter. For example,
            // catalog "shop" with schema "" reads database "shop".
            this.schema = !"".equals(schema) ? schema : !"".equals(catalog) ? catalog : nonNull(conn.getCatalog());
            jdbcCatalog = this.schema;
            jdbcSchema = null;
            }
         else
            {
            this.catalog = !"".equals(catalog) ? catalog : nonNull(conn.getCatalog());
            this.schema = !"".equals(schema) ? schema : nonNull(conn.getSchema());
            // An empty name becomes null so the metadata calls do not filter on it; in JDBC a ""
            // pattern would match only objects without a catalog or schema.
            jdbcCatalog = this.catalog.equals("") ? null : this.catalog;
            jdbcSchema = this.schema.equals("") ? null : this.schema;
            }
         }
      catch (SQLException e)
         {
         throw new DataException("SchemaReaderJdbcData", e.getMessage(), e);
         }
      }

   private static String nonNull(String s)
      {
      // Turns the null that JDBC gives for an absent catalog, schema or default into "", which the
      // rest of the code compares against.
      return s == null ? "" : s;
      }

   @Override
   public DbmsType getDbmsType()
      {
      return db.getDbmsType();
      }

   @Override
   protected List<String> readTableNames(boolean includeViews)
      {
      // The names keep the order the driver returns, since readTables fills a LinkedHashMap.
      return new ArrayList<>(readTables(includeViews).keySet());
      }

   /**
    * The tables (and views) of the schema: name and whether it is a view.
    */
   private Map<String, Boolean> readTables(boolean includeViews)
      {
      Map<String, Boolean> tables = new LinkedHashMap<>();
      String[] types = includeViews ? new String[] { "TABLE", "VIEW" } : new String[] { "TABLE" };
      try (ResultSet rs = db.getConnection().getMetaData().getTables(jdbcCatalog, jdbcSchema, "%", types))
         {
         // The value is true when TABLE_TYPE is VIEW in any case; a name returned twice keeps only
         // its last type.
         while (rs.next())
            tables.put(rs.getString("TABLE_NAME"), "VIEW".equalsIgnoreCase(rs.getString("TABLE_TYPE")));
         }
      catch (SQLException e)
         {
         throw new DataException("SchemaReaderJdbcData.readTableNames", e.getMessage(), e);
         }
      return tables;
      }

   @Override
   protected Table readTableMetadata(String tableName)
      {
      // Views are included so a view can also be read by name. The exact name wins; otherwise the
      // first name equal ignoring case is used, so "orders" finds a stored "ORDERS". With no match
      // the result is null.
      Map<String, Boolean> tables = readTables(true);
      String name = tables.containsKey(tableName) ? tableName : null;
      for (String n : tables.keySet())
         if (name == null && n.equalsIgnoreCase(tableName))
            name = n;
      if (name == null)
         return null;
      try
         {
         DatabaseMetaData md = db.getConnection().getMetaData();
         Table t = new Table(name, tables.get(name), getDbmsType());
         try (ResultSet rs = md.getColumns(jdbcCatalog, jdbcSchema, name, "%"))
            {
            // The table argument is a pattern in which _ matches any character, so "A_B" could
            // also return columns of "AXB"; only rows of the exact table are kept.
            while (rs.next())
               if (name.equals(rs.getString("TABLE_NAME")))
                  t.getColumns().add(readColumn(rs));
            }
         try (ResultSet rs = md.getPrimaryKeys(jdbcCatalog, jdbcSchema, name))
            {
            // Sorting by KEY_SEQ keeps a composite key in its declared order; a key column with no
            // matching read column is skipped.
            Map<Integer, String> keys = new TreeMap<>();
            while (rs.next())
               keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            for (String k : keys.values())
               for (Column c : t.getColumns())
                  if (c.getColName().equals(k))
                     t.getKeyColumns().add(c);
            }
         try (ResultSet rs = md.getImportedKeys(jdbcCatalog, jdbcSchema, name))
            {
            readForeignKeys(rs, t.getFKs(), t);
            }
         if (useIncomingFKs)
            try (ResultSet rs = md.getExportedKeys(jdbcCatalog, jdbcSchema, name))
               {
               // Incoming keys get no from-table here, since their rows describe other tables.
               readForeignKeys(rs, t.getIncomingFKs(), null);
               }
         return t;
         }
      catch (SQLException e)
         {
         throw new DataException("SchemaReaderJdbcData.readTable", e.getMessage(), e);
         }
      }

   private Column readColumn(ResultSet rs) throws SQLException
      {
      int type = rs.getInt("DATA_TYPE");
      String typeName = rs.getString("TYPE_NAME");
      String genericType;
      switch (type)
         {
         case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
         case Types.DECIMAL: case Types.NUMERIC: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
            genericType = "NUMBER"; break;
         case Types.CHAR: case Types.NCHAR:
            genericType = "CHAR"; break;
         case Types.VARCHAR: case Types.NVARCHAR:
            genericType = "VARCHAR"; break;
         case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
            genericType = "DATE"; break;
         // Any other type uses the database's own type name in upper case, so a column of type
         // "text" gets the generic type "TEXT".
         default:
            genericType = typeName.toUpperCase();
         }
      // Only types whose DDL takes a length or precision keep the size, and only exact numbers keep
      // the decimal digits.
      boolean sized = genericType.equals("CHAR") || genericType.equals("VARCHAR") || type == Types.BINARY || type == Types.VARBINARY || type == Types.DECIMAL || type == Types.NUMERIC;
      // For example NUMERIC(10,2) gives size 10 and 2 decimals, VARCHAR(30) gives 30 and 0, and
      // INTEGER gives 0 and 0.
      boolean decimals = type == Types.DECIMAL || type == Types.NUMERIC;
      // Not null holds only for columnNoNulls, so an unknown nullability counts as nullable;
      // autoincrement holds only for "YES"; a missing default becomes "".
      return new Column(rs.getString("COLUMN_NAME"), typeName, genericType, sized ? rs.getInt("COLUMN_SIZE") : 0, decimals ? rs.getInt("DECIMAL_DIGITS") : 0,
            rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls, "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")), nonNull(rs.getString("COLUMN_DEF")));
      }

   /**
    * Adds to fks one ForeignKey per constraint of a getImportedKeys or getExportedKeys result.
    */
   private void readForeignKeys(ResultSet rs, List<ForeignKey> fks, Table fromTable) throws SQLException
      {
      // A key of several columns comes as one row per column; rows are grouped by FK table and
      // FK_NAME, so one constraint name used on two tables stays two keys, and the from and to
      // column lists are filled pairwise in row order.
      Map<String, ForeignKey> byName = new LinkedHashMap<>();
      while (rs.next())
         {
         String fkTable = rs.getString("FKTABLE_NAME");
         String key = fkTable + "." + rs.getString("FK_NAME");
         ForeignKey fk = byName.get(key);
         if (fk == null)
            {
            // The identifiers are not normalized, keeping the names as the database reports them,
            // with a null catalog or schema read as "".
            SchemaTableIdentifier from = new SchemaTableIdentifier(nonNull(rs.getString("FKTABLE_CAT")), nonNull(rs.getString("FKTABLE_SCHEM")), fkTable, false);
            SchemaTableIdentifier to = new SchemaTableIdentifier(nonNull(rs.getString("PKTABLE_CAT")), nonNull(rs.getString("PKTABLE_SCHEM")), rs.getString("PKTABLE_NAME"), false);
            fk = new ForeignKey(rs.getString("FK_NAME"), from, to, fromTable, rs.getInt("UPDATE_RULE"), rs.getInt("DELETE_RULE"));
            byName.put(key, fk);
            fks.add(fk);
            }
         fk.getFromColumnNames().add(rs.getString("FKCOLUMN_NAME"));
         fk.getToColumnNames().add(rs.getString("PKCOLUMN_NAME"));
         }
      }

   @Override
   protected List<String[]> readCheckConstraints(Table table)
      {
      // Constraint names are unique per table in MariaDB (a column check is named after its
      // column), so there the constraints are matched by table too.
      String sql = "select cc.constraint_name, cc.check_clause from information_schema.table_constraints tc"
            + " inner join information_schema.check_constraints cc on cc.constraint_schema=tc.constraint_schema and cc.constraint_name=tc.constraint_name"
            + (getDbmsType().isMySQL() ? " and cc.table_name=tc.table_name" : "")
            + " where tc.constraint_type='CHECK' and tc.table_schema=? and tc.table_name=? order by cc.constraint_name";
      List<String[]> checks = new ArrayList<>();
      try (PreparedStatement ps = db.getConnection().prepareStatement(sql))
         {
         // The schema resolved in the constructor and the stored table name are bound here, so in
         // the MySQL family the database name is compared with table_schema. Each result is a pair
         // of constraint name and check clause, ordered by name.
         ps.setString(1, schema);
         ps.setString(2, table.getName());
         try (ResultSet rs = ps.executeQuery())
            {
            while (rs.next())
               checks.add(new String[] { rs.getString(1), rs.getString(2) });
            }
         }
      catch (SQLException e)
         {
         throw new DataException("SchemaReaderJdbcData.readCheckConstraints", e.getMessage(), e);
         }
      return checks;
      }
   }
