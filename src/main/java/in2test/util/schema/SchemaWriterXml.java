/*
 * Writes each table hook straight into the shared StringWriter as XML lines, with the base class
 * attributes formatted as key="value" and separated by one space. The enclosing schema element is
 * only added in toString, so the document can be read at any time and more tables appended
 * afterwards. Column and check elements are indented two spaces inside their table.
 */
package in2test.util.schema;

import in2test.util.Chars;

/**
 * Writes the schema as the XML the schema model reads, without XML declaration so that it can be
 * pasted into other documents: &lt;schema catalog=".." schema=".." dbms=".."&gt;&lt;table
 * name=".." type="table"&gt;&lt;column name=".." type=".." .../&gt;...&lt;/table&gt;...&lt;/schema&gt;
 */
public class SchemaWriterXml extends SchemaWriter
   {
   public SchemaWriterXml()
      {
      }

   public SchemaWriterXml(SchemaReaderAbstract sr)
      {
      super(sr);
      }

   public SchemaWriterXml(String catalog, String schema, String dbmsName)
      {
      super(catalog, schema, dbmsName);
      }

   @Override
   public void beginWriteTable(String tabName, boolean isView)
      {
      sw.write("<table " + getTableAttributes(" ", tabName, isView) + ">\n");
      }

   @Override
   public void writeColumn(String colName, String colNameEn, String colType, String colDataType, String colSubType, int colSize, int decimalDigits, boolean isKey, boolean isNotNull, String foreignKey, String foreignKeyName, String checkIn, String checkInEnglish, String checkMin, String checkMax, String defaultValue)
      {
      sw.write("  <column " + getColumnAttributes(" ", colName, colNameEn, colType, colDataType, colSubType, colSize, decimalDigits, isKey, isNotNull, foreignKey, foreignKeyName, checkIn, checkInEnglish, checkMin, checkMax, defaultValue) + "/>\n");
      }

   @Override
   public void writeCheckConstraint(String colName, String constraintName, String constraint)
      {
      // The constraint text is the element content, not an attribute, so it gets the same HTML
      // escaping that attribute values get.
      sw.write("  <check " + getKeyValue("column", colName) + " " + getKeyValue("name", constraintName) + ">" + Chars.encodeHtml(constraint) + "</check>\n");
      }

   @Override
   public void endWriteTable()
      {
      sw.write("</table>\n");
      }

   @Override
   public String toString()
      {
      String attributes = getSchemaAttributes(" ", catalog, schema, dbms);
      // When catalog, schema and dbms are all empty the tag is a bare <schema>, without a trailing
      // space.
      return "<schema" + (attributes.equals("") ? "" : " " + attributes) + ">\n" + sw.toString() + "</schema>";
      }
   }
