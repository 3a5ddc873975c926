package in2test.util.schema;

import in2test.util.Chars;

import java.io.StringWriter;

/**
 * Builds a schema document through hooks called for each table: beginWriteTable, writeColumn for
 * each column, writeCheckConstraint for each check, endWriteTable; toString gives the document.
 * The attributes are formatted by getKeyValue, which subclasses override for other formats; the
 * base form is XML (key="value").
 */
public abstract class SchemaWriter
   {
   protected StringWriter sw = new StringWriter();
   protected String catalog = "";
   protected String schema = "";
   /** Name of the DBMS, "" if unknown. */
   protected String dbms = "";

   public SchemaWriter()
      {
      }

   /**
    * Takes the catalog, schema and DBMS of the reader.
    */
   public SchemaWriter(SchemaReaderAbstract sr)
      {
      this(sr.getCatalog(), sr.getSchema(), sr.getDbmsType().toString());
      }

   public SchemaWriter(String catalog, String schema, String dbmsName)
      {
      this.catalog = catalog;
      this.schema = schema;
      this.dbms = dbmsName;
      }

   public abstract void beginWriteTable(String tabName, boolean isView);

   /**
    * Writes a column. colType is the generic type (NUMBER, CHAR, VARCHAR, DATE or other),
    * colDataType the type name of the database, which is the one written as the column type;
    * foreignKey is "TABLE.COLUMN" or "", checkIn a list such as "('Y','N')" or "".
    */
   public abstract void writeColumn(String colName, String colNameEn, String colType, String colDataType, String colSubType, int colSize, int decimalDigits, boolean isKey, boolean isNotNull, String foreignKey, String foreignKeyName, String checkIn, String checkInEnglish, String checkMin, String checkMax, String defaultValue);

   public abstract void writeCheckConstraint(String colName, String constraintName, String constraint);

   public abstract void endWriteTable();

   protected String getKeyValue(String key, String value)
      {
      return key + "=\"" + Chars.encodeHtml(value) + "\"";
      }

   protected String getKeyValue(String key, boolean value)
      {
      return key + "=\"" + value + "\"";
      }

   /**
    * name and type ("table" or "view"), joined with sep.
    */
   protected String getTableAttributes(String sep, String tabName, boolean isView)
      {
      return getKeyValue("name", tabName) + sep + getKeyValue("type", isView ? "view" : "table");
      }

   /**
    * The attributes the schema model reads back: name, type, size (when not 0; "size,decimals" when
    * there are decimals), notnull, key, and
    * when not empty fk, checkin, checkmin, checkmax, enname, encheckin; joined with sep.
    */
   protected String getColumnAttributes(String sep, String colName, String colNameEn, String colType, String colDataType, String colSubType, int colSize, int decimalDigits, boolean isKey, boolean isNotNull, String foreignKey, String foreignKeyName, String checkIn, String checkInEnglish, String checkMin, String checkMax, String defaultValue)
      {
      StringBuilder sb = new StringBuilder(getKeyValue("name", colName));
      sb.append(sep).append(getKeyValue("type", colDataType));
      if (colSize != 0)
         sb.append(sep).append(getKeyValue("size", colSize + (decimalDigits > 0 ? "," + decimalDigits : "")));
      sb.append(sep).append(getKeyValue("notnull", isNotNull));
      sb.append(sep).append(getKeyValue("key", isKey));
      String[][] optional = { { "fk", foreignKey }, { "checkin", checkIn }, { "checkmin", checkMin }, { "checkmax", checkMax }, { "enname", colNameEn }, { "encheckin", checkInEnglish } };
      for (String[] kv : optional)
         if (kv[1] != null && !kv[1].equals(""))
            sb.append(sep).append(getKeyValue(kv[0], kv[1]));
      return sb.toString();
      }

   /**
    * catalog, schema and dbms, leaving out the empty ones, joined with sep ("" if all are empty).
    */
   protected String getSchemaAttributes(String sep, String catalog, String schema, String dbms)
      {
      StringBuilder sb = new StringBuilder();
      String[][] attributes = { { "catalog", catalog }, { "schema", schema }, { "dbms", dbms } };
      for (String[] kv : attributes)
         if (kv[1] != null && !kv[1].equals(""))
            sb.append(sb.length() == 0 ? "" : sep).append(getKeyValue(kv[0], kv[1]));
      return sb.toString();
      }
   }
