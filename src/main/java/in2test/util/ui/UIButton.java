package in2test.util.ui;

import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A button whose action command, action(), is its label.
 */
public class UIButton extends JButton
   {
   private static final long serialVersionUID = 1L;

   /**
    * The window is not used by the button: the listener gets its clicks.
    */
   public UIButton(String label, ActionListener listener, UIWindow window)
      {
      super(label);
      addActionListener(listener);
      }

   public String action()
      {
      return getActionCommand();
      }
   }
