package in2test.util.sql;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Opens the test database (system properties test.db.url, test.db.user, test.db.password) and
 * switches it to an empty database of its own, named after the test database and a suffix.
 */
public class TestDb
   {
   public static Data open(String suffix) throws Exception
      {
      Data db = new Data("", System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/druidatest"),
            System.getProperty("test.db.user", "druidatest"), System.getProperty("test.db.password", "druidatest"));
      String name = db.getConnection().getCatalog() + "_" + suffix;
      db.execute("drop database if exists " + name);
      db.execute("create database " + name);
      db.getConnection().setCatalog(name);
      return db;
      }

   /**
    * A database of its own with the tables of the README example (examples/orders_db.sql).
    */
   public static Data openExample(String suffix) throws Exception
      {
      Data example = open(suffix);
      for (String sentence : Files.readString(Path.of("examples/orders_db.sql")).replaceAll("--.*", "").split(";"))
         if (!sentence.trim().isEmpty())
            example.execute(sentence);
      return example;
      }

   public static void close(Data db) throws Exception
      {
      db.execute("drop database " + db.getConnection().getCatalog());
      db.getConnection().close();
      }
   }
