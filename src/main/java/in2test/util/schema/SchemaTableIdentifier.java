package in2test.util.schema;

import java.util.List;

/**
 * A table name, possibly qualified as "sch.tab" or "cat.sch.tab", whose missing parts are taken
 * from a default catalog and schema.
 */
public class SchemaTableIdentifier extends SchemaIdentifier
   {
   private String tab;

   /**
    * With process, every component is put in its normal form (see
    * SchemaSimpleIdentifier.processIdentifier), so that names differing only in case or needless
    * quotes are the same.
    */
   public SchemaTableIdentifier(String defaultCatalog, String defaultSchema, String tableName, boolean process)
      {
      this(defaultCatalog, defaultSchema, SchemaSimpleIdentifier.split(tableName), process);
      }

   SchemaTableIdentifier(String defaultCatalog, String defaultSchema, List<String> components, boolean process)
      {
      int n = components.size();
      tab = component(components.get(n - 1), process);
      sch = component(n > 1 ? components.get(n - 2) : defaultSchema, process);
      cat = n > 2 ? component(String.join(".", components.subList(0, n - 2)), process) : component(defaultCatalog, process);
      }

   private static String component(String s, boolean process)
      {
      return process ? SchemaSimpleIdentifier.processIdentifier(s, true) : s.trim();
      }

   public String getTab()
      {
      return tab;
      }

   /**
    * The name qualified only as far as it differs from the given default catalog and schema:
    * "tab", "sch.tab" or "cat.sch.tab". The same table always gives the same text, and reading
    * that text again gives it back.
    */
   public String getDefaultQualifiedTableName(String defaultCatalog, String defaultSchema)
      {
      boolean sameCat = same(cat, defaultCatalog);
      if (sameCat && same(sch, defaultSchema))
         return tab;
      return (sameCat ? "" : cat + ".") + sch + "." + tab;
      }

   private static boolean same(String a, String b)
      {
      return SchemaSimpleIdentifier.processIdentifier(a, true).equals(SchemaSimpleIdentifier.processIdentifier(b, true));
      }
   }
