package in2test.util.schema;

import java.util.List;

/**
 * A column name, possibly qualified by its table ("tab.col", "sch.tab.col", ...).
 */
public class SchemaColumnIdentifier
   {
   private final String col;
   private SchemaTableIdentifier tabId = null;

   public SchemaColumnIdentifier(String defaultCatalog, String defaultSchema, String columnName, boolean process)
      {
      List<String> c = SchemaSimpleIdentifier.split(columnName);
      String last = c.get(c.size() - 1);
      col = process ? SchemaSimpleIdentifier.processIdentifier(last, true) : last;
      if (c.size() > 1)
         tabId = new SchemaTableIdentifier(defaultCatalog, defaultSchema, c.subList(0, c.size() - 1), process);
      }

   public String getCol()
      {
      return col;
      }

   /**
    * The table part, null when the column name is not qualified.
    */
   public SchemaTableIdentifier getTabId()
      {
      return tabId;
      }

   /**
    * The column qualified by its table as getDefaultQualifiedTableName gives it, or alone if not
    * qualified.
    */
   public String getDefaultQualifiedColumnName(String defaultCatalog, String defaultSchema)
      {
      return (tabId == null ? "" : tabId.getDefaultQualifiedTableName(defaultCatalog, defaultSchema) + ".") + col;
      }
   }
