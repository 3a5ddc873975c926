package in2test.util.dbms;

/**
 * The kind of DBMS and the details of its SQL dialect. Known dialects: MySQL (the family, which
 * covers MariaDB), SQL Server and Oracle; any other name gives a generic dialect that keeps the
 * name, and an empty name gives the unknown DBMS.
 */
public class DbmsType
   {
   private static final String MYSQL = "mysql";
   private static final String SQLSERVER = "sqlserver";
   private static final String ORACLE = "oracle";

   private final String name;

   private DbmsType(String name)
      {
      this.name = name;
      }

   /**
    * The unknown DBMS, used until one is known.
    */
   public static DbmsType get()
      {
      return get("");
      }

   /**
    * The DBMS of a name such as the one toString gives, or the product name a JDBC connection
    * reports (e.g. MariaDB, Microsoft SQL Server, Oracle).
    */
   public static DbmsType get(String name)
      {
      String n = name == null ? "" : name.trim().toLowerCase();
      if (n.startsWith(MYSQL) || n.startsWith("mariadb"))
         n = MYSQL;
      else if (n.equals(SQLSERVER) || n.contains("sql server"))
         n = SQLSERVER;
      else if (n.startsWith(ORACLE))
         n = ORACLE;
      return new DbmsType(n);
      }

   public boolean isUnknown()
      {
      return name.equals("");
      }

   public boolean isMySQL()
      {
      return name.equals(MYSQL);
      }

   public boolean isSQLServer()
      {
      return name.equals(SQLSERVER);
      }

   public boolean isOracle()
      {
      return name.equals(ORACLE);
      }

   /**
    * Terminator of each statement of a script.
    */
   public String getEndSQLQueryChar()
      {
      return ";";
      }

   /**
    * Command that ends a block of statements of a script, "" if the DBMS has none.
    */
   public String getEndSQLBlockCommand()
      {
      return isSQLServer() ? "GO" : "";
      }

   /**
    * Command that allows inserting explicit values into the identity column of a table, "" if the
    * DBMS needs none.
    */
   public String getEnableIdentityCommand(String qualifiedTable)
      {
      return isSQLServer() ? "SET IDENTITY_INSERT " + qualifiedTable + " ON" : "";
      }

   public String getDisableIdentityCommand(String qualifiedTable)
      {
      return isSQLServer() ? "SET IDENTITY_INSERT " + qualifiedTable + " OFF" : "";
      }

   /**
    * The name of the DBMS, which get turns back into the same kind.
    */
   @Override
   public String toString()
      {
      return name;
      }
   }
