// Stand-in for Oracle's JDBC driver: no Oracle server can be had here. It accepts
// jdbc:oracle:thin:@host:port:SID and hands the work on to the database SID, in H2's Oracle mode,
// on the H2 TCP server at host:port. Where the programs rely on Oracle's driver it behaves like
// it: Statement.executeQuery also runs an insert, update or delete, and OraclePreparedStatement's
// update batching queues executeUpdate rows.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

    static final String PREFIX = "jdbc:oracle:thin:@";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String[] hostPortSid = url.substring(PREFIX.length()).split(":");
        // Only the host:port:SID form is parsed. Oracle's thin driver also accepts service-name
        // forms such as //host:port/service, but this stub rejects them with an SQLException.
        if (hostPortSid.length != 3)
            throw new SQLException("Expected " + PREFIX + "host:port:SID, got " + url);
        Connection h2 = DriverManager.getConnection("jdbc:h2:tcp://" + hostPortSid[0] + ":" + hostPortSid[1]
                                                    + "/" + hostPortSid[2] + ";MODE=Oracle", info);
        return (Connection) wrap(h2, Connection.class);
    }

    static Object wrap(Object target, Class<?> type) {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type },
                                      new Delegate(target));
    }

    /** Hands every call on to the H2 object, but for the ones where Oracle's driver differs. */
    static class Delegate implements InvocationHandler {
        final Object target;
        int executeBatch = 1;
        int queued = 0;

        Delegate(Object target) {
            this.target = target;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
            case "createStatement":
                return wrap(call(method, args), Statement.class);
            case "prepareStatement":
                return wrap(call(method, args), OraclePreparedStatement.class);
            case "executeQuery":
                if (args != null) {
                    Statement statement = (Statement) target;
                    return statement.execute((String) args[0]) ? statement.getResultSet() : null;
                }
                break;
            case "setExecuteBatch":
                executeBatch = (Integer) args[0];
                return null;
            case "executeUpdate":
                if (args == null && executeBatch > 1) {
                    ((PreparedStatement) target).addBatch();
                    return ++queued < executeBatch ? 0 : sendBatch();
                }
                break;
            case "sendBatch":
                return sendBatch();
            }
            return call(method, args);
        }

        int sendBatch() throws SQLException {
            int rows = 0;
            if (queued > 0)
                for (int count : ((PreparedStatement) target).executeBatch())
                    rows += count;
            queued = 0;
            return rows;
        }

        Object call(Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        // The version is fixed at 1.0, unlike Oracle's driver, which reports its own release
        // numbers.
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        // This stub returns false, whereas Oracle's driver reports itself as JDBC compliant.
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
