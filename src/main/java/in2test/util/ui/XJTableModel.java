package in2test.util.ui;

import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Rows read from the child elements of an xml node, in the columns declared by addColumn; a totals
 * row comes last when a column says how to total it. Cells are not editable.
 */
public class XJTableModel extends AbstractTableModel
   {
   private static final long serialVersionUID = 1L;

   private static class Column
      {
      String name;
      String def;
      String kind;
      String num;
      String den;
      }

   /** Declared columns; the shown ones skip the ignored names and those before startColumn. */
   private final List<Column> columns = new ArrayList<>();
   private final List<Column> shown = new ArrayList<>();
   private final List<String[]> rows = new ArrayList<>();
   final Set<String> ignored = new HashSet<>();
   String startColumn = "";

   /**
    * Declares a column read from the row's child element of that name; def is shown when the
    * element is missing or empty (null: blank). The kind fills the totals row: "int" sums the
    * column, other text is shown as it is, null leaves it blank.
    */
   public void addColumn(String name, Object def, String kind)
      {
      addColumn(name, def, kind, null, null);
      }

   /**
    * Declares a column computed on each row, and on the totals row, as 100 * num / den (rounded,
    * blank when den is 0), num and den being the names of other columns.
    */
   public void addColumn(String name, Object def, String kind, String num, String den)
      {
      Column c = new Column();
      c.name = name;
      c.def = def == null ? "" : def.toString();
      c.kind = kind;
      c.num = num;
      c.den = den;
      columns.add(c);
      }

   /** Removes all rows and columns. */
   void clear()
      {
      columns.clear();
      shown.clear();
      rows.clear();
      fireTableStructureChanged();
      }

   /** One row per child element of root (none when root is null), then the totals row if any. */
   void load(XNode root)
      {
      rows.clear();
      XIterator xi = root == null ? null : root.getIterator();
      while (xi != null && xi.hasNext())
         if (xi.getNode().isElement())
            {
            String[] row = new String[columns.size()];
            for (int i = 0; i < row.length; i++)
               {
               row[i] = xi.getNode().getElementAtribute(columns.get(i).name);
               if ("".equals(row[i]))
                  row[i] = columns.get(i).def;
               }
            rows.add(row);
            }
      boolean totals = false;
      String[] total = new String[columns.size()];
      for (int i = 0; i < total.length; i++)
         {
         Column c = columns.get(i);
         totals |= c.kind != null;
         total[i] = "int".equals(c.kind) ? String.valueOf(sum(i)) : c.kind == null ? "" : c.kind;
         }
      for (int i = 0; i < total.length; i++)
         if (columns.get(i).num != null)
            {
            for (String[] row : rows)
               row[i] = percent(toInt(row[index(columns.get(i).num)]), toInt(row[index(columns.get(i).den)]));
            total[i] = percent(sum(index(columns.get(i).num)), sum(index(columns.get(i).den)));
            }
      if (totals)
         rows.add(total);
      shown.clear();
      for (int i = Math.max(0, index(startColumn)); i < columns.size(); i++)
         if (!ignored.contains(columns.get(i).name))
            shown.add(columns.get(i));
      fireTableStructureChanged();
      }

   private int index(String name)
      {
      for (int i = 0; i < columns.size(); i++)
         if (columns.get(i).name.equals(name))
            return i;
      return -1;
      }

   private int sum(int col)
      {
      int sum = 0;
      for (String[] row : rows)
         sum += toInt(row[col]);
      return sum;
      }

   private static int toInt(String s)
      {
      try
         {
         return Integer.parseInt(s.trim());
         }
      catch (NumberFormatException e)
         {
         return 0;
         }
      }

   private static String percent(int num, int den)
      {
      return den == 0 ? "" : String.valueOf(Math.round(100.0 * num / den));
      }

   /** The cell text; "" for a row or column that is not there. */
   public String getStringAt(int row, String column)
      {
      int col = index(column);
      return row < 0 || row >= rows.size() || col < 0 ? "" : rows.get(row)[col];
      }

   @Override
   public int getRowCount()
      {
      return rows.size();
      }

   @Override
   public int getColumnCount()
      {
      return shown.size();
      }

   @Override
   public String getColumnName(int col)
      {
      return shown.get(col).name;
      }

   @Override
   public Object getValueAt(int row, int col)
      {
      return getStringAt(row, shown.get(col).name);
      }
   }
