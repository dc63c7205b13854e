import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class DataOutput {
    
    /**
     * This program runs the given query and prints every row,
     * with each column value followed by the delimiter.
     * 
     */
    public static void usage() {
	
	System.err.println("Usage: DataOutput <db-url> <user> <pwd> <query> [delimiter]");

	System.exit(1);
    }
    
    public static void main (String args []) {
	
	Connection conn = null;
	Statement st = null;
	String sql = null;
	
	if (args.length < 4)
	    usage();

        sql = args[3];
	String delimiter = "|";

	if (args.length > 4)
	    delimiter = args[4];

	String dbstring = "jdbc:oracle:thin:@";
	String dbusername = args[1];
	String dbpasswd = args[2];
    
	dbstring = dbstring + args[0];

	try {
	    
	    Class.forName("oracle.jdbc.driver.OracleDriver");

	    conn = 
		DriverManager.getConnection(dbstring, dbusername, dbpasswd);
	    
	    // With autocommit on, the statement takes effect without an explicit commit.
	    conn.setAutoCommit(true);

	    st = conn.createStatement();

	    ResultSet rs = st.executeQuery(sql);

	    // An error while reading rows ends the output and prints only the query. Connection and
	    // execution errors print a stack trace instead.
	    try {
		ResultSetMetaData rsmeta = rs.getMetaData();
		int numberOfColumns = rsmeta.getColumnCount();

		while (rs.next()) {

		    for (int j = 1; j <= numberOfColumns; j++) {
			String value = rs.getObject(j) == null ? "NULL" : rs.getObject(j).toString();
			// The delimiter follows every value, including the last one, so a two-column row
			// prints as "1|a|", and SQL NULL prints as NULL.
			System.out.print(value + delimiter);
		    }

		    System.out.println();
		}
		
	    } catch (Exception es) {
		System.out.println("Query: " + sql);
	    }
	} catch (Exception e) {

	    e.printStackTrace();
	
	} finally {
	    
	    if (st != null)
		{ try { st.close(); } catch (Exception ignore) {} }
	    if (conn != null)
		{ try { conn.close(); } catch (Exception ignore) {} }
	}
    }
}
