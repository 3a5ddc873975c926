/*
 * Wraps a DOM document that each load replaces with a newly parsed one, with whitespace-only text
 * and comments removed by XNode.parse; invalid xml throws In2testException.
 */
package in2test.util.xml;

import java.io.File;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A parsed xml document; firstChild() is its root element.
 */
public class XDocument
   {
   private Document doc;

   public XDocument()
      {
      doc = XNode.newEmptyDocument();
      }

   XDocument(Document doc)
      {
      this.doc = doc;
      }

   public void loadXml(String xml)
      {
      doc = XNode.parse(new InputSource(new StringReader(xml)));
      }

   public void loadXmlFile(String fileName)
      {
      doc = XNode.parse(new InputSource(new File(fileName).toURI().toString()));
      }

   public XNode firstChild()
      {
      // Null for the empty document made by the no-argument constructor, as it has no root
      // element.
      return XNode.wrap(doc.getDocumentElement());
      }
   }
