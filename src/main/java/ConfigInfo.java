/*
 * Holds the result of reading the configuration: a table from data source name to its StanzaInfo,
 * and an ordered list of distinct driver class names. Config fills it through the two add methods.
 * The lookup methods return one setting of a named data source, or null for an unknown name, and
 * toString renders everything as text.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ConfigInfo
{
   private Hashtable dataSourceList = new Hashtable();
   private Vector driverList = new Vector();
  
   public ConfigInfo()
   {
   }
  
   public void addNewDataSource(String datasourceName, StanzaInfo stanzaInfo)
   {
      dataSourceList.put(datasourceName, stanzaInfo);
   }
  
   public void addNewDriver(String driverClass)
   {
       // A linear scan with equals keeps the list free of duplicates and keeps first-seen order; a
       // null driverClass throws NullPointerException here.
       for (int i = 0; i < driverList.size(); i++) {
           if (driverClass.equals(driverList.elementAt(i))) {
               return;
           }
       }
       driverList.add(driverClass);
   }

   /**
    * Returns the field itself, not a copy, so a caller's changes to it also change this object.
    */
   public Hashtable getDataSourceList()
   {
      return dataSourceList;
   }

   public Vector getDriverList()
   {
       return driverList;
   }

   /**
    * All three lookups follow one pattern: an unknown name gives null, otherwise the stanza's own
    * value is passed through.
    */
   public String getDatasourceURL(String dbName)
   {
     StanzaInfo stanza = (StanzaInfo)dataSourceList.get(dbName);
     if (stanza == null)
         return null;
     else
         return stanza.getURL();
   }

   public String getDatasourceEncoding(String dbName)
   {
     StanzaInfo stanza = (StanzaInfo)dataSourceList.get(dbName);
     if (stanza == null)
         return null;
     else
         return stanza.getEncoding();
   }

   public Properties getDatasourceProperties(String dbName)
   {
     StanzaInfo stanza = (StanzaInfo)dataSourceList.get(dbName);
     if (stanza == null)
         return null;
      else
         return stanza.getProperties();
   }

   @Override
   public String toString()
   {
      String str = "[JDBC Data Source]\n";
      // Hashtable key order is unspecified, so data sources may print in any order, while drivers
      // print in the order they were added.
      Enumeration k = dataSourceList.keys();
      while (k.hasMoreElements()) {
            String key = (String)(k.nextElement());
            StanzaInfo stanza = (StanzaInfo)(dataSourceList.get(key));
            str = str + "[" + key + "]";
            str = str + "\nDatabaseName=" + stanza.getDatabaseName();
            str = str + "\nDriverClass=" + stanza.getDriverClass();
            str = str + "\nURL=" + stanza.getURL();
            str = str + "\nProperties=";
            Properties pros = stanza.getProperties();
            Enumeration e = pros.propertyNames();
            while (e.hasMoreElements()) {
                String pName = (String) e.nextElement();
                String pValue = pros.getProperty(pName);
                str = str + pName + ":" + pValue + ";";
            }
            str = str + "\n";
        }
        str = str + "[Driver List]\n";
        for (int i = 0; i < driverList.size(); i++) {
              str = str + driverList.elementAt(i) + "\n";
        }
     return str;
   }
}
