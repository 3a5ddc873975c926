package in2test.util.xml;

import org.w3c.dom.Node;

/**
 * Iterator over the direct children of a node, in document order, text nodes included.
 * Each hasNext() moves to the next matching child and tells if there is one; getNode() gives
 * that child (after a failed hasNext, the last one reached).
 */
public class XIterator
   {
   private final Node parent;
   private final String tag;
   private final String attrName;
   private final String attrValue;
   private Node current = null;
   private boolean started = false;
   private boolean ended = false;

   public XIterator(XNode parent)
      {
      this(parent, "", "", "");
      }

   XIterator(XNode parent, String tag, String attrName, String attrValue)
      {
      this.parent = parent.node;
      this.tag = tag;
      this.attrName = attrName;
      this.attrValue = attrValue;
      }

   public boolean hasNext()
      {
      if (ended)
         return false;
      Node n = started ? current.getNextSibling() : parent.getFirstChild();
      started = true;
      while (n != null && !matches(n))
         n = n.getNextSibling();
      if (n == null)
         {
         ended = true;
         return false;
         }
      current = n;
      return true;
      }

   private boolean matches(Node n)
      {
      if ("".equals(tag))
         return true;
      XNode xn = new XNode(n);
      return xn.isElement() && xn.name().equals(tag)
            && ("".equals(attrName) || xn.getAttribute(attrName).equals(attrValue));
      }

   public XNode getNode()
      {
      return XNode.wrap(current);
      }
   }
