package in2test.util.sql;

import in2test.util.schema.SchemaReaderAbstract;
import in2test.util.schema.SchemaWriter;
import in2test.util.xml.JsonXmlUtil;

/**
 * Enables conversion of database schema information into a generic Json format.
 */
public class SchemaWriterJson extends SchemaWriter
   {
   /**
    * These counters decide where commas go. tableCount is never reset, so an instance builds a
    * single document.
    */
   int tableCount = 0;
   int columnCount = 0;
   
   public SchemaWriterJson()
      {
      }

   public SchemaWriterJson(SchemaReaderAbstract sr)
      {
      super(sr);
      }
   
   public SchemaWriterJson(String catalog, String schema, String dbmsName)
      {
      super(catalog, schema, dbmsName);
      }
   
   /**
    * Write the beginning of a table to the output.
    */
   @Override
   public void beginWriteTable(String tabName, boolean isView)
      {
      // Reset per table so the first column of each table gets no leading comma.
      columnCount = 0;
      if (tableCount != 0)
         {
         sw.write(",");
         }
      tableCount++;
      sw.write("\n  { ");
      sw.write(super.getTableAttributes(", ", tabName, isView));
      sw.write(", ");
      // Opens the column array that endWriteTable closes.
      sw.write("\n    \"column\":[");
      }

   /**
    * Write the end of a table to the output.
    */
   @Override
   public void endWriteTable()
      {
      sw.write("\n    ]"); 
      sw.write("\n  }"); 
      }

   /**
    * Write a column with all details that we can determine.
    */
   @Override
   public void writeColumn(String colName, String colNameEn, String colType, String colDataType, String colSubType, int colSize, int decimalDigits, boolean isKey, boolean isNotNull, String foreignKey, String foreignKeyName, String checkIn, String checkInEnglish, String checkMin, String checkMax, String defaultValue)
      {
      if (columnCount != 0)
         {
         sw.write(",");
         }
      columnCount++;
      sw.write("\n       { ");
      sw.write(super.getColumnAttributes(", ", colName, colNameEn, colType, colDataType, colSubType, colSize, decimalDigits, isKey, isNotNull, foreignKey, foreignKeyName, checkIn, checkInEnglish, checkMin, checkMax, defaultValue));
      sw.write(" }");
      }

   /**
    * Check constraints are not supported for Json output; always throws.
    */
   @Override
   public void writeCheckConstraint(String colName, String constraintName, String constraint)
      {
      throw new RuntimeException("writeCheckConstraint for json not implemented yet");   
      }
   
   @Override
   protected String getKeyValue(String key, String value)
      {
      // The value is JSON-encoded but the key is written as is, so keys must not need escaping.
      return "\"" + key + "\":" + JsonXmlUtil.encodeJson(value);
      }

   @Override
   protected String getKeyValue(String key, boolean value)
      {
      // Booleans are written as bare JSON literals, not strings.
      return "\"" + key + "\":" + (value ? "true" : "false");
      }
   
   /**
    * Return the complete Json document.
    */
   @Override
   public String toString()
      {
      String schemaAttributes = super.getSchemaAttributes(", ", this.catalog, this.schema, dbms.toString());
      // An empty attribute string leaves no dangling comma, giving {"schema":{ followed by a
      // newline and "table":[...]}}.
      return "{\"schema\":{"+("".equals(schemaAttributes) ? "" : " "+schemaAttributes+",")+"\n\"table\":["+sw.toString()+"\n]\n}}";
      }
   }
