/*
 * Holds one database entry's connection settings: name, driver class, URL, optional encoding and
 * extra properties, filled by setters and read back unchanged by getters.
 */
import java.util.Properties;

public class StanzaInfo
{	
  private String databaseName = null;
  private String driverClass = null;
  private String URL = null;
  private String encoding = null;
  private Properties properties = null;
	
  public StanzaInfo()
  {
	properties = new Properties();
  }

  public void setDatabaseName(String databaseName) {
	// trim() throws NullPointerException on null, so these three setters need non-null arguments.
	this.databaseName = databaseName.trim();
  }
  public void setDriverClass(String driverClass) {
	this.driverClass = driverClass.trim();
  }
  public void setURL(String url) {
	this.URL = url.trim();
  }
  public void setEncoding(String characterSet) {
    // Null, empty or whitespace-only input leaves the previous encoding untouched; accepted values
    // are stored without trimming.
    if ((characterSet == null) || (characterSet.length() == 0) ||
		(characterSet.trim().length() == 0))
    {
	  return;
    } else {
	  encoding = characterSet;
    } 	
  }
  public void addProperty(String name, String value)
  {
	properties.put( name, value );
  }

  public String getDatabaseName() { return databaseName; }
  public String getDriverClass() { return driverClass; }
  public String getURL() { return URL; }
  public String getEncoding() { return encoding; }
  public Properties getProperties() { return properties; }
}
