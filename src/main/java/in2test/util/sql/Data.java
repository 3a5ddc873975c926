package in2test.util.sql;

import in2test.util.Log;
import in2test.util.dbms.DbmsType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A JDBC connection and the DBMS it reaches. Failures are thrown as the unchecked DataException.
 */
public class Data
   {
   private final Connection conn;
   private final DbmsType dbms;

   /**
    * Opens the connection; driver is the JDBC driver class to load, or "" when the driver registers
    * itself.
    */
   public Data(String driver, String url, String user, String password)
      {
      try
         {
         if (driver != null && !driver.equals(""))
            Class.forName(driver);
         conn = DriverManager.getConnection(url, user, password);
         dbms = DbmsType.get(conn.getMetaData().getDatabaseProductName());
         }
      catch (ClassNotFoundException | SQLException e)
         {
         throw new DataException("Data", "Can't connect to " + url + ": " + e.getMessage(), e);
         }
      }

   public Connection getConnection()
      {
      return conn;
      }

   public DbmsType getDbmsType()
      {
      return dbms;
      }

   /**
    * Runs a statement (without trailing ";"), throwing DataException if it fails.
    */
   public void execute(String sql)
      {
      execute(sql, true);
      }

   /**
    * Runs a statement; if it fails, throws DataException when throwOnError, else only logs it.
    */
   public void execute(String sql, boolean throwOnError)
      {
      try (Statement st = conn.createStatement())
         {
         st.execute(sql);
         }
      catch (SQLException e)
         {
         if (throwOnError)
            throw new DataException("Data.execute", e.getMessage() + "\nSQL: " + sql, e);
         Log.writeAlways("Data.execute, error ignored: " + e.getMessage() + "\nSQL: " + sql);
         }
      }

   /**
    * Runs a query; the result set is closed, with its statement, by closeResultSet.
    */
   public ResultSet query(String sql)
      {
      try
         {
         return conn.createStatement().executeQuery(sql);
         }
      catch (SQLException e)
         {
         throw new DataException("Data.query", e.getMessage() + "\nSQL: " + sql, e);
         }
      }

   /**
    * Closes a result set of query and its statement, quietly.
    */
   public static void closeResultSet(ResultSet rs)
      {
      if (rs == null)
         return;
      try
         {
         Statement st = rs.getStatement();
         rs.close();
         if (st != null)
            st.close();
         }
      catch (SQLException e)
         {
         Log.write("Data.closeResultSet", e);
         }
      }
   }
