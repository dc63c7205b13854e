/*
 * Reads an XML project description with SAX and writes its paradigms, subject groups, collection
 * equipment, visit types, contact and experiment into an Oracle or PostgreSQL schema. main builds
 * the JDBC URL, the constructor opens one connection with auto-commit off and one shared
 * Statement, and the parser then drives startElement, characters and endElement. Leaf elements
 * only store their trimmed text in fields; when a container element closes, endElement reads those
 * fields and runs lookup-then-insert SQL through runSql, so the children must close before the
 * container that uses them. main finally commits or rolls back the whole document based on
 * exitCode.
 */
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements the DefaultHandler to handle the XML document.
 */
public class SetProject extends DefaultHandler {

    /**
     * Process exit status: 1 for a SAXException, which includes SQL failures raised inside
     * handlers because runSql wraps them; 2 for I/O; 3 for SQL errors outside parsing or a failed
     * commit; 4 for anything else. Any nonzero value makes main roll back.
     */
    static int exitCode = 0;

    /// The db-type to build connect string and later to determine SQL queries.
    String dbType;

    /**
     * Runs before any connection exists, so exiting here leaves nothing to roll back.
     */
    static void usage() {
      System.err.println("Usage: SetProject <xml-config-file> <user> <pwd> <dbURL-suffix> <db-type (postgres|oracle) > ");
      System.exit(-1);
    }

    // *** Database section ***
    static Statement statement = null;
    // Connection to the database.
    static Connection conn = null;

    // Accumulates characters in one element.
    StringBuffer accumulator;

    String stringLocation;
    String stringMaker;
    String stringModel;

  // Text in <name> (used by many).
    String stringName; 

    // Text in <description> (used by many).
    String stringDesc;

    String stringType;

    // Used to ensure unique project names.
    String stringID;
    /**
     * Text of subjectGroupType, read when subjectGroup closes to find or create the group type.
     */
    String subjectGroupType;
    String contactFirstName;
    String contactLastName;
    String contactEmail;
    /**
     * Text of baseURI, stored on the experiment row when project closes.
     */
    String baseURI;

    /**
     * Ids from earlier lookups or inserts, -1 until set. experimentID links research groups to the
     * experiment, so a subjectGroup that closes before any project uses -1.
     */
    int contactPersonID = -1;
    int subjectGroupTypeID = -1;
    /**
     * Stays -1 until a paradigmVersion element is parsed; used in the protocol lookup and insert.
     */
    int paradigmVersion = -1;
    int experimentID = -1;

    // Breaks up the XML document, and creates the objects.
    public static void main(String[] args) {
        if (args.length != 5) {
            usage();
        }

        try {

            // Create the parser.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            spf.setNamespaceAware(false);
            // Do not resolve external entities from the configuration file.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = spf.newSAXParser();

            // Create our handler.
            String dbType = args[4];
            String dbUrl = "jdbc:oracle:thin:@";
            if (dbType.equalsIgnoreCase("postgres")) {
              dbUrl = "jdbc:postgresql://";
            }
            dbUrl += args[3];

            // The constructor opens the connection, so a connect failure is caught below as
            // SQLException with exitCode 3 before any parsing starts.
            SetProject handler = new SetProject(dbUrl, args[1], args[2], dbType);

            // Use it.
            parser.parse(new File(args[0]), handler);
        // An exit code > 0 will cause the transaction to be rolled back.
        } catch (org.xml.sax.SAXException e) {
                // SQL failures in the handlers also arrive here, because runSql converts them to
                // SAXException; this replaces the 3 that runSql set with 1.
                e.printStackTrace();
                exitCode = 1;
        } catch (IOException e) {
            e.printStackTrace();
            exitCode = 2;
        } catch (SQLException e) {
          exitCode = 3;
          e.printStackTrace();
        } catch (Exception e) {
                e.printStackTrace();
                exitCode = 4;
        } finally {
            try {

                // All inserts from one document share a single transaction, so a failure anywhere
                // undoes every row. A failed commit sets exitCode to 3; any other exception thrown
                // here is swallowed, including one from a null conn.
                if (exitCode != 0) {
                    conn.rollback();
                }
                else
                {
                    try {
                        conn.commit();
                    } catch (SQLException e) {
                        e.printStackTrace();
                        exitCode = 3;
                    }
                }
                statement.close();
                conn.close();
            } catch (Exception e) {}
        }
        // Reports exitCode as it stands after the commit, so a failed commit still exits with 3.
        System.exit(exitCode);
    }

