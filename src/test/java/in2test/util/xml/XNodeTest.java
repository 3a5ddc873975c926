/*
 * Unit tests that pin down the behaviour of the XML tree types (XNode, XIterator, XHIterator,
 * XNodeList), JsonXmlUtil and Options that callers depend on. Each test parses a literal document
 * with XNode.newDocument, navigates or edits it, and checks names, values or the serialized XML.
 * The tests share no state and can run in any order.
 */
package in2test.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the xml tree that the callers' navigations rely on.
 */
public class XNodeTest
   {
   @Test
   public void testParsingKeepsTextAndDropsWhitespace()
      {
      // The indentation between elements is dropped, so rule has exactly two children (having and
      // b), while the text "2" inside having is kept as a node.
      XNode root = XNode.newDocument("<rule>\n  <having><countx/>\n <ge/>2</having>\n  <b x=\"1\">t</b>\n</rule>");
      assertEquals("rule", root.name());
      assertEquals(2, root.childCount());
      XNode ge = root.firstChild().firstChild().nextSibling();
      assertEquals("ge", ge.name());
      assertTrue(ge.nextSibling().isText());
      assertEquals("2", ge.nextSibling().value());
      // A missing attribute reads as the empty string, not null.
      assertEquals("", root.firstChild().nextSibling().getAttribute("missing"));
      assertEquals("t", root.firstChild().nextSibling().firstChild().value());
      assertNull(root.firstChild().previousSibling());
      // walking up ends in null
      XNode up = ge;
      // From ge the walk is ge, having, rule and possibly a document node before null, so at most
      // four steps.
      int levels = 0;
      while (up != null)
         {
         up = up.parentNode();
         levels++;
         }
      assertTrue(levels <= 4);
      }

   @Test
   public void testIteratorsVisitDirectChildrenTextIncluded()
      {
      XNode path = XNode.newDocument("<path>a<entity n=\"e1\"/><predicates><entity n=\"x\"/></predicates><entity n=\"e2\"/></path>");
      XIterator all = path.getIterator();
      assertTrue(all.hasNext());
      assertTrue(all.getNode().isText());
      // Counting starts at 1 because the first hasNext already reached the text "a". The loop adds
      // e1, predicates and e2, giving 4, and never reaches the entity nested in predicates.
      int count = 1;
      while (all.hasNext())
         count++;
      assertEquals(4, count);
      // after the failed hasNext the last node reached is kept
      assertEquals("e2", all.getNode().getAttribute("n"));
      assertFalse(all.hasNext());

      // Empty attribute name and value filter by element name only, so e1 and e2 match and the
      // nested x does not.
      XIterator entities = path.getIterator("entity", "", "");
      assertTrue(entities.hasNext());
      assertEquals("e1", entities.getNode().getAttribute("n"));
      assertTrue(entities.hasNext());
      assertEquals("e2", entities.getNode().getAttribute("n"));
      assertFalse(entities.hasNext());
      XIterator byAttr = path.getIterator("entity", "n", "e2");
      assertTrue(byAttr.hasNext());
      assertFalse(byAttr.hasNext());

      // the subtree iterator goes in document order and yields text nodes
      XHIterator xhi = path.getHIterator();
      StringBuilder order = new StringBuilder();
      // A node without an n attribute prints its name alone, so predicates appears bare, and the
      // nested x follows its parent in document order.
      while (xhi.hasNext())
         order.append(xhi.getNode().isText() ? xhi.getNode().value() : xhi.getNode().getAttribute("n") + xhi.getNode().name()).append(" ");
      assertEquals("a e1entity predicates xentity e2entity ", order.toString());

      // Setting an attribute through the list shows up in the tree, so the list holds the tree's
      // own nodes. get(1) is e1, the element after the text "a".
      XNodeList children = new XNodeList(path);
      assertEquals(4, children.size());
      children.get(1).setAttribute("n", "changed");
      assertEquals("changed", path.firstChild().nextSibling().getAttribute("n"));
      }

   @Test
   public void testEditingAsTheParserAndTheEngineDo()
      {
      XNode rule = XNode.newDocument("<rule><a/><description>text <b>bold</b></description><c/></rule>");
      XIterator xiComment = rule.getIterator("description", "", "");
      assertTrue(xiComment.hasNext());
      // Moving description to the front takes three steps: add an empty first child, copy the
      // inner XML into it, then remove the old node. Adding id first afterwards puts it before
      // description.
      XNode newComment = rule.addFirstChildNode("description");
      newComment.setInnerXml(xiComment.getNode().innerXml());
      rule.removeChild(xiComment.getNode());
      rule.addFirstChildNode("id").setInnerXml("1");
      assertEquals("<rule><id>1</id><description>text <b>bold</b></description><a/><c/></rule>", rule.outerXml());
      // Reads the text of the named child element, and gives "" when no such child exists.
      assertEquals("1", rule.getElementAtribute("id"));
      assertEquals("", rule.getElementAtribute("none"));

      // setInnerText leaves a single raw text node, a sibling can follow it
      XNode sql = rule.addChildNode("sql");
      sql.setInnerText("select a\r\nfrom t where a<1 & b>'x'");
      sql.appendChild(sql.newNode("<sqlfpc><version>1</version></sqlfpc>"));
      assertEquals("select a\r\nfrom t where a<1 & b>'x'", sql.firstChild().value());
      assertEquals("sqlfpc", sql.firstChild().nextSibling().name());
      // The round trip only succeeds if toString escapes the < and & in the text. The SQL is
      // already lower case, so toLowerCase leaves it unchanged.
      XIterator back = XNode.newDocument(rule.toString().toLowerCase()).getIterator("sql", "", "");
      assertTrue(back.hasNext());
      assertEquals("select a\r\nfrom t where a<1 & b>'x'", back.getNode().firstChild().value());
      // The whitespace added by formatting is dropped when the result is parsed again.
      XNode formatted = rule.newNode(rule.outerXmlFormatted());
      assertEquals("id", formatted.firstChild().name());
      assertEquals("description", formatted.firstChild().nextSibling().name());

      // a clone is edited apart from the original and can be appended to the same document
      XNode clone = rule.firstChild().cloneNode();
      clone.setInnerText("2");
      // With -1 the clone goes after the last sibling, after sql, and the original id keeps "1".
      rule.firstChild().appendSiblingNode(clone, -1);
      assertEquals("1", rule.firstChild().value());
      assertEquals("sql", clone.previousSibling().name());
      assertEquals("2", clone.value());

      // a renamed node is seen from the root, with its children
      XNode desc = rule.firstChild().nextSibling();
      desc.renameNode("not");
      assertEquals("not", rule.firstChild().nextSibling().name());
      // innerText joins all descendant text: "text " plus "bold".
      assertEquals("text bold", rule.firstChild().nextSibling().innerText());
      }

   @Test
   public void testNodeUtilities()
      {
      XNode root = XNode.newDocument("<select><from><t/></from><groupby><col>x</col></groupby></select>");
      XNode col = root.firstChild().nextSibling().firstChild().firstChild();
      // Returns the nearest ancestor of col whose name is in the list, so groupby is found before
      // select.
      assertEquals("groupby", XNode.getFirstParent(root.ownerDocument().firstChild(), col, "select,from,groupby").name());
      assertNull(XNode.getFirstParent(root, col, "where"));
      assertEquals("", XNode.getAttributeSafe(null, "table"));
      }

   @Test
   public void testJsonWithRepeatedKeysAndTheWriterForm()
      {
      String json = "{\"table\": {\"name\":\"nodo\",\"type\":\"table\",\"column\": [{\"name\":\"key\",\"size\":20,\"key\":true},"
            + "{\"name\":\"n\",\"notnull\":false}]},\n \"table\": {\"name\":\"parame\",\"column\": [{\"name\":\"tipo\"}]}}";
      // The repeated key table becomes two table elements. Scalars become attributes written in
      // name order (key, name, size), and each object in an array becomes one child.
      XNode schema = JsonXmlUtil.jsonArraysToNode("schema", json).ownerDocument().firstChild();
      assertEquals("schema", schema.name());
      assertEquals("<schema><table name=\"nodo\" type=\"table\"><column key=\"true\" name=\"key\" size=\"20\"/><column name=\"n\" notnull=\"false\"/></table>"
            + "<table name=\"parame\"><column name=\"tipo\"/></table></schema>", schema.outerXml());
      // When the single top key equals the root name, its content fills the root itself, and an
      // empty array adds no children.
      XNode written = JsonXmlUtil.jsonArraysToNode("schema", "{\"schema\":{ \"dbms\":\"mysql\",\n\"table\":[{\"name\":\"a\",\"column\":[]}]}}");
      assertEquals("<schema dbms=\"mysql\"><table name=\"a\"/></schema>", written.ownerDocument().firstChild().outerXml());
      assertEquals("\"a\\\"b\\n\"", JsonXmlUtil.encodeJson("a\"b\n"));
      }

   @Test
   public void testOptionsCarryTheClientInfo()
      {
      // The existing option elements keep their order, and setClientInfo adds a clientinfo element
      // with an application attribute.
      Options options = new Options("<options><nogroupby/><nosubqueries/></options>");
      options.setClientInfo("DruidaTest", "1.0");
      XNode sent = XNode.newDocument(options.toString());
      assertEquals("nogroupby", sent.firstChild().name());
      assertEquals("nosubqueries", sent.firstChild().nextSibling().name());
      assertTrue(sent.getIterator("clientinfo", "application", "DruidaTest").hasNext());
      assertEquals("options", XNode.newDocument(new Options("").toString()).name());
      }
   }
