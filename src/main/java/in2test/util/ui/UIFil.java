package in2test.util.ui;

import in2test.util.Fil;
import in2test.util.In2testException;
import in2test.util.xml.XNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFileChooser;

/**
 * Reads and writes whole files (UTF-8) chosen in a file dialog over the window; a cancelled dialog
 * reads null and writes nothing.
 */
public class UIFil
   {
   private UIFil()
      {
      }

   public static String read(UIWindow owner)
      {
      JFileChooser chooser = new JFileChooser();
      if (chooser.showOpenDialog(owner.frame) != JFileChooser.APPROVE_OPTION)
         return null;
      try
         {
         return Files.readString(chooser.getSelectedFile().toPath(), StandardCharsets.UTF_8);
         }
      catch (IOException e)
         {
         throw new In2testException("UIFil.read", e);
         }
      }

   /** Reads an xml file and gives its root element. */
   public static XNode readXNode(UIWindow owner)
      {
      String xml = read(owner);
      return xml == null ? null : XNode.newDocument(xml);
      }

   public static void write(String text, UIWindow owner)
      {
      JFileChooser chooser = new JFileChooser();
      if (chooser.showSaveDialog(owner.frame) == JFileChooser.APPROVE_OPTION)
         Fil.write(chooser.getSelectedFile().getPath(), text);
      }

   /** Writes the node's xml; a null node is told to the user, as there is nothing to save. */
   public static void write(XNode node, UIWindow owner)
      {
      if (node == null)
         owner.errorMessage("Nothing to save");
      else
         write(node.outerXml(), owner);
      }
   }
