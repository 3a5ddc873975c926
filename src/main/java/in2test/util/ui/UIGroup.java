package in2test.util.ui;

import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A row or column of components, titled when its label is not "". Given a window, the group
 * becomes that window's main content unless a later group does (see UIWindow.initialize).
 */
public class UIGroup extends JPanel
   {
   private static final long serialVersionUID = 1L;

   public UIGroup(String label, Container[] items, boolean vertical, UIWindow window)
      {
      setLayout(new BoxLayout(this, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
      setLabel(label);
      for (Container item : items)
         add(item);
      if (window != null)
         window.setMainGroup(this);
      }

   public void setLabel(String label)
      {
      setBorder("".equals(label) ? null : BorderFactory.createTitledBorder(label));
      }
   }