    /**
    * Constructor.
    */
    SetProject(String dbUrl, String username, String password, String dbType) throws SQLException {
    // Kept so each SQL builder can pick the dialect.
    this.dbType = dbType;

    String dbDriver = "oracle.jdbc.driver.OracleDriver";
    if (dbType.equalsIgnoreCase("postgres")) {
      dbDriver = "org.postgresql.Driver";
    }
        try {
          // Loads the driver class so DriverManager can match it to the URL.
          Class.forName (dbDriver);
          conn = DriverManager.getConnection (dbUrl, username, password);
          // Auto-commit is off so every insert from the document stays in one transaction that
          // main commits or rolls back.
          conn.setAutoCommit(false);
          // This one Statement is reused by runSql for every query; executing it again closes the
          // previous result set.
          statement = conn.createStatement(); 
        } catch (Exception e) {
            // SQL failures are rethrown with exitCode 3. Other exceptions, such as a missing driver
            // class, are printed with the usage and rethrown as an SQLException.
            if(e instanceof SQLException) {
          System.out.println("SQL State: " + ((SQLException)e).getSQLState());
          exitCode = 3;
          throw new SQLException("SQL error");
            }
            System.out.println(e);
        System.out.println("Usage: java SetProject configuration_xml " +
                 "username password db_hoststring");
        throw new SQLException(e.toString());
        }
    }

    /**
     * Executes sql on the shared Statement and returns the first column of the first row as an
     * int, or -999999 when the statement yields no result set or no rows. Callers use it both for
     * lookups and for inserts, where the result is -999999. SQL NULL reads as 0 through getInt, so
     * select max(...) with no match returns 0, which is why callers test < 1. A failure sets
     * exitCode to 3 and is rethrown as SAXException so the parse stops.
     */
    private int runSql(String sql, String process) throws SAXException {
      int id = -999999;
      System.out.println("\n");
      System.out.println(process + " sql: ");
      System.out.println(sql);
  
      try {
    if (statement.execute(sql)) {
      ResultSet rs = statement.getResultSet();
        if (rs.next()) {
      id = rs.getInt(1);
        }
    } // else an update count, no result set.
      } catch(SQLException sqlException){
    sqlException.printStackTrace();
              System.out.println("SetProject: "  + sqlException.getMessage() + ":" + sqlException.getSQLState());
              exitCode = 3;
    throw new SAXException("SQL error");
      }
  
      return id;
  }

    // Escapes single quotes for use inside an SQL string literal.
    private static String sqlQuote(String value) {
      // Doubles each single quote so the value fits inside a '...' literal; e.g. O'Brien becomes
      // O''Brien. A null value stays null, and string concatenation then writes the text null into
      // the SQL.
      return value == null ? null : value.replace("'", "''");
    }

  // Handlers

    // Initializes variables before the parser starts.
    public void startDocument() {
        // A new buffer for each document; startElement only clears it, so it must exist before the
        // first element arrives.
        accumulator = new StringBuffer();
    }

    // Accumulates the text of the current element.
    public void characters(char[] buffer, int start, int length) {
        // SAX may deliver one element's text in several chunks, so chunks are appended rather than
        // assigned.
        accumulator.append(buffer, start, length);
    }

    // Resets the accumulator and the values belonging to the opened tag.
    public void startElement(String uri, String name, String qName, Attributes atts) {
        // Clearing on every start tag means that at an end tag the buffer holds only text read
        // since the last start tag, which for a leaf element is its own text.
        accumulator.setLength(0);
    if (qName.equals("ID")) {
            stringID = "-1";
        } else if (qName.equals("name")) {
            // stringName is shared: paradigm and name both write it, and seriesParadigm,
            // subjectGroup, visitType and project read whichever was written last.
            stringName = "";
        } else if (qName.equals("seriesParadigm")) {
            // Clear the description for the new seriesParadigm.
            stringDesc = "";
        } else if (qName.equals("type")) {
      stringType = "";
    } 
    }

