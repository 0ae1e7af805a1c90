/*
 * Drives JDBCDataSource directly against a fresh in-memory HSQLDB database for each test. setUp
 * writes a config with sources TEST and ABSENT, runs the static initJDBCEnvironment, creates and
 * fills item through a separate check connection, and then connects ds to TEST. Tests put bound
 * parameters into the private paramsArray by reflection before doExecute or doExecuteCount, and
 * they verify results through check. tearDown disconnects ds and shuts the database down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives JDBCDataSource as the native back end does, against an in-memory HSQLDB database.
 */
public class JDBCDataSourceTest {
    /**
     * The counter gives each setUp a new database name, so each test's data stays separate within
     * the one JVM.
     */
    private static int databases = 0;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String url;
    /**
     * A separate connection sets up and reads back data without going through ds.
     */
    private Connection check;
    private JDBCDataSource ds;

    /**
     * TEST names the driver and UTF-8 encoding. ABSENT has no DriverClass, and its URL with an
     * added x points at a database that does not exist, where ifexists=true makes the connection
     * fail.
     */
    private String config(String driver) throws Exception {
        File file = folder.newFile();
        String text = "<JDBCINI>\n <DataSource ID=\"TEST\">\n  <DSN>TEST</DSN>\n  <DriverClass>" + driver + "</DriverClass>\n"
            + "  <URL>" + url + "</URL>\n  <Encoding>UTF-8</Encoding>\n </DataSource>\n"
            + " <DataSource ID=\"ABSENT\">\n  <DSN>ABSENT</DSN>\n  <URL>" + url + "x</URL>\n"
            + "  <Properties><Property ID=\"ifexists\"><Name>ifexists</Name><Value>true</Value></Property></Properties>\n"
            + " </DataSource>\n</JDBCINI>\n";
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file.getPath();
    }

    @Before
    public void setUp() throws Exception {
        url = "jdbc:hsqldb:mem:test" + (++databases);
        // The environment is static, so it must be initialised before any JDBCDataSource connects.
        assertTrue(JDBCDataSource.initJDBCEnvironment(config("org.hsqldb.jdbc.JDBCDriver")));
        check = DriverManager.getConnection(url, "SA", "");
        check.createStatement().execute("CREATE TABLE item (id INTEGER, name VARCHAR(20))");
        check.createStatement().execute("INSERT INTO item VALUES (1, 'apple'), (2, 'pear'), (3, 'plum')");
        ds = new JDBCDataSource(0);
        ds.doConnect("TEST", "SA", "");
    }

    @After
    public void tearDown() throws Exception {
        ds.doDisConnect();
        check.createStatement().execute("SHUTDOWN");
    }

    /**
     * The name must match a field declared on JDBCDataSource itself, or getDeclaredField throws
     * NoSuchFieldException.
     */
    private Object field(String name) throws Exception {
        Field field = JDBCDataSource.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(ds);
    }

    private BoundParamArray params() throws Exception {
        return (BoundParamArray)field("paramsArray");
    }

    @Test
    public void initReportsMissingDriverAndFile() throws Exception {
        // A driver class that cannot be loaded makes init return false, and the static error
        // message names the class; a missing config file does the same with the file name.
        assertFalse(JDBCDataSource.initJDBCEnvironment(config("no.such.Driver")));
        assertTrue(JDBCDataSource.getInitErrorMessage().contains("no.such.Driver"));
        assertFalse(JDBCDataSource.initJDBCEnvironment(folder.getRoot() + "/missing.xml"));
        assertTrue(JDBCDataSource.getInitErrorMessage().contains("missing.xml"));
    }

