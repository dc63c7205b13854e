/*
 * Runs an interactive shell that maps logical names to targets in a Replica Location Service local
 * catalog. main reads the MyProxy host, port and RLS URL from the command line, gets a credential,
 * and opens one connection through connect; that connection is kept in rlsconn and shared by every
 * catalog command. It then prompts for lines on stdin, splits each into quote-aware arguments, and
 * passes them to run. run dispatches to the cmd_ methods and prints a SUCCESS or FAILURE block on
 * stdout. Debug tracing goes to stderr and is nested by pairing each debugEnter with a debugExit
 * on every return and throw path.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.birncommunity.sample.proxy.LocalCredentialHelper;
import org.globus.myproxy.MyProxy;
import org.globus.replica.rls.LocalReplicaCatalog;
import org.globus.replica.rls.Mapping;
import org.globus.replica.rls.MappingResult;
import org.globus.replica.rls.RLSConnection;
import org.globus.replica.rls.Results;
import org.globus.replica.rls.SimpleCatalogQuery;
import org.globus.replica.rls.impl.SimpleRLSConnectionSource;
import org.globus.util.GlobusURL;
import org.ietf.jgss.GSSCredential;

public class RLSCommand
   {
      /**
       * Gates every debugMsg and debugMsgArgs call; it is set by the --debug option or by the
       * interactive "debug on|off" command.
       */
      protected boolean debug = false;
      /**
       * Starts at -1, so the outermost debugEnter brings it to 0 and prints no bars. Each
       * debugEnter must be matched by exactly one debugExit on every exit path, or the indentation
       * drifts for all later output.
       */
      protected int debugIndent = -1;
      /**
       * Overwritten by each debugEnter and not restored by debugExit, so after a nested call
       * returns, later messages from the caller carry the callee's name.
       */
      protected String debugFunctionName = null;
      /**
       * Stays null until connect succeeds; the cmd_ methods and deleteMappings dereference it, so
       * connect has to run before any catalog command.
       */
      protected RLSConnection rlsconn = null;
      public static final int FILE = 1;
      public static final int DIR = 2;
      public static final int UNKNOWN = 3;

      /**
       * Wraps every failure with a readable message and, where there is one, the underlying cause;
       * run catches it and prints the full stack trace, including the cause chain, inside the
       * failure block.
       */
      protected class EmbeddedException extends Exception
      {
       static final long serialVersionUID = 0;
	 public EmbeddedException (String message, Throwable t)
	 {
	    super (message, t) ;
	 }

	 public EmbeddedException (String message)
	 {
	    super(message);
	 }
      }

      public void debugOn()
      {
	 this.debug = true;
      }

      public void debugOff()
      {
	 this.debug = false;
      }

      /**
       * Enters one tracing level; callers invoke debugExit before every return or throw so the
       * depth stays balanced.
       */
      public void debugEnter(String name)
      {
	 this.debugFunctionName = name;
	 this.debugIndent++;
      }

      public void debugExit()
      {
	 this.debugIndent = this.debugIndent - 1;
      }

      public void debugMsg(String msg)
      {
	 if (! this.debug)
	    return;
	 // Prints one "| " per nesting level below the outermost call; at depth 2, for example, the
	 // line starts with "| | DEBUG: ".
	 for (int k = 0; k < this.debugIndent; k++)
	    System.err.print("| ");
	 System.err.print("DEBUG: ");
	 if (this.debugFunctionName != null)
	    System.err.print("RLSCommand::" + this.debugFunctionName + ": ");
	 System.err.println(msg);
      }

      public void debugMsgArgs(String args)
      {
	 if (! this.debug)
	    return;
	 for (int k = 0; k < this.debugIndent; k++)
	    System.err.print("| ");
	 System.err.print("DEBUG: ");
	 if (this.debugFunctionName != null)
	    System.err.print("RLSCommand::" + this.debugFunctionName);
	 System.err.print("(");

	 System.err.print(args);
	 System.err.println(")");
      }

      /**
       * Obtains a GSS credential and opens the RLS connection. Each failure step calls debugExit
       * before it throws, so the trace depth stays balanced even on error.
       */
      public void connect(String myproxyHost, int myproxyPort, String myproxyUser, String myproxyPassword, String rlsURLStr)
	 throws EmbeddedException
      {
	 debugEnter("connect");
	 // The password itself is never written to the debug output
	 debugMsgArgs("'" + myproxyHost + "', " + myproxyPort + ", '" + myproxyUser + "', '" + (myproxyPassword != null ? "********" : null) + "'");
	 GSSCredential credential = null;

	 /* Attempt to connect to our MyProxy server and retrieve credentials */
	 if (myproxyUser != null && myproxyPassword != null)
	 {
	    MyProxy myproxy = new MyProxy(myproxyHost, myproxyPort);
	    try
	    {
	       // The third argument, 0, is passed to MyProxy.get unchanged.
	       credential = myproxy.get(myproxyUser, myproxyPassword, 0);
	    }
	    catch (Exception e)
	    {
	       debugExit();
	       throw new EmbeddedException("Error connecting or authenticating to myproxy", e);
	    }
	 }
	 else
	 {
	    LocalCredentialHelper credHelper = new LocalCredentialHelper();
	    try
	    {
	       credential = credHelper.getDefaultCredential();
	    }
	    catch (Exception e)
	    {
	       debugExit();
	       throw new EmbeddedException("Error getting local credential (maybe you need to renew your credential, or otherwise, set the MYPROXY_USER and MYPROXY_PWD environment variables)", e);
	    }
	 }
	 /* Connect to the Local Replica Catalog */
	 SimpleRLSConnectionSource rlscs = new SimpleRLSConnectionSource();
	 /* First convert a string to a GlobusURL */
	 GlobusURL rlsURL = null;
	 try
	 {
	    // A malformed URL string fails here, before any network connection to the catalog is
	    // attempted.
	    rlsURL = new GlobusURL(rlsURLStr);
	 }
	 catch (Exception e)
	 {
	    debugExit();
	    throw new EmbeddedException("Error creating GlobusURL", e);
	 }
	 try
	 {
	    // rlsconn is assigned only on success, so after a failed connect it keeps its earlier
	    // value.
	    rlsconn = rlscs.connect(rlsURL, credential);
	 }
	 catch (Exception e)
	 {
	    debugExit();
	    throw new EmbeddedException("Error connecting to RLS at " +
					rlsURLStr, e);
	 }
	 debugExit();
      }

      public void disconnect()
	 throws EmbeddedException
      {
	 debugEnter("disconnect");
	 // Calling disconnect before any successful connect does nothing and still counts as success.
	 if (this.rlsconn != null)
	 {
	    try
	    {
	       this.rlsconn.close();
	    }
	    catch (org.globus.replica.rls.RLSException e)
	    {
	       debugExit();
	       throw new EmbeddedException("Error disconnecting", e);
	    };
	 }
	 debugExit();
      }

      /**
       * Prints the success protocol: a "SUCCESS" line, then, if text is non-null, the text between
       * START MESSAGE and END MESSAGE lines.
       */
      protected void reportSuccess(String text)
      {
	 debugEnter("reportSucess");
	 System.out.println("SUCCESS");
	 if (text != null)
	 {
	    System.out.println("START MESSAGE");
	    System.out.print(text);
	    // The length check lets an empty text print the markers with nothing between them.
	    // Appending a newline when one is missing keeps END MESSAGE on its own line; for example,
	    // "a\tb" is printed as "a\tb\n".
	    if (text.length() > 0 && text.charAt(text.length() - 1) != '\n')
	       System.out.print("\n");
	    System.out.println("END MESSAGE");
	 }
	 debugExit();
      }

      protected void reportFailure(String text)
      {
	 debugEnter("reportFailure");
	 System.out.println("FAILURE");
	 if (text != null)
	 {
	    System.out.println("START MESSAGE");
	    System.out.print(text);
	    if (text.charAt(text.length()-1) != '\n')
	       System.out.print("\n");
	    System.out.println("END MESSAGE");
	 }
	 debugExit();
      }

      /**
       * Puts the stack trace on stdout between the markers, so anything reading stdout receives it
       * as the failure message.
       */
      protected void reportFailure(Exception e)
      {
	 debugEnter("reportFailure");
	 System.out.println("FAILURE");
	 System.out.println("START MESSAGE");
	 e.printStackTrace(System.out);
	 System.out.println("END MESSAGE");
	 debugExit();
      }

      static String usageTxt = "Usage: RLSCommand [--debug] myproxyhost myproxyport rlsURL\n";

      /**
       * Exits with status 1 after printing the usage line to stderr.
       */
      public static void usage()
      {
	 System.err.println(usageTxt);
	 System.exit(1);
      }

      /**
       * Dispatches one parsed command line. Every branch ends in exactly one reportSuccess or
       * reportFailure, and each early return calls debugExit first to keep the trace depth
       * balanced.
       */
      public void run(String [] args) {

	 debugEnter("run");
	 if (this.debug)
	 {
	    String argsText = new String("");
	    argsText = argsText + "with args([";
	    for (int k = 0; k < args.length; k++)
	    {
	       argsText = argsText + "'" + args[k] + "'";
	       if (k < (args.length - 1))
		  argsText = argsText + ", ";
	    }
	    argsText = argsText + "])";
	    this.debugMsg(argsText);
	 }

	 String message = null; // message containing result of command

	  try
	  {
	     // main never passes an empty array, because it skips lines that yield no arguments.
	     String command = args[0];

	     // Handle all the command
	     if (command.equals("help"))
		message = "Commands:\n" +
		   " debug [on|off]\n" +
		   " create <logicalName> <target>\n" +
		   " add <logicalName> <target>\n" +
		   " query <logicalName>\n" +
		   " wildquery <logicalNamePattern>\n" +
		   " delete <logicalName> <target>\n" +
		   " deleteall <logicalName>\n"
		   ;
	     else if (command.equals("debug")) {
		if (args.length == 2) {
		    String onoff = args[1];
		    if (onoff.equals("on")) {
			this.debugOn();
			message = new String("Debugging turned on");
		    } else if (onoff.equals("off")) {
			this.debugOff();
			message = new String("Debugging turned off");
		    } else {
			this.reportFailure("'debug' command requires one argument ('on' or 'off')!");
			this.debugExit();
			return;
		    }
		} else {
		    this.reportFailure("'debug' command requires one argument ('on' or 'off')!");
		    this.debugExit();
		    return;
		}
	    } else if (command.equals("create")) {
		if (args.length == 3) {
		    String logicalName = args[1];
		    String target = args[2];
		    this.cmd_create(logicalName, target);
		} else {
		    this.reportFailure("Wrong number of arguments to 'create'!");
		    this.debugExit();
		    return;
		}
	    } else if (command.equals("add")) {
		if (args.length == 3) {
		    String logicalName = args[1];
		    String target = args[2];
		    this.cmd_add(logicalName, target);
		} else {
		    this.reportFailure("Wrong number of arguments to 'add'!");
		    this.debugExit();
		    return;
		}
	     } else if (command.equals("query")) {
		 // Unlike the other commands, query accepts extra arguments and ignores everything after
		 // the logical name.
		 if (args.length >= 2) {
		     String logicalName = args[1];
		     try
		     {
			 // Any exception from the query is reported through its toString text, a single line,
			 // rather than as a stack trace.
			 message = this.cmd_query(logicalName);
		     }
		     catch (Exception e)
		     {
			 this.reportFailure(e.toString());
			 this.debugExit();
			 return;
		     }
		 } else {
		     this.reportFailure("Not enough arguments to 'query'!");
		     this.debugExit();
		     return;
		 }
	     } else if (command.equals("wildquery")) {
		 if (args.length == 2) {
		     String logicalName = args[1];
		     try
		     {
			 message = this.cmd_wildquery(logicalName);
		     }
		     catch (Exception e)
		     {
			 this.reportFailure(e.toString());
			 this.debugExit();
			 return;
		     }
		 } else {
		     this.reportFailure("Wrong number of arguments to 'wildquery'!");
		     this.debugExit();
		     return;
		 }
	     } else if (command.equals("delete")) {
		 if (args.length == 3) {
		     String logicalName = args[1];
		     String target = args[2];
		     this.cmd_delete(logicalName, target);
		 } else {
		     this.reportFailure("Wrong number of arguments to 'delete'!");
		     this.debugExit();
		     return;
		 }
	     } else if (command.equals("deleteall")) {
		 if (args.length == 2) {
		     String logicalName = args[1];
		     this.cmd_deleteall(logicalName);
		 } else {
		     this.reportFailure("Wrong number of arguments to 'deleteall'!");
		     this.debugExit();
		     return;
		 }
	     } else {
		 this.reportFailure("Unsupported command '" + command + "'");
		 this.debugExit();
		 return;
	     }
	     // The create, add, delete, deleteall and debug paths leave message null or short, so a
	     // successful create prints only the "SUCCESS" line.
	     this.reportSuccess(message);
	 }
	  catch (EmbeddedException e)
	  {
	      // This catches EmbeddedException from create, add, delete and deleteall, which call
	      // their cmd_ methods outside any inner try.
	      this.reportFailure(e);
	  }
	  this.debugExit();
      }

      /**
       * Sends a single-mapping batch to createMappings. The returned list holds only the mappings
       * that failed, so an empty list means success.
       */
      protected void cmd_create(String logicalName, String target)
	  throws EmbeddedException
      {
	  this.debugEnter("cmd_create");
	  this.debugMsgArgs("'" + logicalName + "', " + target + "'");
	  LocalReplicaCatalog lrc;
	  List batch = new LinkedList();

	  batch.add(new Mapping(logicalName, target));
	  lrc = this.rlsconn.catalog();
	  try
	  {
	      List failuretab = lrc.createMappings(batch);

	      /* See if we got a failure */
	      if (failuretab.size() > 0)
	      {
		  Iterator iter = failuretab.iterator();
		  String errs = new String();
		  while ( iter.hasNext() )
		  {
		      MappingResult mr = (MappingResult) iter.next();
		      // Failure descriptions are concatenated with no separator between them.
		      errs = errs.concat(mr.toString());
		  }
		  this.debugExit();
		  throw new EmbeddedException("Error adding mapping to RLS:\n" +
					      errs);
	      }
	  }
	  catch (org.globus.replica.rls.RLSException e)
	  {
	      this.debugExit();
	      throw new EmbeddedException("Error adding mapping to RLS", e);
	  }
	  this.debugExit();
      }

      /**
       * The same as cmd_create except that the batch goes to addMappings.
       */
      protected void cmd_add(String logicalName, String target)
	  throws EmbeddedException
      {
	  this.debugEnter("cmd_add");
	  this.debugMsgArgs("'" + logicalName + "', " + target + "'");
	  LocalReplicaCatalog lrc;
	  List batch = new LinkedList();

	  batch.add(new Mapping(logicalName, target));
	  lrc = this.rlsconn.catalog();
	  try
	  {
	      List failuretab = lrc.addMappings(batch);

	      /* See if we got a failure */
	      if (failuretab.size() > 0)
	      {
		  Iterator iter = failuretab.iterator();
		  String errs = new String();
		  while ( iter.hasNext() )
		  {
		      MappingResult mr = (MappingResult) iter.next();
		      errs = errs.concat(mr.toString());
		  }
		  this.debugExit();
		  throw new EmbeddedException("Error adding mapping to RLS:\n" +
					      errs);
	      }
	  }
	  catch (org.globus.replica.rls.RLSException e)
	  {
	      this.debugExit();
	      throw new EmbeddedException("Error adding mapping to RLS", e);
	  }
	  this.debugExit();
      }

      /**
       * Runs a catalog query and turns it into one "logical<TAB>target" line per returned mapping.
       * This is the shared back end of cmd_query and cmd_wildquery.
       */
      protected String doQuery(SimpleCatalogQuery query)
	  throws EmbeddedException
      {
	  this.debugEnter("doQuery");
	  String oplText = new String("<null>");

	  // When the query has no offset limit, the debug text shows "<null>".
	  if (query.getOffsetLimit() != null)
	      oplText = "[offset=" + query.getOffsetLimit().offset +
		  ", reslimit=" + query.getOffsetLimit().reslimit + "]";
	  this.debugMsgArgs("Query[offsetlimit=" + oplText + ", param='" +
			    query.getParam().toString() + "', type=" +
			    query.getType().toString() + "]");
	  Results results = null;
	  List mappings = new ArrayList();
	  try
	  {
	      results = this.rlsconn.catalog().query(query);
	      // A non-zero overall return code produces no lines and no exception, so the command
	      // still reports SUCCESS with an empty message.
	      if (results.getRC() == 0)
	      {
		  List batch = results.getBatch();
		  Iterator iter = batch.iterator();
		  while (iter.hasNext())
		  {
		      MappingResult m = (MappingResult) iter.next();
		      // Individual results with a non-zero return code are skipped, so a partly failed
		      // batch lists only the good mappings.
		      if (m.getRC() != 0)
			  continue;
		      mappings.add(m);
		  }
	      }
	  }
	  catch (org.globus.replica.rls.RLSException e)
	  {
	      this.debugExit();
	      throw new EmbeddedException("Error querying RLS", e);
	  }

	  // For example, two targets t1 and t2 for lfn1 give "lfn1\tt1\nlfn1\tt2\n".
	  StringBuffer s = new StringBuffer();
	  Iterator iter = mappings.iterator();
	  while (iter.hasNext())
	  {
	      MappingResult m = (MappingResult) iter.next();
	      s.append(m.getLogical());
	      s.append("\t");
	      s.append(m.getTarget());
	      s.append("\n");
	  }
	  this.debugExit();
	  return s.toString();
      }

      protected String cmd_query(String logicalName)
	  throws EmbeddedException
      {
	  this.debugEnter("cmd_query");
	  this.debugMsgArgs("'" + logicalName + "'");
	  // Looks up all mappings for an exact logical name, with no offset limit.
	  SimpleCatalogQuery query = new SimpleCatalogQuery(SimpleCatalogQuery.queryMappingsByLogicalName,
							    logicalName,
							    null);
	  String output = this.doQuery(query);
	  this.debugExit();
	  return output;
      }

      protected String cmd_wildquery(String logicalName)
	  throws EmbeddedException
      {
	  this.debugEnter("cmd_wildquery");
	  this.debugMsgArgs("'" + logicalName + "'");
	  // The same as cmd_query, except that the argument is passed to the catalog as a logical-name
	  // pattern.
	  SimpleCatalogQuery query = new SimpleCatalogQuery(SimpleCatalogQuery.queryMappingsByLogicalNamePattern,
							    logicalName,
							    null);
	  String output = this.doQuery(query);
	  this.debugExit();
	  return output;
      }

      /**
       * Deletes a batch of mappings in one catalog call. Only the mappings that failed come back,
       * and their descriptions are joined into the exception message.
       */
      protected void deleteMappings(List mappings) throws EmbeddedException
      {
	  this.debugEnter("deleteMappings");
	  // Construct debug text to display command arguments:
	  String debugText = new String();
	  debugText = debugText.concat("List: [ ");
	  Iterator iter = mappings.iterator();
	  while (iter.hasNext())
	  {
	      Mapping mapping = (Mapping) iter.next();
	      debugText = debugText.concat("'Mapping: " + mapping.getLogical() +
			       "' => '" + mapping.getTarget() + "'");
	      if (iter.hasNext())
		  debugText = debugText.concat(", ");
	  }
	  debugText = debugText.concat(" ]");
	  this.debugMsgArgs(debugText);
	  LocalReplicaCatalog lrc;

	  // Delete the mapping
	  lrc = this.rlsconn.catalog();
	  try
	  {
	      List failuretab = lrc.deleteMappings(mappings);

	      /* See if we got a failure */
	      if (failuretab.size() > 0)
	      {
		  Iterator liter = failuretab.iterator();
		  String errs = new String();
		  while (liter.hasNext() )
		  {
		      MappingResult mr = (MappingResult) liter.next();
		      errs = errs.concat(mr.toString());
		  }
		  this.debugExit();
		  throw new EmbeddedException("Error removing mapping from RLS:\n" +
					      errs);
	      }
	  }
	  catch (org.globus.replica.rls.RLSException e)
	  {
	      this.debugExit();
	      throw new EmbeddedException("Error removing mapping from RLS", e);
	  }
	  this.debugExit();
      }

      /**
       * The debug line shows only the logical name, although the target is part of the mapping
       * that gets deleted.
       */
      protected void cmd_delete(String logicalName, String targetName)
	  throws EmbeddedException
      {
	  this.debugEnter("cmd_delete");
	  this.debugMsgArgs("'" + logicalName + "'");
	  List mappings = new LinkedList();

	  mappings.add(new Mapping(logicalName, targetName));
	  this.deleteMappings(mappings);
	  this.debugExit();
      }

      /**
       * Deletes every mapping of a logical name in two steps: it first queries them the same way
       * cmd_query does, then passes the successful results to deleteMappings.
       */
      protected void cmd_deleteall(String logicalName)
	  throws EmbeddedException
      {
	  this.debugEnter("cmd_deleteall");
	  this.debugMsgArgs("'" + logicalName + "'");
	  SimpleCatalogQuery query = new SimpleCatalogQuery(SimpleCatalogQuery.queryMappingsByLogicalName,
							    logicalName,
							    null);
	  List mappings = new LinkedList();
	  LocalReplicaCatalog lrc = this.rlsconn.catalog();

	  Results results = null;
	  try
	  {
	      results = lrc.query(query);
	      // A failed query ends deleteall without an exception, so run still reports SUCCESS. An
	      // RLSException is reported as a failure.
	      if (results.getRC() != 0)
	      {
		  this.debugExit();
		  return;
	      }

	      List batch = results.getBatch();
	      Iterator iter = batch.iterator();
	      while (iter.hasNext())
	      {
		  MappingResult m = (MappingResult) iter.next();
		  if (m.getRC() != 0)
		      continue;
		  // The query results themselves are collected, and deleteMappings reads them back as
		  // Mapping objects.
		  mappings.add(m);
	      }
	      // An EmbeddedException thrown by deleteMappings is not caught by the RLSException
	      // handler below, so it propagates unchanged to run.
	      this.deleteMappings(mappings);
	  }
	  catch (org.globus.replica.rls.RLSException e)
	  {
	      this.debugExit();
	      throw new EmbeddedException("Error removing mapping from RLS", e);
	  }
	  this.debugExit();
      }

      /**
       * Parses the options, connects once, then loops reading commands until end of input, an I/O
       * error or "exit".
       */
      public static void main (String [] args) throws EmbeddedException
      {
	 /* process options */
	 String[] myargs = new String[args.length]; // used to record non-option arguments

	 boolean debug = false;
	 boolean terminator = false; // set when a '--' terminator is first seen
	 int myargsIndex = 0;

         for (int i=0; i < args.length; i++)
         {
            String arg = args[i];
	    // After a bare "--", every later argument is positional, even one that starts with "--".
	    if (terminator == false && arg.startsWith("--"))
	    {
	       if (arg.equals("--"))  // special case for terminator
		  terminator = true;
	       else if ( arg.equals("--debug") )
		  debug = true;	
	       else {
		  System.err.println("Unrecognized option: " + arg);
		  System.exit(1);
	       }
            }
            else
            {
               // add argument to list of arguments
               myargs[myargsIndex++] = args[i];
            }
         }

	 // Fewer than three positional arguments makes usage exit with status 1; positional arguments
	 // beyond the third are ignored.
	 if (myargsIndex < 3)
	 {
	    RLSCommand.usage();
	 }

	 String myproxyHost = myargs[0];
	 // A non-numeric port throws NumberFormatException out of main before any connection is
	 // attempted.
	 int myproxyPort = Integer.parseInt(myargs[1]);
	 String rlsURLStr = myargs[2];
	 /* To be used when connecting to the myproxy server */
	 String myproxyUser = System.getenv("MYPROXY_USER");
	 String myproxyPassword = System.getenv("MYPROXY_PWD");

	 // Process commands from stdin.
	 BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
	 RLSCommand rlscommand = new RLSCommand();
	 if (debug)
	     rlscommand.debugOn();
	 // Called once, before connect opens any connection.
	 LocalCredentialHelper.useTls12();
	 // A connection failure propagates out of main, so the program ends before the first prompt.
	 rlscommand.connect(myproxyHost, myproxyPort, myproxyUser, myproxyPassword, rlsURLStr);

	 for (;;)
	 {
	     String line = null; // the line we get from stdin
	     try
	     {
		 System.out.print("> ");
		 // The flush makes the prompt appear before readLine blocks, because the prompt has no
		 // trailing newline.
		 System.out.flush();
		 line = stdin.readLine();
	     }
	     catch (IOException e)
	     {
		 // IOException with stdin. Quitting...
		 System.exit(0);
	     }
	     // End of input exits with status 0 without calling disconnect; only the "exit" command
	     // closes the connection.
	     if (line == null)
		 // End of input. Quitting...
		 System.exit(0);

	     Vector result = new Vector(); // where we will store the arguments we collect
	     // The tokenizer is built with returnDelims set to true, so whitespace and quote
	     // characters come back as tokens and the state machine can act on them.
	     String delimiters = "\t\r\n \"'"; // delimiters we expect to find
	     int state = 0; // 0: regular text between arguments
			    // 1: inside single quotes
                            // 2: inside double quotes

	     StringTokenizer st = new StringTokenizer(line, delimiters, true);

	     // Begin parsing the tokens
	     String tmp = "";
	     while (st.hasMoreTokens())
	     {
		 // Passing delimiters to nextToken switches the delimiter set for this call and every
		 // later one, which is how a quote changes what ends the next token.
		 String token = st.nextToken(delimiters);
		 if (state == 1) // inside single quotes
		 {
		     if (token.equals("'")) // end of single quotes
		     {
			 delimiters = "\t\r\n \"'";
			 state = 0;
		     }
		     else
			 tmp = tmp + token;
		 }
		 else if (state == 2) // inside double quotes
		 {
		     if (token.equals("\"")) // end of double quotes
		     {
			 delimiters = "\t\r\n \"'";
			 state = 0;
		     }
		     else
			 tmp = tmp + token;
		 }
		 else if (state == 0) // regular text between args
		 {
		     if (token.equals("'")) // start of single quotes
		     {
			 // While inside quotes, only the matching quote is a delimiter, so spaces and the
			 // other quote character become part of the argument; for example, add "my file" t1
			 // gives ["add", "my file", "t1"].
			 delimiters = "'";
			 state = 1;
		     }
		     else if (token.equals("\"")) // start of double quotes
		     {
			 delimiters = "\"";
			 state = 2;
		     }
		     else
		     {
			 // Each whitespace token ends the current argument, so consecutive whitespace adds
			 // empty-string arguments; for example, "query  x" gives ["query", "", "x"], and run
			 // counts all three.
			 char c = token.charAt(0);
			 if (c == '\r' || c == '\n' || c == '\t' || c == ' ')
			 {
			     result.add(tmp);
			     tmp = "";
			 }
			 else
			     tmp = tmp + token;
		     }
		 }
	     }

	     // Text after the last whitespace is added here, including text inside a quote that was
	     // never closed; a trailing empty argument is dropped.
	     if (! tmp.equals(""))
		 result.add(tmp);

	     String [] argsList = new String [result.size()];
	     for (int k = 0; k < result.size(); k++)
		 argsList[k] = (String) result.elementAt(k);

	     // A line that starts with whitespace yields an empty first argument and is skipped the
	     // same way as a blank line.
	     if (argsList.length == 0 || argsList[0].equals(""))
		 // Blank line. Continuing...
		 continue;
	     // "exit" is handled here rather than in run, so it closes the connection before the
	     // process exits; if disconnect fails, its exception propagates out of main.
	     if (argsList[0].equals("exit"))
	     {
		 rlscommand.disconnect();
		 System.exit(0);
	     }
	     rlscommand.run(argsList);
	 }
      }
};
