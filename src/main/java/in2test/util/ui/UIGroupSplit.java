package in2test.util.ui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JSplitPane;

/**
 * A group holding two components in a split pane: first above second when vertical, else first
 * at the left.
 */
public class UIGroupSplit extends UIGroup
   {
   private static final long serialVersionUID = 1L;

   public UIGroupSplit(String label, Component first, Component second, boolean vertical, UIWindow window)
      {
      super(label, new Container[] { split(first, second, vertical) }, true, window);
      }

   private static JSplitPane split(Component first, Component second, boolean vertical)
      {
      JSplitPane split = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT, true, first, second);
      split.setResizeWeight(0.5);
      return split;
      }
   }
