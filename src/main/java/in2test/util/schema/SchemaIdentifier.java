package in2test.util.schema;

import java.util.List;

/**
 * The catalog and schema that qualify a database object: "CAT.SCH", or "SCH" alone.
 */
public class SchemaIdentifier
   {
   protected String cat = "";
   protected String sch = "";

   protected SchemaIdentifier()
      {
      }

   public SchemaIdentifier(String catSch)
      {
      List<String> c = SchemaSimpleIdentifier.split(catSch);
      sch = c.get(c.size() - 1);
      if (c.size() > 1)
         cat = String.join(".", c.subList(0, c.size() - 1));
      }

   public String getCat()
      {
      return cat;
      }

   public String getSch()
      {
      return sch;
      }
   }
