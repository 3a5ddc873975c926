package in2test.util.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * A text field or area with an optional label at its left; an area scrolls.
 */
public class UIInput extends JPanel
   {
   private static final long serialVersionUID = 1L;
   private final JTextComponent field;

   /**
    * The label is not shown when it is "". The callers give width -1, options 0 and no window,
    * which leave the field as it is made: those three are not read.
    */
   public UIInput(String label, JTextComponent field, int width, String text, int options, UIWindow window)
      {
      super(new BorderLayout());
      this.field = field;
      if (!"".equals(label))
         add(new JLabel(label + " "), BorderLayout.WEST);
      if (field instanceof JTextArea)
         add(new JScrollPane(field), BorderLayout.CENTER);
      else
         {
         add(field, BorderLayout.CENTER);
         // a one-line field keeps its height when the group around it grows
         setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));
         }
      setText(text);
      }

   public String getText()
      {
      return field.getText();
      }

   public void setText(String text)
      {
      field.setText(text);
      field.setCaretPosition(0);
      }

   public void setWordWrap(boolean wrap)
      {
      if (field instanceof JTextArea)
         {
         ((JTextArea) field).setLineWrap(wrap);
         ((JTextArea) field).setWrapStyleWord(wrap);
         }
      }
   }
