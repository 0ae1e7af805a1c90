/*
 * Turns a JDBC configuration file into a ConfigInfo. readConfigFile has ConfigParser build a node
 * tree, then walks each DataSource element and copies its DSN, DriverClass, URL, Encoding and
 * Property name/value children into a StanzaInfo, which it files under the element's ID.
 * Consistency checks call error, which always throws, so the first violation aborts the whole read
 * and no partial ConfigInfo is returned.
 */
import java.util.Vector;

public class Config
{
    public static ConfigInfo readConfigFile(String fileName) throws Exception
    {
       ConfigInfo configInfo = new ConfigInfo();

       ConfigParser parser = new ConfigParser();
       parser.parse(fileName);

       Node root = parser.getRoot();
       // With no DataSource elements at all, the ConfigInfo comes back with no data sources and no
       // drivers.
       Vector datasources = root.getElementsByTagName("DataSource");
       if ( (datasources == null) ||
            (datasources.size() == 0 ))
           return configInfo;
       else
       {
           int size = datasources.size();
           for( int i = 0; i < size; ++i )
           {
               StanzaInfo stanza = new StanzaInfo();
               Node datasource  = (Node)datasources.elementAt(i);
               String id = datasource.getAttributeValue("ID");
               // A missing ID ends the read here, because error always throws.
               if (id == null)
                  error("ID attribute is expected for <datasource> tag");

               Vector details = datasource.getChildNodes();

               int size2 = details.size();
               for(int j = 0; j < size2; ++j )
               {
                   String dsn = null;
                   String driver = null;

                   Node node = (Node)details.elementAt(j);
                   String nodename = node.getNodeName();

                   // Child elements with any other name are skipped without error.
                   if (nodename.equals("DSN"))
                   {
                      dsn = node.getNodeText();
                      // The DSN text and the ID are compared with equals, so they must match
                      // exactly, including case.
                      if (!(dsn.equals(id)))
                         error("<DSN> text " + dsn + " not same as <DataSource ID> text " + id);
                      stanza.setDatabaseName(dsn);
                   }
                   else
                   if (nodename.equals("DriverClass"))
                   {
                      driver = node.getNodeText();
                      stanza.setDriverClass(driver);
                      // The driver class is stored on the stanza and also registered in the shared
                      // driver list. ConfigInfo drops duplicates there, so several data sources
                      // can name the same driver.
                      configInfo.addNewDriver(driver);
                   }
                   else
                   if (nodename.equals("URL"))
                      stanza.setURL(node.getNodeText());
                   else
                   if (nodename.equals("Encoding"))
                      stanza.setEncoding(node.getNodeText());
                   else
                   if (nodename.equals("Properties"))
                   {
                       Vector properties = node.getChildNodes();
                       int size3 = properties.size();
                       for (int k = 0; k < size3; ++k )
                       {
                           Node property = (Node)properties.elementAt(k);
                           if (property.getNodeName().equals("Property"))
                           {
                               // If the Property has no ID attribute, propid is null, and a Name
                               // child then fails the check below because equals(null) is false.
                               String propid = property.getAttributeValue("ID");
                               Vector details2 = property.getChildNodes();
                               int size4 = details2.size();
                               String name = null;
                               String value = null;
                               for (int l = 0; l < size4; ++l )
                               {
                                   Node node1 = (Node)details2.elementAt(l);
                                   String nodename1 = node1.getNodeName();
                                   if (nodename1.equals("Name"))
                                   {
                                       name = node1.getNodeText();
                                       if (!(name.equals(propid)))
                                           error("<Name> text " + name + " not same as <Property ID> text " + propid);
                                   }
                                   else
                                   if (nodename1.equals("Value"))
                                       value = node1.getNodeText();
                               }
                               // A property whose name is blank after trimming is not stored;
                               // value is still null when the Property had no Value child.
                               if (name.trim().length() > 0 )
                                   stanza.addProperty(name,value);
                           }
                       }
                   }
              }
              // Stanzas are keyed by ID, so a later DataSource with the same ID replaces the
              // earlier stanza in the table, while its driver stays in the driver list.
              configInfo.addNewDataSource(id,stanza);
          }
       }
       return configInfo;
    }

    /**
     * Always throws, with the message given a fixed prefix; ConfigParser and ConfigScanner also
     * report syntax errors through it.
     */
    public static void error(String message) throws Exception
    {
       throw new Exception("Error in jdbc config file: " + message);
    }
}