    @Test
    public void connectReportsTheDBMS() throws Exception {
        assertEquals("HSQL Database Engine", ds.getDBMSName());
        assertTrue(ds.getDBMSVersion().startsWith("2.7"));
        // These are the values expected from HSQLDB with no isolation set.
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, ds.getDBMSIsolationLevel());
        assertEquals(2, ds.getDBMSGrammarSupport());
        assertEquals(0, ds.getMaxConnections());
        try {
            // For an unknown source the SQLException message begins with the source name and a
            // colon.
            new JDBCDataSource(0).doConnect("NONE", "SA", "");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().startsWith("NONE:"));
        }
        // the config's properties reach the driver: ifexists refuses to create a new database
        try {
            new JDBCDataSource(0).doConnect("ABSENT", "SA", "");
            fail();
        } catch (SQLException e) {
        }
    }

    @Test
    public void bindsEachTypeItHandles() throws Exception {
        check.createStatement().execute("CREATE TABLE bound (b BOOLEAN, i INTEGER, d DOUBLE, dt DATE, t TIME,"
            + " ts TIMESTAMP, c VARCHAR(20), bin VARBINARY(10), bl BLOB)");
        BoundParamArray params = params();
        // The text 2 bound as BIT reads back as true.
        params.addBoundParam(false, "2", Types.BIT, 0, 0, 0, false);
        params.addBoundParam(false, "42", Types.INTEGER, 0, 0, 0, false);
        params.addBoundParam(false, "1.5", Types.DOUBLE, 0, 0, 0, false);
        params.addBoundParam(false, "2026-12-17", Types.DATE, 0, 0, 0, false);
        params.addBoundParam(false, "22:12:43", Types.TIME, 0, 0, 0, false);
        params.addBoundParam(false, "2026-12-17 22:12:43.5", Types.TIMESTAMP, 0, 0, 0, false);
        // Text goes in as UTF-8 bytes, and the non-ASCII characters survive only if they are
        // decoded as UTF-8, the encoding set for TEST.
        params.addBoundParam(false, "gr\u00fc\u00df".getBytes("UTF-8"), Types.VARCHAR, 0, 0, 0, false);
        params.addBoundParam(false, new byte[] {0, 1, 2}, Types.VARBINARY, 0, 0, 0, false);
        params.addBoundParam(false, new byte[] {3, 4}, Types.BLOB, 0, 0, 0, false);
        assertEquals(1, ds.doExecute("INSERT INTO bound VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", 0, 0, 1));

        ResultSet rs = check.createStatement().executeQuery("SELECT * FROM bound");
        rs.next();
        assertTrue(rs.getBoolean(1));
        assertEquals(42, rs.getInt(2));
        assertEquals(1.5, rs.getDouble(3), 0);
        assertEquals("2026-12-17", rs.getDate(4).toString());
        assertEquals("22:12:43", rs.getTime(5).toString());
        // The half second in the fraction is kept.
        assertEquals("2026-12-17 22:12:43.5", rs.getTimestamp(6).toString());
        assertEquals("gr\u00fc\u00df", rs.getString(7));
        assertEquals("[0, 1, 2]", java.util.Arrays.toString(rs.getBytes(8)));
        assertEquals("[3, 4]", java.util.Arrays.toString(rs.getBytes(9)));
    }

    @Test
    public void updateReturnsCountAndClearsParameters() throws Exception {
        params().addBoundParam(false, "fig".getBytes("UTF-8"), Types.VARCHAR, 0, 0, 0, false);
        params().addBoundParam(false, "1", Types.INTEGER, 0, 0, 0, false);
        // ids 2 and 3 are greater than 1, so 2 rows change. After the call the parameter array is
        // empty and stmt is null, so the DELETE runs with no leftover parameters and removes all 3
        // rows.
        assertEquals(2, ds.doExecute("UPDATE item SET name = ? WHERE id > ?", 0, 0, 2));
        assertEquals(0, params().size());
        assertEquals(null, field("stmt"));
        assertEquals(3, ds.doExecute("DELETE FROM item", 0, 0, 3));
    }

    @Test
    public void countsWithParameters() throws Exception {
        params().addBoundParam(false, "1", Types.INTEGER, 0, 0, 0, false);
        // Only ids 2 and 3 satisfy id > 1, so the count is 2.
        assertEquals(2, ds.doExecuteCount("SELECT COUNT(*) FROM item WHERE id > ?"));
    }

    @Test
    public void commitsAndRollsBack() throws Exception {
        // With autocommit off, the rollback discards the first insert and the count stays 3; after
        // the commit, a later rollback no longer undoes the insert, so the count is 4.
        ds.setAutoCommit(false);
        ds.doExecute("INSERT INTO item VALUES (4, 'fig')", 0, 0, 1);
        ds.doRollback();
        assertEquals(3, ds.doExecuteCount("SELECT COUNT(*) FROM item"));
        ds.doExecute("INSERT INTO item VALUES (4, 'fig')", 0, 0, 1);
        ds.doCommit();
        ds.doRollback();
        assertEquals(4, ds.doExecuteCount("SELECT COUNT(*) FROM item"));
    }

    @Test
    public void setsAndRestoresIsolation() throws Exception {
        Connection connection = (Connection)field("connection");
        // Level 2 gives SERIALIZABLE, and clearTransactionConnection puts back READ_COMMITTED.
        ds.setTransactionIsolation(2);
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, connection.getTransactionIsolation());
        ds.clearTransactionConnection();
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, connection.getTransactionIsolation());
    }

    @Test
    public void checksTheConnectionAfterAFailedQuery() throws Exception {
        assertEquals(3, ds.doExecuteCount("SELECT COUNT(*) FROM item"));
        check.createStatement().execute("DROP TABLE item");
        // used a moment ago without error, so the test query is skipped
        assertTrue(ds.isConnectionAlive());
        try {
            ds.doExecuteCount("SELECT COUNT(*) FROM none");
            fail();
        } catch (SQLException e) {
        }
        // the test query now runs on the dropped table and fails
        assertFalse(ds.isConnectionAlive());
        // tearDown disconnects again after this, so a second doDisConnect must not throw.
        ds.doDisConnect();
        assertFalse(ds.isConnectionAlive());
    }
}
