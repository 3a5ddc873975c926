package in2test.util.xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import in2test.util.In2testException;

/**
 * A node (element or text) of an xml document, with navigation, editing and serialization.
 * Navigation yields text nodes too; parsing drops the text nodes that hold only whitespace.
 * Two XNode are equal when they stand for the same node of the tree.
 */
public class XNode
   {
   Node node;

   public XNode(Node node)
      {
      this.node = node;
      }

   static XNode wrap(Node n)
      {
      return n == null ? null : new XNode(n);
      }

   // Parsing and serialization

   static Document parse(InputSource source)
      {
      try
         {
         DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
         builder.setErrorHandler(null);
         Document doc = builder.parse(source);
         dropWhitespace(doc);
         return doc;
         }
      catch (Exception e)
         {
         throw new In2testException("XNode.parse", "Invalid xml: " + e.getMessage(), e);
         }
      }

   static Document newEmptyDocument()
      {
      try
         {
         return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         }
      catch (Exception e)
         {
         throw new In2testException("XNode.newEmptyDocument", e);
         }
      }

   private static void dropWhitespace(Node parent)
      {
      Node child = parent.getFirstChild();
      while (child != null)
         {
         Node next = child.getNextSibling();
         if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()
               || child.getNodeType() == Node.COMMENT_NODE)
            parent.removeChild(child);
         else
            dropWhitespace(child);
         child = next;
         }
      }

   private static String serialize(Node n, boolean indent)
      {
      try
         {
         Transformer t = TransformerFactory.newInstance().newTransformer();
         t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         if (indent)
            {
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            }
         StringWriter sw = new StringWriter();
         t.transform(new DOMSource(n), new StreamResult(sw));
         return sw.toString();
         }
      catch (Exception e)
         {
         throw new In2testException("XNode.serialize", e);
         }
      }

   /**
    * Parses xml into a new document and returns its root element.
    */
   public static XNode newDocument(String xml)
      {
      return new XNode(parse(new InputSource(new StringReader(xml))).getDocumentElement());
      }

   public static String getAttributeSafe(XNode n, String attr)
      {
      return n == null ? "" : n.getAttribute(attr);
      }

   /**
    * Nearest ancestor of node, up to root, whose name is in the comma separated list names;
    * null when there is none.
    */
   public static XNode getFirstParent(XNode root, XNode node, String names)
      {
      String[] wanted = names.split(",");
      for (XNode n = node.parentNode(); n != null; n = n.parentNode())
         {
         for (String name : wanted)
            if (name.trim().equalsIgnoreCase(n.name()))
               return n;
         if (n.equals(root))
            break;
         }
      return null;
      }

   // Navigation

   public XNode firstChild()
      {
      return wrap(node.getFirstChild());
      }

   public XNode nextSibling()
      {
      return wrap(node.getNextSibling());
      }

   public XNode previousSibling()
      {
      return wrap(node.getPreviousSibling());
      }

   public XNode parentNode()
      {
      return wrap(node.getParentNode());
      }

   public int childCount()
      {
      return node.getChildNodes().getLength();
      }

   public boolean hasChildNodes()
      {
      return node.hasChildNodes();
      }

   public XDocument ownerDocument()
      {
      return new XDocument(doc());
      }

   // Inspection

   /**
    * The tag name of an element; "#text" for a text node.
    */
   public String name()
      {
      return node.getNodeName();
      }

   /**
    * The text of a text node; the text content of an element.
    */
   public String value()
      {
      return node.getTextContent();
      }

   public boolean isText()
      {
      return node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE;
      }

   public boolean isElement()
      {
      return node.getNodeType() == Node.ELEMENT_NODE;
      }

   /**
    * The attribute value, "" when absent.
    */
   public String getAttribute(String name)
      {
      return isElement() ? ((Element) node).getAttribute(name) : "";
      }

   /**
    * The text of the first child element with the given name, "" when there is none.
    */
   public String getElementAtribute(String name)
      {
      XIterator xi = getIterator(name, "", "");
      return xi.hasNext() ? xi.getNode().innerText() : "";
      }

   public String innerText()
      {
      return node.getTextContent();
      }

   public String innerXml()
      {
      StringBuilder sb = new StringBuilder();
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
         sb.append(serialize(child, false));
      return sb.toString();
      }

   public String outerXml()
      {
      return serialize(node, false);
      }

   public String outerXmlFormatted()
      {
      return serialize(node, true);
      }

   @Override
   public String toString()
      {
      return outerXml();
      }

   @Override
   public boolean equals(Object o)
      {
      return o instanceof XNode && ((XNode) o).node == node;
      }

   @Override
   public int hashCode()
      {
      return node.hashCode();
      }

   // Iteration

   public XIterator getIterator()
      {
      return new XIterator(this);
      }

   /**
    * Iterates the child elements named tag (all children when tag is ""), and when attrName is not
    * "", only those whose attribute attrName equals attrValue.
    */
   public XIterator getIterator(String tag, String attrName, String attrValue)
      {
      return new XIterator(this, tag, attrName, attrValue);
      }

   public XHIterator getHIterator()
      {
      return new XHIterator(this);
      }

   // Editing

   private Document doc()
      {
      return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
      }

   public void setAttribute(String name, String value)
      {
      ((Element) node).setAttribute(name, value);
      }

   /**
    * Replaces all children with a single text node.
    */
   public void setInnerText(String text)
      {
      removeChildren();
      node.appendChild(doc().createTextNode(text));
      }

   /**
    * Replaces all children with the parsed fragment (text only content is allowed).
    */
   public void setInnerXml(String xmlFragment)
      {
      removeChildren();
      Element wrapper = parse(new InputSource(new StringReader("<x>" + xmlFragment + "</x>"))).getDocumentElement();
      for (Node child = wrapper.getFirstChild(); child != null; child = child.getNextSibling())
         node.appendChild(doc().importNode(child, true));
      }

   private void removeChildren()
      {
      while (node.getFirstChild() != null)
         node.removeChild(node.getFirstChild());
      }

   /**
    * Parses xml into a new node of this document, not attached yet.
    */
   public XNode newNode(String xml)
      {
      Element parsed = parse(new InputSource(new StringReader(xml))).getDocumentElement();
      return new XNode(doc().importNode(parsed, true));
      }

   public void appendChild(XNode child)
      {
      node.appendChild(child.node);
      }

   public XNode addChildNode(String tag)
      {
      return new XNode(node.appendChild(doc().createElement(tag)));
      }

   public XNode addFirstChildNode(String tag)
      {
      return new XNode(node.insertBefore(doc().createElement(tag), node.getFirstChild()));
      }

   public void removeChild(XNode child)
      {
      node.removeChild(child.node);
      }

   /**
    * Deep copy in the same document, not attached.
    */
   public XNode cloneNode()
      {
      return new XNode(node.cloneNode(true));
      }

   /**
    * Renames the element in place, keeping its children, attributes and position.
    */
   public void renameNode(String newTag)
      {
      node = doc().renameNode(node, null, newTag);
      }

   /**
    * Inserts node among the siblings of this node: at the end when position is -1, else before
    * the sibling at that index.
    */
   public void appendSiblingNode(XNode sibling, int position)
      {
      Node parent = node.getParentNode();
      Node before = position < 0 ? null : parent.getChildNodes().item(position);
      parent.insertBefore(sibling.node, before);
      }
   }
