/*
 * Builds a DBMonster schema XML document from table and column callbacks, and writes dictionary
 * text files as a side effect. beginWriteTable writes the table element, with its row count, to
 * the inherited sw buffer and resets the per-table state. Each writeColumn call either records a
 * numeric primary key column in sKey1/sKey2 or appends a column generator element to sXmlNoKeys.
 * endWriteTable writes the key generator ahead of the buffered columns and closes the table, and
 * toString wraps sw in the DTD header and schema name. setParameters should run before any table
 * is written, because it also overrides the four behaviour flags.
 */
package in2test.util.sql;

import in2test.util.Fil;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.Str;
import in2test.util.StrQuoted;
import in2test.util.schema.SchemaWriterXml;
import in2test.util.xml.XDocument;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

/**
 * Create a dictionary specification file in XML format that can be used to create the data
 * for an arbitrary SQL schema.
 * Main focus on parameters that are valid for the DBMonster generator.
 */
public class SchemaWriterDBMonster extends SchemaWriterXml
   {
   /**
    * When true, table names are written as schemaName plus a dot plus the table name.
    */
   private boolean useSchemaPrefix = true;
   /**
    * Used as minLength for every StringGenerator.
    */
   private int minStringLength = 0;
   /**
    * When true, an unsupported column type throws instead of getting a NullGenerator placeholder.
    */
   private boolean throwUnknownDataType = false;
   /**
    * When true, the ForeignKeyGenerator gets nulls 0. Only NOT NULL foreign keys reach that
    * generator, so getNullsPercent would also give 0 there.
    */
   private boolean fkAlwaysNotNull = true;

   /**
    * Column XML for the current table, kept back so that endWriteTable can put the key element
    * before it.
    */
   private String sXmlNoKeys = "";
   /**
    * First and second numeric primary key columns of the current table; an empty string means no
    * key has been seen yet.
    */
   private String sKey1 = "";
   private String sKey2 = "";

   /**
    * Set by beginWriteTable and used for dictionary lookups and dictionary file names.
    */
   private String currentTable = "";
   private String schemaName = "schema";
   private int rowsPerTable = 0;
   /**
    * Subtracted from rowsPerTable to get the rows still to generate; a negative value makes
    * beginWriteTable write 0 rows.
    */
   private int actualRowCount = 0;
   private int nullsPercent = 10;
   /**
    * First child of the dictionary document; getDictionarySpecification searches it for dictionary
    * entries named TABLE.COLUMN.
    */
   private XNode dictionary = null;
   /**
    * Prepended to dictionary file names by plain concatenation, so a directory needs its trailing
    * separator.
    */
   private String dictionaryLocation = "";
   
   /**
    * Range strings passed straight into every DateTimeGenerator.
    */
   private String startDate = "1996-01-01 01:00:00.0 +0100";
   private String endDate = "2006-12-31 12:24:13.127 +0100";
   /**
    * Range passed to every NumberGenerator.
    */
   private int minValue = 0;
   private int maxValue = 32000;

   public void setParameters(String schemaName, int rowsPerTable, int nullsPercent, XDocument dictionary, String dictionaryLocation)
      {
      this.schemaName = schemaName;
      this.rowsPerTable = rowsPerTable;
      this.nullsPercent = nullsPercent;
      if (dictionary == null)
         {
         this.dictionary = null;
         }
      else
         {
         this.dictionary = dictionary.firstChild();
         }
      this.dictionaryLocation = dictionaryLocation;
      // Runs after the parameters are stored, so every setParameters call replaces the field
      // defaults of the flags.
      configureMyExperiments();
      }

   private void configureMyExperiments()
      {
      useSchemaPrefix = false;
      minStringLength = 1;
      throwUnknownDataType = true;
      
      fkAlwaysNotNull = false;
      }

   public void setActualRowCount(int rowCount)
      {
      this.actualRowCount = rowCount;
      }

   public void setRowsPerTable(int rows)
      {
      this.rowsPerTable = rows;
      }

   @Override
   public void beginWriteTable(String tabName, boolean isView)
      {
      if (isView)
         {
         throw new In2testException("SchemaWriterDBMonster.beginWriteTable", "Write VIEW not allowed");
         }
      int numRows = 0;
      // Example: rowsPerTable 100 and actualRowCount 30 give 70 rows, while actualRowCount 150 is
      // clamped to 0.
      if (this.actualRowCount >= 0)
         {
         numRows = this.rowsPerTable - this.actualRowCount;
         if (numRows < 0)
            {
            numRows = 0;
            }
         }
      
      sw.write("  <table name=\"" + (useSchemaPrefix ? this.schemaName + "." : "") + tabName + "\"");
      sw.write(" rows=\"" + numRows + "\">\n");

      // Reset so that keys and columns of the previous table do not leak into this one.
      sXmlNoKeys = "";
      sKey1 = "";
      sKey2 = "";
      currentTable = tabName;
      }

   @Override
   public void endWriteTable()
      {
      String sXmlKeys = "";
      // One key column gives a MaxKeyGenerator and two give a CompositeKeyGenerator. With none, no
      // key element is written. sKey2 is set only after sKey1, so the remaining combination cannot
      // occur.
      if (!sKey1.equals("") && sKey2.equals(""))
         {
         String s = "    <key databaseDefault=\"false\">\n";
         s += getGenerator(6, "pl.kernelpanic.dbmonster.generator.MaxKeyGenerator", getProperty(8, "columnName", sKey1));
         s += "    </key>";
         sXmlKeys += s + "\n";
         }
      else if (!sKey1.equals("") && !sKey2.equals(""))
         {
         String s = "    <key databaseDefault=\"false\">\n";
         s += getGenerator(6, "pl.kernelpanic.dbmonster.misc.CompositeKeyGenerator", getProperty(8, "firstColumn", sKey1) + getProperty(8, "secondColumn", sKey2));
         s += "    </key>";
         sXmlKeys += s + "\n";
         }
      // The key element must come before the column elements, which is why the columns were
      // buffered.
      sw.write(sXmlKeys + sXmlNoKeys + "  </table>\n");
      }


   @Override
   public void writeColumn(String colName, String colNameEn, String colType, String colDataType, String colSubType, int colSize, int decimalDigits, boolean isKey, boolean isNotNull, String foreignKey, String foreignKeyName, String checkIn, String checkInEnglish, String checkMin, String checkMax, String defaultValue)
      {
      // Only the name, type, size, scale, key, nullability, foreign key and CHECK IN values are
      // used; all other metadata is dropped.
      writeColumn(colName, colType, colSize, decimalDigits, isKey, isNotNull, foreignKey, foreignKeyName, checkIn);
      }

   public void writeColumn(String colName, String colType, int colSize, int decimalDigits, boolean isKey, boolean isNotNull, String foreignKey, String foreignKeyName, String checkIn)
      {
      // Numeric primary key columns that are no foreign keys are collected as key generators
      if (isKey && foreignKey.equals("") && colType.equals("NUMBER"))
         {
         // Such columns get no column element of their own; they appear only in the key generator
         // that endWriteTable writes. The type match is exact and case sensitive.
         writeColumnKey(colName, colType, colSize, decimalDigits, isKey, isNotNull, foreignKey);
         }
      else
         {
         writeColumnAttribute(colName, colType, colSize, decimalDigits, isKey, isNotNull, foreignKey, checkIn);
         }
      }

   @Override
   public String toString()
      {
      // Wraps the accumulated table elements in the document header and the schema name element.
      return "<?xml version=\"1.0\"?>\n<!DOCTYPE dbmonster-schema PUBLIC \"-//kernelpanic.pl//DBMonster Database Schema DTD 1.1//EN\" \"http://dbmonster.kernelpanic.pl/dtd/dbmonster-schema-1.1.dtd\">\n<dbmonster-schema>\n  <name>" + this.schemaName + "</name>\n" + sw.toString() + "</dbmonster-schema>";
      }

   private void writeColumnAttribute(String colName, String colType, int colSize, int decimalDigits, boolean isKey, boolean isNotNull, String foreignKey, String checkIn)
      {
      String s = "    <column name=\"" + colName + "\" databaseDefault=\"false\">\n";
      String p = "";

      // Looked up before the foreign key test, but a NOT NULL foreign key still takes precedence
      // over a dictionary entry.
      XNode dict = getDictionarySpecification(currentTable, colName);
      
      boolean isNullFK = false;

      // Nullable foreign keys are not generated by the ForeignKeyGenerator
      if (!foreignKey.equals("") && !isNotNull)
         {
         // A nullable foreign key skips the ForeignKeyGenerator and falls through to the
         // dictionary and type branches. For NUMBER it then gets nulls 100, so every value is
         // null.
         isNullFK = true;
         }
      
      // Process Foreign Keys
      if (!foreignKey.equals("") && !isNullFK)
         {
         // Expects foreignKey in the form TABLE.COLUMN: part 0 is the referenced table and part 1
         // the referenced column.
         String[] fkSplit = Str.split(foreignKey, ".");
         String fkTable = fkSplit[0];
         String fkColumn = fkSplit[1];


         // Only certain datatypes are supported for foreign keys
         if (!colType.equals("NUMBER") 
                  && !colType.equals("CHAR") 
                  && !colType.equals("VARCHAR") 
                  && !colType.equals("VARCHAR2")
            )
            {
            // You might consider adding additional data types that are supported by ALL databases as foreign keys
            if (throwUnknownDataType)
               {
               throw new In2testException("SchemaWriterDBMonster.writeColumnAttribute", "data type not supported in foreign keys: "+colType);
               }
            // Placeholder generator used when the type is not one of the four supported for
            // foreign keys and throwing is off.
            s += getGenerator(6, "pl.kernelpanic.dbmonster.generator.NullGenerator", getProperty(8, "nulls", "0"));
            }
         else
            {
            p += getProperty(8, "columnName", fkColumn);
            p += getProperty(8, "fastMode", "false");
            p += getProperty(8, "nulls", fkAlwaysNotNull ? "0" : getNullsPercent(isNotNull));
            p += getProperty(8, "tableName", fkTable);
            s += getGenerator(6, "pl.kernelpanic.dbmonster.generator.ForeignKeyGenerator", p);
            }
         }
      else if (dict != null)
         {
         Log.writeAlways("************ Using dictionary "+dict.outerXml());
         // Example: location "dict/", table ORDERS and column STATUS give
         // "dict/DICT.ORDERS.STATUS.TXT".
         String dictFileName = this.dictionaryLocation + "DICT." + currentTable + "." + colName + ".TXT";
         p += getProperty(8, "dictFile", dictFileName);
         p += getProperty(8, "unique", "false");

         s += getGenerator(6, "pl.kernelpanic.dbmonster.generator.DictionaryGenerator", p);
         // The file is written right away, while the schema XML is still being built, so the
         // location must be writable.
         createDictionary(dict, dictFileName);
         }
      else
         {
         // A CHECK IN list, or a CHAR(1) column without one, becomes a DictionaryGenerator instead
         // of a type-based generator.
         if (!checkIn.equals("") || (colType.equals("CHAR") && colSize == 1))
            {
            // All CHECK conditions should be converted into a dictionary here
            Log.writeAlways("************ Creating DBMonster dictionary for constraint " + currentTable+"."+colName + " CHECK IN " + checkIn );
            String dictFileName;
            // Only this exact trimmed text shares DICT.YN.TXT. A variant such as "('Y', 'N')" with
            // a space gets a per-column file.
            if (checkIn.trim().equals("('Y','N')"))
               {
               dictFileName = this.dictionaryLocation + "DICT.YN.TXT";
               }
            else if (checkIn.equals("") && colType.equals("CHAR") && colSize == 1)
               {
               // A fixed value set used for CHAR(1) columns without CHECK. Every such column
               // rewrites the same shared file with the same content.
               checkIn = "('T','F','Y','N','S','X','A','B','C','D','E','G','H','I','J','K')";
               dictFileName = this.dictionaryLocation + "DICT.CHAR1.TXT";
               }
            else
               {
               dictFileName = this.dictionaryLocation + "DICT." + currentTable + "." + colName + ".TXT";
               }
            
            p += getProperty(8, "dictFile", dictFileName);
            p += getProperty(8, "unique", "false");
            
            s += getGenerator(6, "pl.kernelpanic.dbmonster.generator.DictionaryGenerator", p);
            createDictionary(checkIn, dictFileName);
            }
         else if (colType.equals("NUMBER"))
            {
            p += getProperty(8, "maxValue", String.valueOf(maxValue));
            p += getProperty(8, "minValue", String.valueOf(minValue));
            // isNullFK is true here for a nullable foreign key of type NUMBER.
            if (isNullFK)
               {
               p += getProperty(8, "nulls", "100");
               }
            else
               {
               p += getProperty(8, "nulls", getNullsPercent(isNotNull));
               }
            // The type stays integer even when scale carries a nonzero decimalDigits.
            p += getProperty(8, "returnedType", "integer");
            p += getProperty(8, "scale", String.valueOf(decimalDigits));
            s += getGenerator(6, "pl.kernelpanic.dbmonster.generator.NumberGenerator", p);
            }
         else if (colType.equals("CHAR") || colType.equals("VARCHAR") || colType.equals("VARCHAR2"))
            {
            p += getProperty(8, "allowSpaces", "true");
            p += getProperty(8, "excludeChars", "");
            // Example: VARCHAR2(20) gives strings of length minStringLength to 20, with 1 as the
            // minimum after configureMyExperiments.
            p += getProperty(8, "maxLength", String.valueOf(colSize));
            p += getProperty(8, "minLength", String.valueOf(minStringLength));
            p += getProperty(8, "nulls", getNullsPercent(isNotNull));
            s += getGenerator(6, "pl.kernelpanic.dbmonster.generator.StringGenerator", p);
            }
         else if (colType.equals("DATE"))
            {
            p += getProperty(8, "endDate", endDate);
            p += getProperty(8, "nulls", getNullsPercent(isNotNull));
            p += getProperty(8, "returnedType", "date");
            p += getProperty(8, "startDate", startDate);
            s += getGenerator(6, "pl.kernelpanic.dbmonster.generator.DateTimeGenerator", p);
            }
         else
         // Unknown data type
            {
            // You might consider adding additional data types that are supported by ALL databases
            if (throwUnknownDataType)
               {
               throw new In2testException("SchemaWriterDBMonster.writeColumnAttribute", "data type not supported: "+colType);
               }
            s += getGenerator(6, "pl.kernelpanic.dbmonster.generator.NullGenerator", getProperty(8, "nulls", "0"));
            }
         }

      s += "    </column>";
      sXmlNoKeys += s + "\n";
      }

   /**
    * Returns "0" for NOT NULL columns, otherwise nullsPercent as text, for example "10".
    */
   private String getNullsPercent(boolean isNotNull)
      {
      if (isNotNull)
         {
         return "0";
         }
      else
         {
         return String.valueOf(this.nullsPercent);
         }
      }

   /**
    * Collects at most two key column names; a third numeric key column in the same table throws.
    * Example: keys A, B, C set sKey1=A and sKey2=B, then throw on C.
    */
   private void writeColumnKey(String colName, String colType, int colSize, int decimalDigits, boolean isKey, boolean isNotNull, String foreignKey)
      {
      if (sKey1.equals(""))
         {
         sKey1 = colName;
         }
      else
         {
         if (!sKey2.equals(""))
            {
            throw new In2testException("SchemaWriterDBMonster.writeColumnKey", "more than two composite keys not allowed");
            }
         sKey2 = colName;
         }
      }

   /**
    * Example: indent 8, "nulls" and "0" give eight spaces followed by the property element with
    * name nulls and value 0, ending in a newline. Values are inserted as they are.
    */
   private String getProperty(int indent, String name, String value)
      {
      StringBuilder s = new StringBuilder();
      for (int i = 0; i < indent; i++)
         {
         s.append(" ");
         }
      s.append("<property name=\"" + name + "\" value=\"" + value + "\"/>\n");
      return s.toString();
      }

   /**
    * Properties must already be indented and end with a newline, as getProperty produces them.
    */
   private String getGenerator(int indent, String name, String properties)
      {
      StringBuilder s = new StringBuilder();
      for (int i = 0; i < indent; i++)
         {
         s.append(" ");
         }
      // the indentation is reused for the closing tag
      s.append("<generator type=\"" + name + "\">\n" + properties + s + "</generator>\n");

      return s.toString();
      }

   /* ---------------------------------------------------------------------------------------------------------------------------------------------------------
    *   Supplement for DBMonster: DICTIONARY SUPPORT
    * --------------------------------------------------------------------------------------------------------------------------------------------------------- */

   private XNode getDictionarySpecification(String table, String column)
      {
      // Returns the first dictionary element whose name attribute equals TABLE.COLUMN. It returns
      // null when no dictionary was configured or no entry matches.
      if (dictionary == null)
         {
         return null;
         }
      XIterator xd = dictionary.getIterator("dictionary", "name", table + "." + column);
      if (xd.hasNext())
         {
         return xd.getNode();
         }
      return null;
      }

   private void createDictionary(XNode dictEntry, String dictFileName)
      {
      // The values attribute is split on commas and written one value per line.
      String dictValue = dictEntry.getAttribute("values");
      String[] dictValues = Str.split(dictValue, ",");
      StringBuilder dictString = new StringBuilder();
      for (int i = 0; i < dictValues.length; i++)
         {
         dictString.append((i == 0 ? "" : "\n") + dictValues[i]);
         }

      // Unless check is "true", the digits 0 up to min(count, 10) minus 1 are added. Example:
      // "A,B,C" yields A, B, C, 0, 1, 2.
      if (!dictEntry.getAttribute("check").equals("true"))
         {
         for (int i = 0; i < dictValues.length; i++)
            {
            if (i < 10)
               {
               dictString.append("\n" + i);
               }
            }
         }
      Fil.write(dictFileName, dictString.toString());
      }

   private void createDictionary(String checkIn, String dictFileName)
      {
      String check = checkIn.trim();
      // StrQuoted.trimChar is applied for '(' and ')' so that only the comma-separated list
      // remains.
      check = StrQuoted.trimChar(check, '(');
      check = StrQuoted.trimChar(check, ')');

      String[] dictValues = Str.split(check, ",");
      StringBuilder dictString = new StringBuilder();

      for (int i = 0; i < dictValues.length; i++)
         {
         // Each part is trimmed of spaces and single quotes. Example: "('A', 'B')" yields the
         // lines A and B.
         dictString.append((i == 0 ? "" : "\n") + StrQuoted.trimChar(dictValues[i].trim(), '\''));
         }

      Fil.write(dictFileName, dictString.toString());
      }
   }