    /**
     * Builds an insert-select from the NC_PROTOCOL row of nc_tableid, copying its tableid, owner
     * and moduser, with stringName as both protocol id and name, paradigmVersion as the version,
     * an empty description and a new id from uid_seq. The dialects differ only in the sequence and
     * current-time syntax.
     */
    protected String getInsertProtocolSql() {
      if (dbType.equalsIgnoreCase("postgres")) {
            return "insert into nc_protocol(" + "protocolversion, protocolid, uniqueid, tableid, owner, modtime," + "moduser, name, description)" + "select " 
          + paradigmVersion + ", '" + sqlQuote(stringName) + "', nextval('uid_seq'), tableID, owner, now(), moduser, '" + sqlQuote(stringName)
          + "', '' from " 
          + "nc_tableid where tablename = 'NC_PROTOCOL'";
      } else {
            return "insert into nc_protocol(" + "PROTOCOLVERSION, PROTOCOLID, UNIQUEID, TABLEID, OWNER, MODTIME," + "MODUSER, NAME, DESCRIPTION)" + "select " 
          + paradigmVersion + ", '" + sqlQuote(stringName) + "', uid_seq.nextval, tableID, owner, sysdate, moduser, '" + sqlQuote(stringName)
          + "', '' from " 
          + "nc_tableID where tableName = 'NC_PROTOCOL'";
      }
    }
    /**
     * Same insert-select pattern for a research group type named by subjectGroupType.
     */
    protected String getInsertResearchGroupTypeSql() {
      if (dbType.equalsIgnoreCase("postgres")) {
      return "insert into nc_researchgrouptype(uniqueid, tableid, owner, modtime," +
        "moduser, name, description) select  nextval('uid_seq'), tableid, owner, now(), moduser, '" + 
        sqlQuote(subjectGroupType) + "', '' from " +
        "nc_tableid where tablename = 'NC_RESEARCHGROUPTYPE'";
      } else {
      return "insert into nc_researchGroupType(UNIQUEID, TABLEID, OWNER, MODTIME," +
        "MODUSER, NAME, DESCRIPTION) select  uid_seq.nextval, tableid, owner, sysdate, moduser, '" + 
        sqlQuote(subjectGroupType) + "', '' from " +
        "nc_tableID where tableName = 'NC_RESEARCHGROUPTYPE'";
      }
    }

    /**
     * Links the new research group to subjectGroupTypeID and experimentID as they stand when
     * subjectGroup closes.
     */
    protected String getInsertResearchGroupSql() {
      if (dbType.equalsIgnoreCase("postgres")) {
      return "insert into nc_researchgroup(uniqueid, tableid, owner, modtime," +
        "moduser, name, description, nc_researchgrouptype_uniqueid, nc_experiment_uniqueid) select " +
        "nextval('uid_seq'), tableid, owner, now(), moduser, '" + 
        sqlQuote(stringName) + "', '', " + subjectGroupTypeID + ", " + experimentID +  " from " +
        "nc_tableid where tablename = 'NC_RESEARCHGROUP'";
      } else {
      return "insert into nc_researchgroup(UNIQUEID, TABLEID, OWNER, MODTIME," +
        "MODUSER, NAME, DESCRIPTION, NC_RESEARCHGROUPTYPE_UNIQUEID, NC_EXPERIMENT_UNIQUEID) select " +
        "uid_seq.nextval, tableid, owner, sysdate, moduser, '" + 
        sqlQuote(stringName) + "', '', " + subjectGroupTypeID + ", " + experimentID +  " from " +
        "nc_tableID where tableName = 'NC_RESEARCHGROUP'";
      }
    }

