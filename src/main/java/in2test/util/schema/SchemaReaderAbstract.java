package in2test.util.schema;

import in2test.util.In2testException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the schema readers: keeps the current table and the cache of tables read, and writes
 * the whole schema into a SchemaWriter. Subclasses read the metadata of one source.
 */
public abstract class SchemaReaderAbstract implements SchemaReader
   {
   /** A check constraint "col IN (...)", with or without quotes and enclosing parentheses. */
   private static final Pattern CHECK_IN = Pattern.compile("^\\(?\\s*[\"`\\[]?([^\"`\\[\\]\\s]+)[\"`\\]]?\\s+in\\s*(\\(.*\\))\\s*\\)?$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

   protected String catalog = "";
   protected String schema = "";
   protected boolean useIncomingFKs = false;
   private boolean useCache = false;
   private final Map<String, Table> cache = new HashMap<>();
   private Table currentTable = null;

   public String getCatalog()
      {
      return catalog;
      }

   public String getSchema()
      {
      return schema;
      }

   /**
    * While on, each table is read from the source once; switching it off empties the cache.
    */
   public void setUseCache(boolean on)
      {
      useCache = on;
      if (!on)
         cache.clear();
      }

   /**
    * When on, the tables read get the foreign keys of other tables that reference them.
    */
   public void setUseIncomingFKs(boolean on)
      {
      useIncomingFKs = on;
      }

   @Override
   public Table readTable(String tableName)
      {
      return readTable(tableName, true);
      }

   @Override
   public Table readTable(String tableName, boolean throwIfNotFound)
      {
      String key = tableName.trim().toLowerCase();
      Table t = useCache ? cache.get(key) : null;
      if (t == null)
         {
         t = readTableMetadata(tableName.trim());
         if (t == null && throwIfNotFound)
            throw new In2testException("SchemaReader.readTable", "Table " + tableName + " does not exist");
         if (t != null && useCache)
            cache.put(key, t);
         }
      currentTable = t;
      return t;
      }

   @Override
   public Table getCurrentTable()
      {
      return currentTable;
      }

   /**
    * The table whose name equals tableName (ignoring case if no name is equal), or null.
    */
   protected abstract Table readTableMetadata(String tableName);

   /**
    * Names of the tables (and views if includeViews) of the schema.
    */
   protected abstract List<String> readTableNames(boolean includeViews);

   /**
    * The check constraints of a table, each as {name, condition}.
    */
   protected abstract List<String[]> readCheckConstraints(Table table);

   /**
    * Writes every table (and view if includeViews) of the schema into writer: per table
    * beginWriteTable, writeColumn for each column, then writeCheckConstraint, and endWriteTable.
    * With includeChecks the check constraints are read: one of the form "col IN (...)" is written
    * as the checkIn of its column, and any other through writeCheckConstraint.
    */
   public void readAndWriteSchema(SchemaWriter writer, boolean includeViews, boolean includeChecks)
      {
      for (String name : readTableNames(includeViews))
         {
         Table t = readTable(name);
         Set<String> inChecks = new HashSet<>();
         List<String[]> checks = includeChecks ? readCheckConstraints(t) : List.of();
         writer.beginWriteTable(t.getName(), t.view);
         for (Column c : t.getColumns())
            {
            String fk = "";
            String fkName = "";
            for (ForeignKey k : t.getFKs())
               {
               int i = k.getFromColumnNames().indexOf(c.getColName());
               if (i >= 0)
                  {
                  fk = k.getToTableShortName() + "." + k.getToColumnNames().get(i);
                  fkName = k.getName();
                  }
               }
            String in = "";
            for (String[] check : checks)
               {
               Matcher m = CHECK_IN.matcher(check[1].trim());
               if (m.matches() && m.group(1).equalsIgnoreCase(c.getColName()))
                  {
                  in = m.group(2);
                  inChecks.add(check[0]);
                  }
               }
            writer.writeColumn(c.getColName(), "", c.genericType, c.getDataType(), "", c.getColSize(), c.getDecimalDigits(), t.getKeyColumns().contains(c), c.notNull, fk, fkName, in, "", "", "", c.defaultValue);
            }
         for (String[] check : checks)
            if (!inChecks.contains(check[0]))
               writer.writeCheckConstraint("", check[0], check[1]);
         writer.endWriteTable();
         }
      }
   }
