/*
 * Tests the clean-insert script built for one table in a scratch database. In that database,
 * i3_ord references i3_cust and is referenced by i3_line with ON DELETE CASCADE, while i3_other is
 * linked to neither. The full script text is compared first. The script is then run, and the
 * resulting rows, the restored foreign key check and the restored cascade are each verified.
 */
package in2test.dbg.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import in2test.util.sql.Data;
import in2test.util.sql.DataException;
import in2test.util.sql.TestDb;

import java.sql.ResultSet;

import org.junit.Test;

public class DataCleanInsertTest
   {
   /**
    * The script for one table reaches the tables it references and the ones referencing it;
    * run, it deletes and inserts in any order and puts the keys back (with their delete rule).
    */
   @Test
   public void testCleanInsertScriptAndRun() throws Exception
      {
      Data db = TestDb.open("i3c");
      String d = db.getConnection().getCatalog();
      try
         {
         db.execute("create table i3_cust (id int primary key)");
         db.execute("create table i3_ord (id int primary key, cust int, constraint i3_fk_ord foreign key (cust) references i3_cust (id))");
         db.execute("create table i3_line (ord int, n int, primary key (ord, n),"
               + " constraint i3_fk_line foreign key (ord) references i3_ord (id) on delete cascade)");
         db.execute("create table i3_other (id int)");
         db.execute("insert into i3_cust values (1)");
         db.execute("insert into i3_ord values (10, 1)");
         db.execute("insert into i3_line values (10, 1)");
         db.execute("insert into i3_other values (99)");

         // Commands are registered between addTableBegin and addTableEnd for i3_ord, in
         // child-first order (line, then order, then customer), which can only succeed because the
         // script drops the foreign keys first.
         DataCleanInsert dci = new DataCleanInsert(d, db, null);
         dci.addTableBegin("i3_ord");
         dci.addTableCommand("insert into " + d + ".i3_line values (20, 1)");
         dci.addTableCommand("insert into " + d + ".i3_ord values (20, 2)");
         dci.addTableCommand("insert into " + d + ".i3_cust values (2)");
         dci.addTableEnd("i3_ord");
         // Only the keys of i3_ord and i3_line are dropped and re-added, i3_other is never
         // deleted, and the commands keep their given order, each ended with a semicolon.
         assertEquals("-------- SQL Commands to populate the destination database ---------\n\n"
               + "-------- Temporarily disabling foreign keys ---------\n"
               + "ALTER TABLE " + d + ".i3_ord DROP FOREIGN KEY i3_fk_ord;\n"
               + "ALTER TABLE " + d + ".i3_line DROP FOREIGN KEY i3_fk_line;\n\n"
               + "-------- Deleting previous contents in destination database ---------\n"
               + "DELETE FROM " + d + ".i3_ord;\nDELETE FROM " + d + ".i3_cust;\nDELETE FROM " + d + ".i3_line;\n\n"
               + "-------- Inserting into destination database ---------\n"
               + "insert into " + d + ".i3_line values (20, 1);\ninsert into " + d + ".i3_ord values (20, 2);\ninsert into " + d + ".i3_cust values (2);\n\n"
               + "-------- Re-Enabling foreign keys ---------\n"
               + "ALTER TABLE " + d + ".i3_ord ADD CONSTRAINT i3_fk_ord FOREIGN KEY (cust) REFERENCES " + d + ".i3_cust (id);\n"
               + "ALTER TABLE " + d + ".i3_line ADD CONSTRAINT i3_fk_line FOREIGN KEY (ord) REFERENCES " + d + ".i3_ord (id) ON DELETE CASCADE;",
               dci.toString());

         dci.runCommands(db);
         // The old rows are gone and the new ones are in; i3_other still holds 99 because the
         // script never reached it.
         assertEquals("2 20 20-1 99", rows(db, "select id from i3_cust") + " " + rows(db, "select id from i3_ord") + " "
               + rows(db, "select concat(ord, '-', n) from i3_line") + " " + rows(db, "select id from i3_other"));
         try
            {
            // Order 99 does not exist, so this insert succeeds only if the foreign key was not
            // re-added.
            db.execute("insert into i3_line values (99, 1)");
            fail("the foreign key must be checked again");
            }
         catch (DataException e)
            {
            // expected
            }
         db.execute("delete from i3_ord");
         assertEquals("", rows(db, "select ord from i3_line"));
         }
      finally
         {
         TestDb.close(db);
         }
      }

   private static String rows(Data db, String sql) throws Exception
      {
      ResultSet rs = db.query(sql);
      StringBuilder sb = new StringBuilder();
      while (rs.next())
         sb.append(sb.length() == 0 ? "" : ",").append(rs.getString(1));
      Data.closeResultSet(rs);
      return sb.toString();
      }
   }
