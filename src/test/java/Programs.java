/*
 * Shared helpers for the tests: server ports and paths from environment variables with defaults, a
 * launcher that runs a main class in a child JVM on the test classpath and returns its exit code,
 * output and error text, and JDBC helpers that read or change either database. Query rows come
 * back as text so tests compare them as strings.
 */
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Starts a program in a child java process, as the README runs it, and reads the databases. */
class Programs {
    static final String PG = "127.0.0.1:" + env("ARCHIVE_PG_PORT", "55432") + "/archive";
    static final String ORACLE = "127.0.0.1:" + env("ARCHIVE_ORACLE_PORT", "1521") + ":morph";
    static final String USER = "archive", PWD = "archive";
    static final String STATE = env("ARCHIVE_STATE", "/tmp/archive-servers");
    static final String MYPROXY_PORT = env("ARCHIVE_MYPROXY_PORT", "17512");
    /**
     * Passed as JVM options before a main class, so the child reads them as system properties.
     */
    static final String CERT_DIR = "-DX509_CERT_DIR=" + STATE + "/gsi/certificates";
    static final String PROXY = "-DX509_USER_PROXY=" + STATE + "/gsi/user/x509up";
    static final String GRIDFTP_POPEN_PORT = env("ARCHIVE_GRIDFTP_POPEN_PORT", "12811");
    static final String GRIDFTP_PLAIN_PORT = env("ARCHIVE_GRIDFTP_PLAIN_PORT", "12812");
    /**
     * Given as a child's environment, these make the programs fetch a credential from MyProxy.
     */
    static final Map<String, String> MYPROXY = Map.of("MYPROXY_USER", "testuser", "MYPROXY_PWD", "testpass1");

    record Result(int code, String out, String err) {}

    static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null ? fallback : value;
    }

    /** javaArgs: JVM options, then the main class and its arguments. */
    static Result run(String input, Map<String, String> environment, String... javaArgs) throws Exception {
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(javaArgs));
        // Output goes to files, not pipes, so a child writing a lot is never blocked by an unread
        // pipe.
        File out = File.createTempFile("out", ".txt"), err = File.createTempFile("err", ".txt");
        ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out).redirectError(err);
        // Values inherited from the test's own environment are removed, so only a map passed in
        // turns MyProxy on.
        builder.environment().keySet().removeAll(List.of("MYPROXY_USER", "MYPROXY_PWD"));
        builder.environment().putAll(environment);
        Process process = builder.start();
        // Writing and then closing stdin gives the child its whole input and then end of input.
        process.getOutputStream().write(input.getBytes());
        process.getOutputStream().close();
        // After five minutes the child is killed; the next waitFor then returns the killed
        // process's exit code.
        if (!process.waitFor(5, TimeUnit.MINUTES))
            process.destroyForcibly();
        return new Result(process.waitFor(), Files.readString(out.toPath()), Files.readString(err.toPath()));
    }

    static Connection connect(String dbType) throws Exception {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        String url = dbType.equals("postgres") ? "jdbc:postgresql://" + PG : "jdbc:oracle:thin:@" + ORACLE;
        return DriverManager.getConnection(url, USER, PWD);
    }

    /** The rows of a query, one line each, values separated by '|'. */
    static String query(String dbType, String sql) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection conn = connect(dbType); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    rows.append(i > 1 ? "|" : "").append(rs.getString(i));
                rows.append("\n");
            }
        }
        return rows.toString();
    }

    static void update(String dbType, String sql) throws Exception {
        try (Connection conn = connect(dbType)) {
            // JDBC connections auto-commit by default, so the change is kept once this returns.
            conn.createStatement().executeUpdate(sql);
        }
    }
}
