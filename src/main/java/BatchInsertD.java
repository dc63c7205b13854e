/*
 * Loads a delimited text file into nc_derivedData through an INSERT ... SELECT over nc_expSegment,
 * binding eight tokens per line under Oracle update batching, then copies the new rows into
 * nc_dataobject and clears their flag. One commit covers all of it; any exception other than a
 * read IOException rolls it back and exits with status 2.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.StringTokenizer;

import oracle.jdbc.driver.OraclePreparedStatement;

public class BatchInsertD {
    
    /**
     * This program is for inserting data into nc_derivedData table.
     * It is not generally reusable for other tables.
     * However, it may be flexible enough to be used for other 
     * derived tables with similar structure.
     * 
     */
    public static void usage() {
	
	System.err.println("Usage: BatchInsertD <db-url> <user> <pwd> <fileName> [-d delimiter] [-s n]");
	System.err.println("       db-url is the database URL: Server IP address or hostname");
	System.err.println("       <user> <pwd>: username and password to connect to the database");
	System.err.println("       <fileName>: the datafile for batch inserting");
	System.err.println("       [-d delimiter]: to specify delimiter character (default is '|'");
	System.err.println("       [-s n]: skipping n lines at the beginning of the datafile");
	System.exit(1);
    }
    
    public static void main (String args []) {
	
	Connection conn = null;
	PreparedStatement  ps = null;
	String sql = null;
	
	int nLines = 0;
	// With setExecuteBatch, each executeUpdate only queues a row and the driver sends every tenth;
	// sendBatch after the loop sends the rest.
	int batchSize = 10;
	int skipRows = 0;
	
	int exitFlag = 0;  //error flag

	if (args.length < 4)
	    usage();

	String fileName = args[3];
	String delimiter = "|";

        // Each option consumes the next argument, e.g. "-d , -s 1" sets the delimiter to "," and
        // skips one line.
        int i = 4;
	while (i < args.length) {
	    if (args[i].trim().equalsIgnoreCase("-d")){

		// StringTokenizer treats every character of this string as a separate delimiter and merges
		// adjacent ones, so an empty field cannot be expressed.
		delimiter = args[i+1].trim();
		i = i+2;
	    }

	   else 
	       if (args[i].trim().equalsIgnoreCase("-s")) {
		
		   skipRows = Integer.parseInt(args[i+1].trim());
		   i = i+2;
	       }
	       else
		   usage();
        }
	
	String dbstring = "jdbc:oracle:thin:@" + args[0];
	String dbusername = args[1];
	String dbpasswd = args[2];
	try {
	    
	    Class.forName("oracle.jdbc.driver.OracleDriver");

	    conn = 
		DriverManager.getConnection(dbstring, dbusername, dbpasswd);
	    
	    conn.setAutoCommit(false);

	    // One row is inserted per nc_expSegment row matching the four keys bound to parameters 5
	    // to 8; a line with no match inserts nothing and raises no error.
	    ps = conn.
		prepareStatement("insert into nc_derivedData "+
				     " select ?, ?, OWNER, sysdate, OWNER,"+
				     " 'nc_deriveddata', ?, 0, " +
				     " 'UNKNOWN', '9999', SEGMENTID, COMPONENTID," +
				     " NC_EXPERIMENT_UNIQUEID, SUBJECTID, ? " +
				     " from nc_expSegment " +
				     " where SEGMENTID = ?" +
				     " and COMPONENTID = ?" +
				     " and NC_EXPERIMENT_UNIQUEID = ?" +
				     " and SUBJECTID = ?");
	    

	    ((OraclePreparedStatement)ps).setExecuteBatch(batchSize);

	    FileReader inputData = null;
	    BufferedReader bRead  = null;
	    
	    try {
		
		inputData = new FileReader(fileName);
		bRead = new BufferedReader(inputData);
		// Skip the first "skipRows" lines
		for (int iSkip = 0; iSkip < skipRows; iSkip++)
		    bRead.readLine();		    

		while ((sql = bRead.readLine()) != null) {
		    nLines++;

		    StringTokenizer getValue = new StringTokenizer(sql, delimiter);
		    String [] valueArray = 
			new String [9];

		    // A line with fewer than eight tokens throws NoSuchElementException, which reaches the
		    // outer catch and rolls back the whole file; tokens past the eighth are ignored.
		    for (i = 0; i < 8; i++)
			valueArray[i] = getValue.nextToken();

		    ps.setInt(1, Integer.parseInt(valueArray[0].trim()));
		    ps.setInt(2, Integer.parseInt(valueArray[1].trim()));
		    ps.setString(3, valueArray[2].trim());
		    // new rows are flagged by adding 7; removed again after nc_dataobject is filled
		    ps.setInt(4, Integer.parseInt(valueArray[3].trim()) + 7);
		    ps.setInt(5, Integer.parseInt(valueArray[4].trim()));
		    ps.setInt(6, Integer.parseInt(valueArray[5].trim()));
		    ps.setInt(7, Integer.parseInt(valueArray[6].trim()));

		    ps.setString(8, valueArray[7].trim());
		    
		    ps.executeUpdate();
		}
		
	    } catch (IOException e) {
		
		// A read failure is caught here, so the rows queued so far are still sent and committed,
		// while the exit status becomes 2.
		e.printStackTrace();
		exitFlag = 2;
	    } finally {
		if (bRead != null)
		    bRead.close();
	    }
	    
	    ((OraclePreparedStatement)ps).sendBatch();
	    // update nc_dataObject

	    Statement st = conn.createStatement();
	    
	    // substr keeps the last four characters of datauri, e.g. "scan.nii" gives ".nii". This
	    // must run before the update below, which clears the flag these rows are selected by.
	    sql = "insert into nc_dataobject " +
		" select uniqueid, tableid, owner, modtime, moduser, " +
		" 'nc_deriveddata', uniqueid, " +
		" substr(datauri, length(datauri) - 3, 4) , " +
		" 'human upload script, version 1.0'" +
		" from nc_deriveddata" +
		" where isBad > 1";

	    st.executeQuery(sql);

	    // update isBad column in nc_derivedData
	    sql = "update nc_deriveddata set isBad = isBad - 7 where isBad > 1";

	    st.executeQuery(sql);
	    
	    conn.commit();

	} catch (Exception e) {

	    e.printStackTrace();
	    exitFlag = 2;
	    try {conn.rollback();} catch (Exception ignore) {}
	
	} finally {
	    
	    if (ps != null)
		{ try { ps.close(); } catch (Exception ignore) {} }
	    if (conn != null)
		{ try { conn.close(); } catch (Exception ignore) {} }
	}
	System.exit(exitFlag);
    }
}
