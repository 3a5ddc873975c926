package in2test.util.dbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DbmsTypeTest
   {
   /**
    * Product names of connections give the dialects; a name gives back its kind; an empty name is
    * the unknown DBMS and any other keeps its name.
    */
   @Test
   public void testKindsFromNames()
      {
      assertTrue(DbmsType.get("MariaDB").isMySQL() && DbmsType.get(DbmsType.get("MySQL").toString()).isMySQL());
      assertTrue(DbmsType.get(DbmsType.get("Microsoft SQL Server").toString()).isSQLServer());
      assertTrue(DbmsType.get(DbmsType.get("Oracle").toString()).isOracle());
      assertTrue(DbmsType.get("").isUnknown() && DbmsType.get().isUnknown());
      DbmsType db2 = DbmsType.get("db2");
      assertEquals("db2 false false", db2 + " " + db2.isUnknown() + " " + db2.isMySQL());
      assertEquals("GO SET IDENTITY_INSERT s.t ON", DbmsType.get("sqlserver").getEndSQLBlockCommand() + " " + DbmsType.get("sqlserver").getEnableIdentityCommand("s.t"));
      assertEquals("", DbmsType.get("mysql").getEnableIdentityCommand("s.t") + DbmsType.get("mysql").getEndSQLBlockCommand());
      }
   }
