/*
 * Loads a delimited text file into nc_rawData through an INSERT ... SELECT over nc_expSegment,
 * binding nine tokens per line under Oracle update batching and committing once after the last
 * batch is sent. Any exception other than a read IOException rolls back every row and exits with
 * status 2; usage errors exit with status 1.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.StringTokenizer;

import oracle.jdbc.driver.OraclePreparedStatement;

public class BatchInsertR {
    
    /**
     * This program is for inserting data into nc_rawData table.
     * It is not generally reusable for other tables.
     * However, it may be flexible enough to be used for other 
     * derived tables with similar structure.
     * 
     */
    public static void usage() {
	
	System.err.println("Usage: BatchInsertR <db-url> <user> <pwd> <fileName> [-d delimiter] [-s n]");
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
	
	int nLines = 0;//for number line read
	// Each executeUpdate only queues a row; the driver sends every tenth, and sendBatch after the
	// loop sends the remainder.
	int batchSize = 10;
	int skipRows = 0;
	
	int exitFlag = 0;  //error flag
	
        if (args.length < 4)
	    usage();

        String fileName = args[3];
        String delimiter="|";
	
        // Options follow the four positional arguments and each consumes the next one as its
        // value; any other argument ends the program through usage.
        int i = 4;
	while (i < args.length) {
	    if (args[i].trim().equalsIgnoreCase("-d")){

	       	delimiter = args[i+1].trim();
        	i = i+2;
	       }
	   else if (args[i].trim().equalsIgnoreCase("-s")) {
	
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
	    
	    // With autocommit off, the whole file forms one transaction that the single commit or the
	    // rollback in the catch settles.
	    conn.setAutoCommit(false);

	    // Tokens 1 to 5 fill the select list and tokens 6 to 9 must match SEGMENTID, COMPONENTID,
	    // NC_EXPERIMENT_UNIQUEID and SUBJECTID; a line matching no nc_expSegment row inserts
	    // nothing.
	    ps = conn.
		prepareStatement("insert into nc_rawdata "+
				     "select ?, ?, OWNER, sysdate, OWNER, "+
				     "'nc_rawdata', SEGMENTID, COMPONENTID, " +
				     "NC_EXPERIMENT_UNIQUEID, SUBJECTID, ?, " +
				     " 1, PROTOCOLVERSION, PROTOCOLID, ?, " +
				     "'UNKNOWN', '9999', ? " +
				     " from nc_expSegment" +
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
		    
		    String [] valueArray = new String [9];
		    
		    // All nine tokens are required: a shorter line throws NoSuchElementException and rolls
		    // back the whole file, while extra tokens are ignored.
		    for (i = 0; i < 9; i++)
			valueArray[i] = getValue.nextToken(); 
		    
		    
		    // A non-numeric value in any setInt field throws NumberFormatException, which also
		    // rolls back everything.
		    ps.setInt(1, Integer.parseInt(valueArray[0].trim()));
		    ps.setInt(2, Integer.parseInt(valueArray[1].trim()));
		    ps.setString(3, valueArray[2].trim());
		    ps.setInt(4, Integer.parseInt(valueArray[3].trim()));
		    ps.setInt(5, Integer.parseInt(valueArray[4].trim()));
		    ps.setInt(6, Integer.parseInt(valueArray[5].trim()));
		    ps.setInt(7, Integer.parseInt(valueArray[6].trim()));
		    ps.setInt(8, Integer.parseInt(valueArray[7].trim()));
		    ps.setString(9, valueArray[8].trim());

		    ps.executeUpdate();
		}
		
	    } catch (IOException e) {
		
		// A read failure is caught here, so rows queued before it are still sent and committed,
		// yet the exit status is 2.
		e.printStackTrace();
		exitFlag = 2;
	    } finally {
		if (bRead != null)
		    bRead.close();
	    }
	    
	    ((OraclePreparedStatement)ps).sendBatch();
	    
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
