package in2test.util.ui;

import in2test.util.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shell of a window: it owns the frame (it can not be one, its getMenuBar would clash), the status
 * bar and the main group, and routes menus, buttons and table selections to executeActions.
 * The frame is made by initialize, once the subclass has built its components.
 */
public class UIWindow implements ActionListener, ListSelectionListener
   {
   JFrame frame = null;
   private final JLabel status = new JLabel(" ");
   /** The last group registered with this window; initialize shows it. */
   private Component mainGroup = null;

   /**
    * Called by the groups built with this window: the last one is the main content, as each group
    * is built after the ones it holds.
    */
   void setMainGroup(Component group)
      {
      mainGroup = group;
      }

   /**
    * Makes and shows the frame: title, menu bar, main group, status bar, settings.
    * Closing the frame is the action "Exit".
    */
   protected void initialize(String title)
      {
      frame = new JFrame(title);
      frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      frame.addWindowListener(new WindowAdapter()
         {
         @Override
         public void windowClosing(WindowEvent e)
            {
            dispatch("Exit", null);
            }
         });
      frame.setJMenuBar(getMenuBar());
      frame.getContentPane().setLayout(new BorderLayout());
      if (mainGroup != null)
         frame.getContentPane().add(mainGroup, BorderLayout.CENTER);
      frame.getContentPane().add(status, BorderLayout.SOUTH);
      loadSettings();
      frame.pack();
      // The packed layout may be wider than the screen: the frame is kept within it so that every
      // group, the buttons at the right included, can be reached.
      Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
      frame.setSize(Math.min(frame.getWidth(), screen.width), Math.min(frame.getHeight(), screen.height));
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
      }

   protected JMenuBar getMenuBar()
      {
      return new JMenuBar();
      }

   /**
    * Appends items to the menu named menuName of the bar, made when missing (first in the bar when
    * first is true); each item's action command is its text.
    */
   protected void appendToMenu(String menuName, String[] items, boolean first, JMenuBar bar, ActionListener listener)
      {
      JMenu menu = null;
      for (int i = 0; i < bar.getMenuCount(); i++)
         if (bar.getMenu(i).getText().equals(menuName))
            menu = bar.getMenu(i);
      if (menu == null)
         {
         menu = new JMenu(menuName);
         bar.add(menu, first ? 0 : bar.getMenuCount());
         }
      for (String item : items)
         {
         JMenuItem menuItem = new JMenuItem(item);
         menuItem.addActionListener(listener);
         menu.add(menuItem);
         }
      }

   /**
    * Sets the status bar text and paints it at once, as actions run on the event thread.
    */
   public void setStatus(String text)
      {
      status.setText(text);
      status.paintImmediately(0, 0, status.getWidth(), status.getHeight());
      }

   /**
    * Shows the message in an error dialog (only logs it when there is no frame) and returns.
    */
   protected void errorMessage(String msg)
      {
      Log.writeAlways(msg);
      if (frame != null)
         JOptionPane.showMessageDialog(frame, msg, frame.getTitle(), JOptionPane.ERROR_MESSAGE);
      }

   protected void loadSettings()
      {
      }

   protected void saveSettings()
      {
      }

   protected void saveErrorSettings()
      {
      }

   /**
    * "Exit" saves the settings and closes the frame; other actions are only logged.
    */
   public void executeActions(String action) throws Throwable
      {
      if ("Exit".equals(action))
         {
         saveSettings();
         if (frame != null)
            frame.dispose();
         }
      else
         Log.write("No handler for action " + action);
      }

   public void executeActions(ListSelectionEvent e, int[] indexes) throws Throwable
      {
      }

   /**
    * Tells if the selection event comes from the table (XJTable sends itself as the source).
    */
   protected boolean eventTriggered(ListSelectionEvent e, XJTable t)
      {
      return e.getSource() == t;
      }

   @Override
   public void actionPerformed(ActionEvent e)
      {
      dispatch(e.getActionCommand(), null);
      }

   @Override
   public void valueChanged(ListSelectionEvent e)
      {
      dispatch(null, e);
      }

   /**
    * Runs an action or a selection; a failure is shown and the error settings are saved.
    */
   private void dispatch(String action, ListSelectionEvent e)
      {
      try
         {
         if (e == null)
            executeActions(action);
         else
            executeActions(e, ((JTable) e.getSource()).getSelectedRows());
         }
      catch (Throwable t)
         {
         Log.write("Action failed", t);
         errorMessage(t.getMessage() == null ? t.toString() : t.getMessage());
         saveErrorSettings();
         }
      }
   }
