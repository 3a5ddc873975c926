package in2test.util.xml;

import org.w3c.dom.Node;

/**
 * Iterator over all descendants of a node in document order (pre-order), text nodes included.
 * The same protocol as XIterator: hasNext() moves, getNode() reads.
 */
public class XHIterator
   {
   private final Node root;
   private Node current;

   XHIterator(XNode root)
      {
      this.root = root.node;
      this.current = root.node;
      }

   public boolean hasNext()
      {
      if (current == null)
         return false;
      Node n = current.getFirstChild();
      for (Node up = current; n == null && up != root; up = up.getParentNode())
         n = up.getNextSibling();
      if (n == null)
         return false;
      current = n;
      return true;
      }

   public XNode getNode()
      {
      return XNode.wrap(current);
      }
   }
