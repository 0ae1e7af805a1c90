/*
 * Starts target/host as a child process with the config path, the data source, the user, the
 * password and further arguments, then checks what it prints. setUp builds a file-based HSQLDB
 * database in the temporary folder, writes a config pointing at it, fills an item table and shuts
 * the database down so that the child process can open the files. The host helper requires exit
 * code 0 and a leading DBMS line before it returns the remaining output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs target/host, the stand-in for the native back end, which calls the bridge and prints what
 * the native callbacks receive.
 */
public class HostTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String config;

    @Before
    public void setUp() throws Exception {
        // hsqldb.lock_file=false stops HSQLDB from creating a lock file, so the child process can
        // open the database files.
        String url = "jdbc:hsqldb:file:" + folder.getRoot() + "/db;hsqldb.lock_file=false";
        File file = folder.newFile("jdbc.xml");
        String text = "<JDBCINI>\n <DataSource ID=\"TEST\">\n  <DSN>TEST</DSN>\n"
            + "  <DriverClass>org.hsqldb.jdbc.JDBCDriver</DriverClass>\n  <URL>" + url + "</URL>\n"
            + "  <Properties><Property ID=\"shutdown\"><Name>shutdown</Name><Value>true</Value></Property></Properties>\n"
            + " </DataSource>\n</JDBCINI>\n";
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        config = file.getPath();
        Connection connection = DriverManager.getConnection(url, "SA", "");
        Statement statement = connection.createStatement();
        statement.execute("CREATE TABLE item (id INTEGER, name VARCHAR(20), qty INTEGER, bin VARBINARY(4))");
        // qty values are 5, 7, 9 and 1; id 2 has a NULL name and two bytes in bin, which the
        // search test expects to print as hi.
        statement.execute("INSERT INTO item VALUES (1, 'apple', 5, NULL), (2, NULL, 7, X'6869'), (3, 'plum', 9, NULL), (4, 'fig', 1, NULL)");
        // SHUTDOWN writes and closes the database before any host process opens the same files.
        statement.execute("SHUTDOWN");
    }

    /**
     * The lines the host printed after the DBMS line.
     */
    private String host(String... args) throws Exception {
        // The fixed arguments come first and the caller's arguments follow them in order.
        Vector command = new Vector();
        String[] start = {"target/host", config, "TEST", "SA", ""};
        for (int i = 0; i < start.length; i++) command.add(start[i]);
        for (int i = 0; i < args.length; i++) command.add(args[i]);
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Relative paths resolve against the test's working directory.
        builder.environment().put("CLASSPATH", "target/classes:target/lib/hsqldb.jar");
        Process process = builder.start();
        // The output is read to its end before waitFor, so a full pipe cannot block the child;
        // stderr is merged into the same stream.
        String out = new String(process.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(out, 0, process.waitFor());
        assertTrue(out, out.startsWith("DBMS: HSQL Database Engine 2.7"));
        // Dropping the DBMS line, which contains the version, leaves text the tests can compare
        // exactly.
        return out.substring(out.indexOf('\n') + 1);
    }

    /**
     * Type codes 4, 12 and -3 are java.sql.Types INTEGER, VARCHAR and VARBINARY. Of the three ids
     * with qty above 2, only ids 2 and 3 are printed, and their NULL name and NULL bin print as
     * empty values.
     */
    @Test
    public void searchSendsRowsToTheNativeSide() throws Exception {
        assertEquals("result: -1\ncolumn 1: ID\ncolumn 2: NAME\ncolumn 3: BIN\n"
            + "row 1 column 1 type 4: 2\nrow 1 column 2 type 12: \nrow 1 column 3 type -3: hi\n"
            + "row 2 column 1 type 4: 3\nrow 2 column 2 type 12: plum\nrow 2 column 3 type -3: \n",
            host("0", "2", "3", "SELECT id, name, bin FROM item WHERE qty > ? ORDER BY id", "4:0:2"));
    }

    @Test
    public void procedureHandsBackOutputParameters() throws Exception {
        // Only the host's own checks, exit code 0 and the DBMS line, apply to this creating call.
        host("1", "0", "0", "CREATE PROCEDURE total(OUT t INTEGER, IN f INTEGER) READS SQL DATA"
            + " BEGIN ATOMIC SET t = (SELECT SUM(qty) FROM item WHERE qty >= f); END");
        // The OUT integer goes first as 4:1: with no value, and the IN value 5 follows as 4:0:5;
        // the sum of qty at least 5 is 5+7+9=21.
        assertEquals("result: 0\nparameter 0: 21\n", host("4", "1", "0", "{call total(?, ?)}", "4:1:", "4:0:5"));
        // a NULL date comes back as an empty value
        host("1", "0", "0", "CREATE PROCEDURE none(OUT d DATE) BEGIN ATOMIC SET d = NULL; END");
        // 91 is java.sql.Types.DATE.
        assertEquals("result: 0\nparameter 0: \n", host("4", "1", "0", "{call none(?)}", "91:1:"));
    }
}