    /**
     * Inserts an equipment row from stringMaker and stringModel.
     */
    protected String getInsertCollectionEqSql() {
      if (dbType.equalsIgnoreCase("postgres")) {
      return "insert into nc_collectionequipment(uniqueid, tableid, owner, modtime," +
        "moduser, make, model)" +
        "select nextval('uid_seq'), tableid, owner, now(), moduser, '" + 
        sqlQuote(stringMaker) + "', '" + sqlQuote(stringModel) + "' from " +
        "nc_tableid where tablename = 'NC_COLLECTIONEQUIPMENT'";
      } else {
      return "insert into nc_collectionEquipment(UNIQUEID, TABLEID, OWNER, MODTIME," +
        "MODUSER, MAKE, MODEL)" +
        "select uid_seq.nextval, tableid, owner, sysdate, moduser, '" + 
        sqlQuote(stringMaker) + "', '" + sqlQuote(stringModel) + "' from " +
        "nc_tableid where tableName = 'NC_COLLECTIONEQUIPMENT'";
      }
    }

    /**
     * Unlike the other builders, modtime is copied from the nc_tableid row rather than set to the
     * current time; stringDesc becomes the description.
     */
    protected String getInsertVisitTypeSql() {
      if (dbType.equalsIgnoreCase("postgres")) {
      return "insert into nc_visittype(visittype, uniqueid, tableid, owner, modtime," +
        "moduser, description) select '" + 
        sqlQuote(stringName) + "', nextval('uid_seq'), tableid, owner, modtime,moduser, '" + sqlQuote(stringDesc) + "' from " +
        "nc_tableid where tablename = 'NC_VISITTYPE'";
      } else {
      return "insert into nc_visitType(VISITTYPE, UNIQUEID, TABLEID, OWNER, MODTIME," +
        "MODUSER, DESCRIPTION) select '" + 
        sqlQuote(stringName) + "', uid_seq.nextval, TABLEID, OWNER, MODTIME,MODUSER, '" + sqlQuote(stringDesc) + "' from " +
        "nc_tableID where tableName = 'NC_VISITTYPE'";
      }
    }

    /**
     * Returns one new uid_seq value; the Oracle form selects it through the NC_PERSON row of
     * nc_tableID, and runSql keeps the first row's value.
     */
    protected String getNextSeqSql() {
      if (dbType.equalsIgnoreCase("postgres")) {
        return "select nextval('uid_seq')";
      } else {
        return "select uid_seq.nextval from nc_tableID where tablename = 'NC_PERSON'";
      }
    }

    /**
     * Takes an id already drawn from the sequence. No column list is given, so the values fill
     * nc_person's columns in table order: id, tableid, owner, time, moduser, first name, last
     * name, email.
     */
    protected String getInsertPersonSql(int contactPersonID) {
      if (dbType.equalsIgnoreCase("postgres")) {
            return "insert into nc_person select " + contactPersonID + ", tableid, owner, now(), " + "moduser, '" + sqlQuote(contactFirstName) 
          + "', '" + sqlQuote(contactLastName) + "', '" + sqlQuote(contactEmail) + "' from " + "nc_tableid where tablename = 'NC_PERSON'";
      } else {
            return "insert into nc_person select " + contactPersonID + ", tableID, owner, sysdate, " + "moduser, '" + sqlQuote(contactFirstName) 
          + "', '" + sqlQuote(contactLastName) + "', '" + sqlQuote(contactEmail) + "' from " + "nc_tableID where tableName = 'NC_PERSON'";
      }
    }

