/*
 * Runs one SQL statement given on the command line against Oracle or PostgreSQL in its own
 * transaction and prints the outcome. A query prints one line per row, and any other statement
 * prints its affected-row count. On success the transaction is committed; on any exception it is
 * rolled back and the exception is rethrown from main.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class SqlRunner {

    public static void usage() {
      System.err.println("Usage: SqlRunner <db-url> <user> <pwd> <db-type> <query>");
      System.exit(1);
    }

    public static void main(String[] args) throws Exception {
        int exitCode = 0;
        Connection conn = null;
	Statement statement = null;
	Object value = null;

        if (args.length != 5) {
            usage();
        }

        // Arguments by position: 0 URL suffix, 1 user, 2 password, 3 database type, 4 the SQL
        // text.
        String sql = args[4];
	String dbUser = args[1];
	String dbPass = args[2];
        String dbType = args[3];

	// Any type other than postgres selects the Oracle URL prefix and driver.
	String dbUrl = "jdbc:oracle:thin:@";
	if (dbType.equalsIgnoreCase("postgres")) {
	  dbUrl = "jdbc:postgresql://";
	}
	dbUrl += args[0];

	try {
	  String dbDriver = "oracle.jdbc.driver.OracleDriver";
	  if (dbType.equalsIgnoreCase("postgres")) {
	    dbDriver = "org.postgresql.Driver";
	  }
	  Class.forName(dbDriver);
	  conn = DriverManager.getConnection (dbUrl, dbUser, dbPass);
	  conn.setAutoCommit(false);
	  statement = conn.createStatement(); 

	  String lowerSql = sql.trim().toLowerCase();
	  boolean isSelect = true;
          
          // Only delete, insert and update go through executeUpdate. Everything else is run with
          // execute: its rows are printed when it returns a result set, else its row count.
          if (lowerSql.startsWith("delete") || lowerSql.startsWith("insert") || lowerSql.startsWith("update")) { 
            isSelect = false;
          }

    	  // When isSelect is false, execute is never called, so a data change runs exactly once,
    	  // through executeUpdate below.
    	  if (isSelect && statement.execute(sql)) {
	
	     ResultSet rs = statement.getResultSet();

	     try {
	 	ResultSetMetaData rsmeta = rs.getMetaData();
	   	int numberOfColumns = rsmeta.getColumnCount();
           	while (rs.next()) {
			for (int i = 1; i <= numberOfColumns; i++) {
				value = rs.getObject(i);
				if (value == null) {
				  System.out.print("NULL ");
				} else {
				  // Numeric column types print bare and all others in double quotes, e.g. a row of
				  // 5, abc and NULL prints as 5 "abc" NULL.
				  if (rsmeta.getColumnType(i) == java.sql.Types.NUMERIC ||
                                      rsmeta.getColumnType(i) == java.sql.Types.BIT ||
                                      rsmeta.getColumnType(i) == java.sql.Types.TINYINT ||
                                      rsmeta.getColumnType(i) == java.sql.Types.SMALLINT ||
                                      rsmeta.getColumnType(i) == java.sql.Types.INTEGER ||
                                      rsmeta.getColumnType(i) == java.sql.Types.BIGINT ||
                                      rsmeta.getColumnType(i) == java.sql.Types.REAL ||
                                      rsmeta.getColumnType(i) == java.sql.Types.DECIMAL ||
                                      rsmeta.getColumnType(i) == java.sql.Types.DOUBLE) {
				    System.out.print(value + " ");
				  } else {
				    System.out.print("\"" + value + "\" ");
				  }
				}
			}
			System.out.println();
	           }
	     } catch (Exception e) {
		 System.err.println("No results: " + sql);
		 throw e;
	     }
	  } else {
	     // When execute returned false the statement has already run, so only its update count is
	     // read.
	     int rows = isSelect ? statement.getUpdateCount() : statement.executeUpdate(sql);
	     System.out.println(rows);
	  }

	  if (conn != null) {
	    conn.commit();
	  }
         
	} catch (Exception e) {
	  if (conn != null) {
	    // Undoes any partial change before the exception leaves main, so the System.exit below is
	    // reached only on success.
	    conn.rollback();
	  }
	  
	  e.printStackTrace(); 
	  exitCode++;
	  throw e;
	} finally {
	  if (statement != null) {
	    try {
	      statement.close();
	    } catch (Exception e) {
	    }
	  }

	  if (conn != null) {
	    try {
		conn.close();
	    } catch (Exception e) {
	    }
	  }
	}
	System.exit(exitCode);
  }
}
