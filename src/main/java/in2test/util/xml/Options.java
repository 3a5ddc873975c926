package in2test.util.xml;

/**
 * The options xml sent to the SQL services: an options element whose children are flags, plus
 * the application that sends them.
 */
public class Options
   {
   private final XNode options;

   public Options(String optionsXml)
      {
      options = XNode.newDocument(optionsXml == null || "".equals(optionsXml.trim()) ? "<options/>" : optionsXml);
      }

   public void setClientInfo(String applicationName, String version)
      {
      XIterator xi = options.getIterator("clientinfo", "", "");
      XNode client = xi.hasNext() ? xi.getNode() : options.addChildNode("clientinfo");
      client.setAttribute("application", applicationName);
      client.setAttribute("version", version);
      }

   @Override
   public String toString()
      {
      return options.outerXml();
      }
   }