    /**
     * The name is stringName + __ + stringID, e.g. study and 7 give study__7, the same key
     * endElement uses to find an existing experiment. The regression flag is written as false for
     * PostgreSQL and 0 for Oracle.
     */
    protected String getInsertExperimentSql(int experimentID, int contactPersonID) {
      if (dbType.equalsIgnoreCase("postgres")) {
          return "insert into nc_experiment(uniqueid, tableid, owner, modtime," + "moduser, name, description, contactperson, baseuri, isregressiondata) select  " + 
          experimentID + ", tableid, owner, now(), moduser, '" + sqlQuote(stringName) + "__" + sqlQuote(stringID) + "', '', " + contactPersonID + ", '"  + sqlQuote(baseURI) + "', false" +  
          " from " + "nc_tableid where tablename = 'NC_EXPERIMENT'";
      } else {
          return "insert into nc_experiment(UNIQUEID, TABLEID, OWNER, MODTIME," + "MODUSER, NAME, DESCRIPTION, CONTACTPERSON, BASEURI, ISREGRESSIONDATA) select  " + 
          experimentID + ", tableid, owner, sysdate, moduser, '" + sqlQuote(stringName) + "__" + sqlQuote(stringID) + "', '', " + contactPersonID + ", '"  + sqlQuote(baseURI) + "', 0" +  
          " from " + "nc_tableID where tableName = 'NC_EXPERIMENT'";
      }
    }

