package in2test.util.schema;

import in2test.util.dbms.DbmsType;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the metadata of the tables of a database schema: the last table read is the current
 * table. Holds the types that describe a table, its columns and its foreign keys.
 */
public interface SchemaReader
   {
   /**
    * Reads a table, whatever the case its name is given in, and makes it the current table. If it
    * does not exist, throws when throwIfNotFound, else returns null.
    */
   Table readTable(String tableName, boolean throwIfNotFound);

   /**
    * Reads a table as readTable(tableName, true) does.
    */
   Table readTable(String tableName);

   Table getCurrentTable();

   DbmsType getDbmsType();

   /**
    * A table or view: its columns in table order, its primary key columns, its foreign keys and
    * (when the reader is asked for them) the foreign keys of other tables that reference it.
    */
   public static class Table
      {
      private final String name;
      final boolean view;
      private final DbmsType dbms;
      private final List<Column> columns = new ArrayList<>();
      private final List<Column> keyColumns = new ArrayList<>();
      private final List<ForeignKey> fks = new ArrayList<>();
      private final List<ForeignKey> incomingFKs = new ArrayList<>();

      public Table(String name, boolean isView, DbmsType dbms)
         {
         this.name = name;
         this.view = isView;
         this.dbms = dbms;
         }

      /**
       * The name as the database stores it, not qualified.
       */
      public String getName()
         {
         return name;
         }

      public List<Column> getColumns()
         {
         return columns;
         }

      public List<Column> getKeyColumns()
         {
         return keyColumns;
         }

      public List<ForeignKey> getFKs()
         {
         return fks;
         }

      public List<ForeignKey> getIncomingFKs()
         {
         return incomingFKs;
         }

      public boolean hasAutoincrementColumns()
         {
         for (Column c : columns)
            if (c.autoincrement)
               return true;
         return false;
         }
      }

   /**
    * A column. Besides the type name of the database it keeps a generic type: NUMBER, CHAR,
    * VARCHAR, DATE, or the type name in upper case for any other. The size and decimal digits are
    * those a DDL type takes (e.g. varchar(20), decimal(10,2)) and 0 for types that take none.
    */
   public static class Column
      {
      private final String colName;
      private final String dataType;
      final String genericType;
      private final int colSize;
      private final int decimalDigits;
      final boolean notNull;
      final boolean autoincrement;
      final String defaultValue;

      public Column(String colName, String dataType, String genericType, int colSize, int decimalDigits, boolean notNull, boolean autoincrement, String defaultValue)
         {
         this.colName = colName;
         this.dataType = dataType;
         this.genericType = genericType;
         this.colSize = colSize;
         this.decimalDigits = decimalDigits;
         this.notNull = notNull;
         this.autoincrement = autoincrement;
         this.defaultValue = defaultValue;
         }

      public String getColName()
         {
         return colName;
         }

      public String getDataType()
         {
         return dataType;
         }

      public int getColSize()
         {
         return colSize;
         }

      public int getDecimalDigits()
         {
         return decimalDigits;
         }
      }

   /**
    * A foreign key constraint: the columns of the referencing (from) table, aligned by index with
    * the columns of the referenced (to) table, and the update and delete rules (as in
    * DatabaseMetaData.getImportedKeys).
    */
   public static class ForeignKey
      {
      private final String name;
      private final SchemaTableIdentifier fromTableId;
      private final SchemaTableIdentifier toTableId;
      private Table fromTable;
      private final int updateRule;
      private final int deleteRule;
      private final List<String> fromColumnNames = new ArrayList<>();
      private final List<String> toColumnNames = new ArrayList<>();

      /**
       * fromTable may be null when the key is read from the referenced table.
       */
      public ForeignKey(String name, SchemaTableIdentifier fromTableId, SchemaTableIdentifier toTableId, Table fromTable, int updateRule, int deleteRule)
         {
         this.name = name;
         this.fromTableId = fromTableId;
         this.toTableId = toTableId;
         this.fromTable = fromTable;
         this.updateRule = updateRule;
         this.deleteRule = deleteRule;
         }

      public String getName()
         {
         return name;
         }

      public SchemaTableIdentifier getFromTableIdentifier()
         {
         return fromTableId;
         }

      public SchemaTableIdentifier getToTableIdentifier()
         {
         return toTableId;
         }

      public String getFromTableShortName()
         {
         return fromTableId.getTab();
         }

      public String getToTableShortName()
         {
         return toTableId.getTab();
         }

      public Table getFromTable()
         {
         return fromTable;
         }

      public void setFromTable(Table t)
         {
         fromTable = t;
         }

      public List<String> getFromColumnNames()
         {
         return fromColumnNames;
         }

      public List<String> getToColumnNames()
         {
         return toColumnNames;
         }

      /**
       * The join condition: each column of the from table (named fromAlias) equals the aligned
       * column of the to table (named toAlias), e.g. "o.cust=c.id and o.shop=c.shop".
       */
      public String getOnCondition(String fromAlias, String toAlias)
         {
         StringBuilder sb = new StringBuilder();
         for (int i = 0; i < fromColumnNames.size(); i++)
            sb.append(i == 0 ? "" : " and ").append(fromAlias + "." + fromColumnNames.get(i) + "=" + toAlias + "." + toColumnNames.get(i));
         return sb.toString();
         }

      /**
       * The command that stops this key from being checked on the from table of the destination
       * schema (destination is "CAT.SCH" or "SCH"). The MySQL family can't disable a key, so it is
       * dropped, and added again by getEnableForeignKeyCommand.
       */
      public String getDisableForeignKeyCommand(String destination)
         {
         DbmsType dbms = fromTable.dbms;
         String alter = "ALTER TABLE " + destination + "." + fromTable.getName();
         if (dbms.isSQLServer())
            return alter + " NOCHECK CONSTRAINT " + name;
         if (dbms.isOracle())
            return alter + " DISABLE CONSTRAINT " + name;
         return alter + " DROP " + (dbms.isMySQL() ? "FOREIGN KEY " : "CONSTRAINT ") + name;
         }

      /**
       * The command that checks this key again, which fails if the rows do not satisfy it.
       */
      public String getEnableForeignKeyCommand(String destination)
         {
         DbmsType dbms = fromTable.dbms;
         String alter = "ALTER TABLE " + destination + "." + fromTable.getName();
         if (dbms.isSQLServer())
            return alter + " WITH CHECK CHECK CONSTRAINT " + name;
         if (dbms.isOracle())
            return alter + " ENABLE CONSTRAINT " + name;
         return alter + " ADD CONSTRAINT " + name + " FOREIGN KEY (" + String.join(",", fromColumnNames) + ") REFERENCES "
               + destination + "." + toTableId.getTab() + " (" + String.join(",", toColumnNames) + ")"
               + rule(" ON UPDATE", updateRule) + rule(" ON DELETE", deleteRule);
         }

      private static String rule(String event, int rule)
         {
         if (rule == DatabaseMetaData.importedKeyCascade)
            return event + " CASCADE";
         if (rule == DatabaseMetaData.importedKeySetNull)
            return event + " SET NULL";
         if (rule == DatabaseMetaData.importedKeySetDefault)
            return event + " SET DEFAULT";
         return "";
         }
      }
   }
