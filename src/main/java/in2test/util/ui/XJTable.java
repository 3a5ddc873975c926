package in2test.util.ui;

import in2test.util.xml.XNode;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * A read-only, unsorted table of the rows of an xml node (see XJTableModel), shown in its panel.
 * Only the selections made by the user reach the selection listener: those made by the loading
 * and selecting methods here do not.
 */
public class XJTable extends javax.swing.JTable
   {
   private static final long serialVersionUID = 1L;
   private static final int MAX_FIT_WIDTH = 300;

   public JComponent panel;
   private boolean quiet = false;
   private boolean autoFit = false;
   /** The row selected when the table was last cleared, selected again by selectLastPosition. */
   private int lastPosition = -1;

   /**
    * A table whose panel shows width x height pixels of it; one row at a time can be selected when
    * singleSelection is true.
    */
   public XJTable(int width, int height, boolean singleSelection)
      {
      super(new XJTableModel());
      setPreferredScrollableViewportSize(new Dimension(width, height));
      if (singleSelection)
         setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      panel = new JScrollPane(this);
      }

   @Override
   public XJTableModel getModel()
      {
      return (XJTableModel) super.getModel();
      }

   /**
    * The listener gets each finished user selection with this table as the event source.
    */
   public void addSelectionListener(ListSelectionListener listener)
      {
      getSelectionModel().addListSelectionListener(e ->
         {
         if (!quiet && !e.getValueIsAdjusting())
            listener.valueChanged(new ListSelectionEvent(this, e.getFirstIndex(), e.getLastIndex(), false));
         });
      }

   public void ignoreColumn(String name)
      {
      getModel().ignored.add(name);
      }

   public void noignoreColumn(String name)
      {
      getModel().ignored.remove(name);
      }

   /** The columns declared before this one are not shown. */
   public void startColumn(String name)
      {
      getModel().startColumn = name;
      }

   /** With auto fit, each load sizes the columns to their texts, and the panel scrolls sideways. */
   public void setAutoFitColumns(boolean fit)
      {
      autoFit = fit;
      setAutoResizeMode(fit ? AUTO_RESIZE_OFF : AUTO_RESIZE_SUBSEQUENT_COLUMNS);
      }

   /** Removes the rows and the columns, keeping the selected row for selectLastPosition. */
   public void clearResultSet()
      {
      lastPosition = getSelectedRow();
      quiet = true;
      getModel().clear();
      quiet = false;
      }

   public void loadResultSet(XNode root)
      {
      quiet = true;
      getModel().load(root);
      quiet = false;
      if (autoFit)
         for (int col = 0; col < getColumnCount(); col++)
            {
            TableColumn column = getColumnModel().getColumn(col);
            Component header = getTableHeader().getDefaultRenderer().getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, col);
            int width = header.getPreferredSize().width;
            for (int row = 0; row < getRowCount(); row++)
               width = Math.max(width, prepareRenderer(getCellRenderer(row, col), row, col).getPreferredSize().width);
            column.setPreferredWidth(Math.min(width + 8, MAX_FIT_WIDTH));
            }
      }

   /**
    * Selects again the row selected when the table was cleared (the last row if it has fewer now),
    * or the first one when none was and first is true. The listener is told only when notify is
    * true.
    */
   public void selectLastPosition(boolean first, boolean notify)
      {
      int row = Math.min(lastPosition < 0 && first ? 0 : lastPosition, getRowCount() - 1);
      if (row >= 0)
         select(row, notify);
      }

   /** Selects the row without telling the listener. */
   public void selectRow(int row)
      {
      select(row, false);
      }

   private void select(int row, boolean notify)
      {
      quiet = !notify;
      setRowSelectionInterval(row, row);
      quiet = false;
      scrollRectToVisible(getCellRect(row, 0, true));
      }

   public String getStringAt(int row, String column)
      {
      return getModel().getStringAt(row, column);
      }
   }
