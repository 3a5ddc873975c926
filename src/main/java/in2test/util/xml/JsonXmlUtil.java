package in2test.util.xml;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import in2test.util.In2testException;

/**
 * Conversions between json and xml.
 */
public class JsonXmlUtil
   {
   private static final JsonFactory FACTORY = new JsonFactory();

   private JsonXmlUtil()
      {
      }

   /**
    * The json string literal (quotes included) of value.
    */
   public static String encodeJson(String value)
      {
      return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(value)) + "\"";
      }

   /**
    * Converts a json object into an element named rootName: scalar members become attributes and
    * each object (or each object of an array) in member k becomes a child element k. Keys may be
    * repeated, each occurrence giving its own element. A json whose only member is named rootName
    * is unwrapped into the root.
    */
   public static XNode jsonArraysToNode(String rootName, String json)
      {
      XNode root = XNode.newDocument("<" + rootName + "/>");
      try (JsonParser parser = FACTORY.createParser(json))
         {
         if (parser.nextToken() != JsonToken.START_OBJECT)
            throw new In2testException("JsonXmlUtil.jsonArraysToNode", "A json object was expected");
         readObject(parser, root);
         }
      catch (IOException e)
         {
         throw new In2testException("JsonXmlUtil.jsonArraysToNode", e);
         }
      XNode first = root.firstChild();
      if (first != null && first.nextSibling() == null && first.name().equals(rootName) && !root.node.hasAttributes())
         return XNode.newDocument(first.outerXml());
      return root;
      }

   private static void readObject(JsonParser parser, XNode element) throws IOException
      {
      while (parser.nextToken() == JsonToken.FIELD_NAME)
         {
         String key = parser.currentName();
         readValue(parser, parser.nextToken(), key, element);
         }
      }

   private static void readValue(JsonParser parser, JsonToken token, String key, XNode element) throws IOException
      {
      if (token == JsonToken.START_OBJECT)
         readObject(parser, element.addChildNode(key));
      else if (token == JsonToken.START_ARRAY)
         {
         for (JsonToken item = parser.nextToken(); item != JsonToken.END_ARRAY; item = parser.nextToken())
            if (item == JsonToken.START_OBJECT || item == JsonToken.START_ARRAY)
               readValue(parser, item, key, element);
            else
               element.addChildNode(key).setInnerText(parser.getText());
         }
      else if (token != JsonToken.VALUE_NULL)
         element.setAttribute(key, parser.getText());
      }
   }
