package in2test.util.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Ordered list of references to nodes (not copies).
 */
public class XNodeList
   {
   private final List<XNode> nodes = new ArrayList<>();

   public XNodeList()
      {
      }

   /**
    * The list of the children of n, in document order.
    */
   public XNodeList(XNode n)
      {
      for (Node child = n.node.getFirstChild(); child != null; child = child.getNextSibling())
         nodes.add(new XNode(child));
      }

   public void add(XNode n)
      {
      nodes.add(n);
      }

   public int size()
      {
      return nodes.size();
      }

   public XNode get(int i)
      {
      return nodes.get(i);
      }
   }
