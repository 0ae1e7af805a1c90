/*
 * Checks Config.readConfigFile by writing XML text to temporary files and then inspecting the
 * ConfigInfo it returns or the exception it throws. The first test covers parsing of sources,
 * properties, a driver list shared between sources, lookups for IDs that are absent, and the
 * toString layout. The second test feeds malformed documents and requires an exact error message
 * for each one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call creates a new uniquely named file in the rule's folder, so inputs from different
     * cases never overwrite one another; the text is written as UTF-8 and the path is returned.
     */
    private String write(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file.getPath();
    }

    @Test
    public void readsDataSourcesAndDrivers() throws Exception {
        // The input mixes in an XML declaration, a comment, a space before the closing bracket of
        // B's tag, an unknown empty element Extra and a URL padded with spaces, so the parser has
        // to accept all of these.
        ConfigInfo info = Config.readConfigFile(write(
            "<?xml version=\"1.0\"?>\n<!-- two sources, one driver -->\n<JDBCINI>\n"
            + " <DataSource ID=\"A\">\n  <DSN>A</DSN>\n  <DriverClass>org.hsqldb.jdbc.JDBCDriver</DriverClass>\n"
            + "  <URL> jdbc:hsqldb:mem:a </URL>\n  <Encoding>UTF-8</Encoding>\n"
            + "  <Properties>\n   <Property ID=\"shutdown\">\n    <Name>shutdown</Name>\n    <Value>true</Value>\n"
            + "   </Property>\n  </Properties>\n </DataSource>\n"
            + " <DataSource ID=\"B\" >\n  <DSN>B</DSN>\n  <DriverClass>org.hsqldb.jdbc.JDBCDriver</DriverClass>\n"
            + "  <URL>jdbc:hsqldb:mem:b</URL>\n  <Extra/>\n </DataSource>\n</JDBCINI>\n"));

        assertEquals(2, info.getDataSourceList().size());
        // Both sources name the same driver class, and it is listed only once.
        assertEquals(1, info.getDriverList().size());
        // The spaces around the URL text are trimmed.
        assertEquals("jdbc:hsqldb:mem:a", info.getDatasourceURL("A"));
        assertEquals("UTF-8", info.getDatasourceEncoding("A"));
        // Source B has no Encoding element, so its encoding is null.
        assertEquals(null, info.getDatasourceEncoding("B"));
        Properties properties = info.getDatasourceProperties("A");
        assertEquals("true", properties.getProperty("shutdown"));
        assertEquals(null, info.getDatasourceURL("C"));
        String text = info.toString();
        // Each source is printed as a bracketed section with DatabaseName, DriverClass, URL and
        // Properties given as name:value; pairs, and the output ends with a Driver List section.
        assertTrue(text, text.contains("[A]\nDatabaseName=A\nDriverClass=org.hsqldb.jdbc.JDBCDriver\nURL=jdbc:hsqldb:mem:a\nProperties=shutdown:true;\n"));
        assertTrue(text, text.endsWith("[Driver List]\norg.hsqldb.jdbc.JDBCDriver\n"));
    }

    /**
     * The timeout makes a parse that never ends fail the test instead of hanging the run.
     */
    @Test(timeout = 10000)
    public void rejectsMalformedFiles() throws Exception {
        // Each row pairs an input with its expected message suffix; the first row shows that DSN a
        // does not match ID A, so the comparison is case sensitive.
        String[][] cases = {
            {"<JDBCINI><DataSource ID=\"A\"><DSN>a</DSN></DataSource></JDBCINI>", "<DSN> text a not same as <DataSource ID> text A"},
            {"<JDBCINI><DataSource><DSN>A</DSN></DataSource></JDBCINI>", "ID attribute is expected for <datasource> tag"},
            {"<JDBCINI><DataSource ID=\"A\"><Properties><Property ID=\"x\"><Name>y</Name></Property></Properties></DataSource></JDBCINI>",
             "<Name> text y not same as <Property ID> text x"},
            {"<JDBCINI><1DataSource></JDBCINI>", "Unknown tag after <"},
            {"<JDBCINI /x></JDBCINI>", "Unknow character in starting tag"},
        };
        for (int i = 0; i < cases.length; i++) {
            try {
                Config.readConfigFile(write(cases[i][0]));
                // fail throws AssertionError, which is an Error, so the catch below does not
                // swallow it.
                fail(cases[i][0]);
            } catch (Exception e) {
                assertEquals("Error in jdbc config file: " + cases[i][1], e.getMessage());
            }
        }
    }
}
