// Stand-in for Oracle's JDBC driver (no Oracle server can be had here); see OracleDriver.
// Only the update batching members that the programs call.
package oracle.jdbc.driver;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement {

    /** From now on executeUpdate queues its row and sends the queue when it holds n rows. */
    void setExecuteBatch(int n) throws SQLException;

    /** Sends the queued rows and returns how many rows they changed. */
    int sendBatch() throws SQLException;
}