    // Handles the interior of a tag given the end tag name.
    public void endElement(String uri, String name, String qName) throws SAXException {
        String sql = "";
    int id = -999999;

    // Leaf elements only copy trimmed text into fields; seriesParadigm, subjectGroup,
    // collectionEquipment, visitType and project run SQL with the fields set by the elements
    // before them.
    if (qName.equals("description")) {
            stringDesc = accumulator.toString().trim();
        } else if (qName.equals("ID")) {
            stringID = accumulator.toString().trim();
        } else if (qName.equals("paradigm")) {
            stringName = accumulator.toString().trim();
        } else if (qName.equals("paradigmVersion")) {
	    String version = accumulator.toString().trim();
	    try {
	       // E.g. 3 parses to 3, while 3a throws, which ends the parse and makes main roll back.
	       paradigmVersion = Integer.parseInt(version);
	    }
	    catch(java.lang.NumberFormatException e) {
		throw new SAXException("Incorrect paradigmVersion, " + version);
	    }
        } else if (qName.equals("seriesParadigm")) {
      // Looks for a protocol with this name and version; no row leaves the result at -999999,
      // below 0, so the protocol is then inserted.
      sql = "select uniqueid from nc_protocol where " +
            "protocolversion = " + paradigmVersion + " and protocolid = '" + sqlQuote(stringName) + "'";
      id = runSql(sql, "paradigm");
      if(id < 0) {
        sql = getInsertProtocolSql();
        runSql(sql, "protocol");
      }
    } else if (qName.equals("subjectGroupType")) {
      subjectGroupType = accumulator.toString().trim();
    } else if (qName.equals("subjectGroup")) {
      // max over no rows is NULL, read as 0, so a missing type gives 0 and is inserted.
      sql = "select max(uniqueid) from nc_researchgrouptype where name = '" + 
      sqlQuote(subjectGroupType) + "'";
      subjectGroupTypeID = runSql(sql, "subjectGroupType");
      if(subjectGroupTypeID < 1) {
        sql = "insert into nc_researchGroupType(UNIQUEID, TABLEID, OWNER, MODTIME," + 
      "MODUSER, NAME, DESCRIPTION)" +
      "select  uid_seq.nextval, tableid, owner, sysdate, moduser, '" + 
      subjectGroupType + "', '' from " +
      "nc_tableID where tableName = 'NC_RESEARCHGROUPTYPE'";
        // The insert returns no row, so the new type's id is read back by name afterwards.
        id = runSql(getInsertResearchGroupTypeSql(), "subjectGroupType");
        // Look up the id of the group type that was just inserted.
        subjectGroupTypeID = runSql("select max(uniqueid) from nc_researchgrouptype where name = '" + 
      sqlQuote(subjectGroupType) + "'", "subjectGroupType");
      }
      // count(*) is 0 when no group with this name belongs to the current experiment; only then is
      // one inserted, so a repeated run adds no duplicate.
      sql = "select count(*) from nc_researchgroup where name = '" + 
      sqlQuote(stringName) + "' and NC_EXPERIMENT_UNIQUEID =" + experimentID;
            if(runSql(sql, "subjectGroup") < 1) {
              sql = "insert into nc_researchgroup(UNIQUEID, TABLEID, OWNER, MODTIME," +
                    "MODUSER, NAME, DESCRIPTION, NC_RESEARCHGROUPTYPE_UNIQUEID, NC_EXPERIMENT_UNIQUEID)" +
            "select " +
            "uid_seq.nextval, tableid, owner, sysdate, moduser, '" + 
            stringName + "', '', " + subjectGroupTypeID + ", " + experimentID + " from " + 
                    "nc_tableID where tableName = 'NC_RESEARCHGROUP'";
              id = runSql(getInsertResearchGroupSql(), "subjectGroup");
            }
        } else if (qName.equals("name")) {
            stringName = accumulator.toString().trim();
      } else if (qName.equals("location")) {
            stringLocation = accumulator.toString().trim();
        } else if (qName.equals("maker")) {
            stringMaker = accumulator.toString().trim();
        } else if (qName.equals("model")) {
            stringModel = accumulator.toString().trim();
        } else if (qName.equals("collectionEquipment")) {
      // Equipment is matched by make and model; 0 from max means none exists yet.
      sql = "select max(uniqueid) from nc_collectionEquipment where " +
            "make = '" + sqlQuote(stringMaker) + "' and model = '" + sqlQuote(stringModel) + "'";
      id = runSql(sql, "collectionEquipment");
      if(id < 1) {
        sql = getInsertCollectionEqSql();
        id = runSql(sql, "subjectGroupType");
      }
        } else if (qName.equals("contactFirstName")) {
            contactFirstName = accumulator.toString().trim();
        } else if (qName.equals("contactLastName")) {
            contactLastName = accumulator.toString().trim();
        } else if (qName.equals("contactEmail")) {
            contactEmail = accumulator.toString().trim();
        } else if (qName.equals("visitType")) {
      // Visit types are matched by name alone.
      sql = "select count(*) from nc_visittype where " +
            "visittype = '" + sqlQuote(stringName) + "'";
            if(runSql(sql, "visitType") < 1) {
                sql = getInsertVisitTypeSql();
                id = runSql(sql, "visitType");
            }
        } else if (qName.equals("baseURI")) {
      baseURI = accumulator.toString().trim();
    } else if (qName.equals("project")) {
      // An existing experiment with the same name__ID key skips every insert below, so loading the
      // same project again adds nothing.
      sql = "select uniqueid from nc_experiment where " +
      "name = '" + sqlQuote(stringName) + "__" + sqlQuote(stringID) + "'";
      experimentID = runSql(sql, "project");
      if(experimentID < 1) {
        // The contact is matched by first and last name only; the email is not compared.
        sql = "select max(uniqueid) from nc_person where " +
        "first_name = '" + sqlQuote(contactFirstName) + "' and last_name = '" + sqlQuote(contactLastName) + "'";
        contactPersonID = runSql(sql, "project");
        if(contactPersonID < 1) {
              // The id is drawn before the insert because the person insert embeds it and the
              // experiment row needs it as contactperson.
              sql = getNextSeqSql();
        contactPersonID = runSql(sql, "project");
        sql = getInsertPersonSql(contactPersonID);
        id = runSql(sql, "project");
        }
              // A second sequence value becomes the experiment id and stays in experimentID for
              // any subjectGroup that closes later.
              sql = getNextSeqSql();
              experimentID = runSql(sql, "project");
              sql = getInsertExperimentSql(experimentID, contactPersonID);
        id = runSql(sql, "project");
      }
    }
    }

    // Handles what to do after the document has been parsed.
    public void endDocument() {
        // Runs before main commits, so it prints even if the commit later fails.
        System.out.println("Project has been added to the database successfully!");
    }

    /**
     * Warnings and recoverable errors are only printed; parsing continues.
     */
    public void warning(SAXParseException exception) {
        System.out.println("WARNING: line " + exception.getLineNumber() + ": "
        + exception.getMessage());
    }

    public void error(SAXParseException exception) {
        System.out.println("ERROR: line " + exception.getLineNumber() + ": "
        + exception.getMessage());
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        System.out.println("FATAL: line " + exception.getLineNumber() + ": "
        + exception.getMessage());
        // Rethrowing stops the parse; main records it as exitCode 1 and rolls back.
        throw(exception);
    }
}
