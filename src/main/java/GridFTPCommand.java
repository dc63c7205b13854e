/*
 * Runs an interactive command shell against a GridFTP server. main reads four connection arguments
 * and optional MyProxy credentials from the environment, then connects. It then reads lines from
 * standard input, splits each on whitespace and passes it to run. run first checks the connection
 * and reconnects if needed, then dispatches to one of the cmd_ methods. It prints the outcome on
 * stdout as a SUCCESS or FAILURE block, while debug tracing goes to stderr. The session object,
 * credential and last server directory are shared by all commands and restored on reconnect.
 * Directory put and get first try a compressed tar stream and otherwise fall back to walking the
 * tree file by file.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.birncommunity.gridftp.tar.TarToPipeRunnable;
import org.birncommunity.gridftp.tar.TwoPartyTarClientFactoryImpl;
import org.birncommunity.gridftp.tar.TwoPartyTarTransfer;
import org.birncommunity.gridftp.tar.UntarFromPipeRunnable;
import org.birncommunity.gridftp.tar.impl.compress.CompressTar;
import org.birncommunity.gridftp.tar.impl.compress.CompressUntar;
import org.birncommunity.sample.proxy.LocalCredentialHelper;
import org.globus.ftp.GridFTPClient;
import org.globus.ftp.MlsxEntry;
import org.globus.ftp.Session;
import org.globus.ftp.exception.ServerException;
import org.globus.myproxy.MyProxy;
import org.ietf.jgss.GSSCredential;

/**
 * Holds one GridFTP session plus the settings needed to rebuild it; main creates a single instance
 * and feeds it every command line in turn.
 */
public class GridFTPCommand {

  /**
   * Both fields only affect the stderr trace; output on stdout is the same whether debugging is on
   * or off.
   */
  protected boolean debug = false;
  /**
   * Starts at -1 so the first debugEnter brings it to 0 and top-level trace lines get no "| "
   * prefix.
   */
  protected int debugIndent = -1;

  /**
   * Null until connected and again after a successful disconnect; checkConnection treats null as a
   * request to reconnect.
   */
  protected GridFTPClient ftpclient = null;
  /**
   * One-shot flag consumed by the next reset_passive call, which skips its work and clears the
   * flag.
   */
  protected boolean skipnextreset = false;
  protected String myproxyhost = null;
  protected int myproxyport = -1;
  protected String gridftphost = null;
  protected int gridftpport = -1;
  /**
   * Either of these may be null when the environment variables are unset; getCredential then goes
   * straight to the local default credential.
   */
  protected String myproxyuser = null;
  protected String myproxypwd = null;
  protected GSSCredential credential = null;
  /**
   * Absolute directory last reported by the server; gridFTPConnect re-enters it after a reconnect,
   * and the tar transfers prefix it onto relative remote paths.
   */
  protected String curdir = null;

  /**
   * Wraps every failure a command can hit; run catches only this type and prints its stack trace,
   * cause included, inside a FAILURE block.
   */
  protected class GridFTPCommandException extends Exception {
    static final long serialVersionUID = 0;

    public GridFTPCommandException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  public void debugOn() {
    this.debug = true;
  }

  public void debugOff() {
    this.debug = false;
  }

  /**
   * Enter and exit calls must pair up on every return or throw path, otherwise later trace lines
   * drift in indentation.
   */
  public void debugEnter() {
    this.debugIndent++;
  }

  public void debugExit() {
    this.debugIndent--;
  }

  /**
   * Example: with debugIndent 2 this prints "DEBUG: | | msg" to stderr, which keeps stdout free
   * for the SUCCESS/FAILURE protocol.
   */
  public void debugMsg(String msg) {
    if (!this.debug)
      return;

    System.err.print("DEBUG: ");
    for (int i = 0; i < debugIndent; i++)
      System.err.print("| ");
    System.err.println(msg);
  }

  /**
   * Sets the connection parameters for the MyProxy server and for
   * the GridFTP server, without actually performing the connection.
   *
   * @param myproxyhost the host name or IP
   * @param myproxyport the port number
   * @param gridftphost the host name or IP
   * @param gridftpport the port number
   * @param username the username
   * @param password the password
   */
  public void connectParams(String myproxyhost,
                            int myproxyport,
                            String gridftphost,
                            int gridftpport,
                            String username,
                            String password) {
    // Only stores the values; no network access happens until connect or checkConnection.
    debugEnter();
    debugMsg("GridFTPCommand::connectParams('"+myproxyhost+"', "+myproxyport+", '"+gridftphost+"', "+gridftpport+", '"+username+"', <password not printed>)");

    this.myproxyhost = myproxyhost;
    this.myproxyport = myproxyport;

    this.gridftphost = gridftphost;
    this.gridftpport = gridftpport;

    this.myproxyuser = username;
    this.myproxypwd = password;

    debugExit();
  }

  /**
   * Prefers MyProxy when both user and password are set. Any MyProxy failure falls back to the
   * local default credential, and the method throws only when that also fails. The exception then
   * carries the MyProxy error, not the local one, as its cause.
   */
  protected void getCredential() throws GridFTPCommandException {
    debugEnter();
    debugMsg("GridFTPCommand::getCredential()");

    if (this.myproxyuser != null && this.myproxypwd != null) {
      MyProxy myproxy = new MyProxy(this.myproxyhost, this.myproxyport);
      try {
        this.credential = myproxy.get(this.myproxyuser,
                                      this.myproxypwd,
                                      0);
      } catch (Exception e) {
        // Reached on any MyProxy error, including bad host, port or password.
        try {
          LocalCredentialHelper lch = new LocalCredentialHelper();
          this.credential = lch.getDefaultCredential();
        } catch (Exception e2) {
          debugExit();
          throw new GridFTPCommandException("Error connecting or authenticating to myproxy", e);
        }
      }
    } else {
      // Without MyProxy user and password there is no second source, so a failure here aborts the
      // connect.
      try {
        LocalCredentialHelper lch = new LocalCredentialHelper();
        this.credential = lch.getDefaultCredential();
      } catch (Exception e) {
        debugExit();
        throw new GridFTPCommandException("Error getting local credential (maybe you need to renew your credential, or otherwise, set the MYPROXY_USER and MYPROXY_PWD environment variables)", e);
      }
    }

    debugExit();
  }

  /**
   * Builds a fresh client each time. A ServerException from authenticate triggers exactly one
   * credential refresh and retry; a second failure or any other error is wrapped and thrown.
   */
  protected void gridFTPConnect() throws GridFTPCommandException {
    debugEnter();
    debugMsg("GridFTPCommand::gridFTPConnect()");

    try {
      this.ftpclient = new GridFTPClient(this.gridftphost, this.gridftpport);
      try {
        this.ftpclient.authenticate(this.credential);
      } catch (ServerException sx) {
        debugMsg("| authentication failed.");
        debugMsg("| attempting to get new credential...");
        getCredential();
        debugMsg("| ...and reauthenticating...");
        this.ftpclient.authenticate(this.credential);
      }
      // Binary type and stream mode make the later put and get calls copy bytes unchanged.
      this.ftpclient.setType(Session.TYPE_IMAGE);
      this.ftpclient.setMode(Session.MODE_STREAM);
    } catch (Exception e) {
      debugExit();
      throw new GridFTPCommandException("Error connecting or authenticating to gridftp", e);
    }

    // Returns a reconnected session to the directory the user was in; cmd_cd then refreshes curdir
    // from the server.
    if (this.curdir != null)
      cmd_cd(this.curdir);

    debugExit();
  }

  public void connect() throws GridFTPCommandException {
    debugEnter();
    debugMsg("GridFTPCommand::connect()");

    // The credential must exist before gridFTPConnect, which authenticates with it.
    getCredential();
    gridFTPConnect();

    debugExit();
  }

  public void disconnect() {
    debugEnter();
    debugMsg("GridFTPCommand::disconnect()");

    // ftpclient is cleared only after close returns; if close throws, the error is only traced and
    // the field keeps its old value.
    if (this.ftpclient != null) {
      try {
        this.ftpclient.close();
        this.ftpclient = null;
      } catch (Exception e) {
        debugMsg("| Error disconnecting: "+e.toString());
      }
    }

    debugExit();
  }

  /**
   * Called at the start of every run and after a tar transfer has closed the session. A failed
   * NOOP is taken as a dead connection and rebuilt with the stored credential.
   */
  public void checkConnection() throws GridFTPCommandException {
    debugEnter();
    debugMsg("GridFTPCommand::checkConnection()");

    if (this.ftpclient == null) {
      gridFTPConnect();
    } else {
      try {
        this.ftpclient.quote("NOOP");
      } catch (Exception e) {
        debugMsg("| connection failed: "+e.toString());
        debugMsg("| attempting to reconnect...");
        disconnect();
        gridFTPConnect();
      }
    }

    debugExit();
  }

  protected void skipnextreset() {
    this.skipnextreset = true;
  }

  /**
   * Called before each data-channel operation: listings, put and get. It asks the server to listen
   * and sets the client to connect to it. A pending skipnextreset flag makes this one call do
   * nothing.
   */
  public void reset_passive() throws GridFTPCommandException {
    debugEnter();
    debugMsg("GridFTPCommand::reset_passive()");

    if (this.skipnextreset) {
      debugMsg("`- skipping this reset");
      this.skipnextreset = false;
      debugExit();
      return;
    }

    try {
      this.ftpclient.setPassive();
    } catch (Exception e) {
      throw new GridFTPCommandException("Error calling GridFTPClient::setLocalPassive()", e);
    }

    try {
      this.ftpclient.setLocalActive();
    } catch (Exception e) {
      throw new GridFTPCommandException("Error calling GridFTPClient::setActive()", e);
    }

    debugExit();
  }

  /**
   * Output protocol: "SUCCESS", then, if msg is non-null, the message framed by START MESSAGE and
   * END MESSAGE. For example "a\nb" prints a, b, with a newline added before END MESSAGE. A null
   * msg, as from cd or put, prints the bare SUCCESS line.
   */
  protected void reportSuccess(String msg) {
    debugEnter();

    System.out.println("SUCCESS");
    if (msg != null) {
      System.out.println("START MESSAGE");
      System.out.print(msg);
      if (msg.length() > 0 &&
          msg.charAt(msg.length()-1) != '\n')
        System.out.print("\n");
      System.out.println("END MESSAGE");
    }

    debugExit();
  }

  /**
   * Same framing as reportSuccess, headed by FAILURE; used for argument errors detected in run.
   */
  protected void reportFailure(String msg) {
    debugEnter();

    System.out.println("FAILURE");
    if (msg != null) {
      System.out.println("START MESSAGE");
      System.out.print(msg);
      if (msg.charAt(msg.length()-1) != '\n')
        System.out.print("\n");
      System.out.println("END MESSAGE");
    }

    debugExit();
  }

  /**
   * The full stack trace goes inside the message block on stdout, so a reader of the protocol sees
   * the wrapped cause chain.
   */
  protected void reportFailure(Exception e) {
    debugEnter();

    System.out.println("FAILURE");
    System.out.println("START MESSAGE");
    e.printStackTrace(System.out);
    System.out.println("END MESSAGE");

    debugExit();
  }

  /**
   * Returns the server's metadata entry for one path; callers read its "type" to tell "file" from
   * "dir".
   */
  protected MlsxEntry doMlst(String path) throws GridFTPCommandException {
    MlsxEntry entry = null;
    debugEnter();

    try {
      debugMsg("GridFTPCommand::doMlst('"+path+"')");
      debugMsg("|GridFTPClient::mlst('"+path+"')");
      try {
        entry = this.ftpclient.mlst(path);
      } catch (Exception e) {
        throw new GridFTPCommandException("Error listing file '"+path+"'", e);
      }
    } finally {
      // The finally keeps debug indentation balanced whether mlst succeeds or throws.
      debugExit();
    }

    return entry;
  }

  /**
   * Lists the server's current directory; reset_passive runs first because the listing comes over
   * a data connection.
   */
  protected Vector doMlsd() throws GridFTPCommandException {
    Vector mlsd = null;
    debugEnter();

    try {
      debugMsg("GridFTPCommand::doMlsd()");
      reset_passive();

      debugMsg("|GridFTPClient::mlsd(null)");
      try {
        mlsd = this.ftpclient.mlsd(null);
      } catch (Exception e) {
        throw new GridFTPCommandException("Error listing directory", e);
      }

    } finally {
      debugExit();
    }

    return mlsd;
  }

  /**
   * An empty path is mapped to null, which lists the current directory; cmd_ls passes "" for a
   * bare ls.
   */
  protected Vector doMlsd(String path) throws GridFTPCommandException {
    Vector mlsd = null;
    debugEnter();

    try {

      debugMsg("GridFTPCommand::doMlsd('"+path+"')");
      reset_passive();

      debugMsg("|GridFTPClient::mlsd('"+path+"')");
      try {
        if (path.equals(""))
          mlsd = this.ftpclient.mlsd(null);
        else
          mlsd = this.ftpclient.mlsd(path);
      } catch (Exception e) {
        throw new GridFTPCommandException("Error listing directory '"+path+"'", e);
      }

    } finally {
      debugExit();
    }

    return mlsd;
  }

  /**
   * Expects a non-empty args array; main skips lines whose first token is empty. Only ls and pwd
   * produce a report body. Argument errors print FAILURE and return without reaching
   * reportSuccess.
   */
  public void run(String[] args) {
    debugEnter();

    if (this.debug) {
      String msg = new String("");
      msg += "GridFTPCommand::run([";
      for (int i = 0; i < args.length; i++) {
        msg += "'"+args[i]+"'";
        if (i < args.length-1)
          msg += ", ";
      }
      msg += "])";
      debugMsg(msg);
    }

    try {
      // Every command, even one with bad arguments, first probes or rebuilds the connection.
      this.checkConnection();

      String report = null;
      String cmd = args[0];
      if (cmd.equals("ls")) {

        // Accepted forms: "ls", "ls -l", "ls path", "ls -l path" and "ls path -l".
        if (args.length == 1) {
          report = cmd_ls(null);
        } else if (args.length == 2) {
          if (args[1].equals("-l")) {
            report = cmd_ls(null, true);
          } else {
            report = cmd_ls(args[1]);
          }
        } else if (args.length == 3) {
          // With three tokens, "-l" may sit on either side of the path; without it the command is
          // rejected.
          if (args[1].equals("-l"))
            report = cmd_ls(args[2], true);
          else if (args[2].equals("-l"))
            report = cmd_ls(args[1], true);
          else {
            reportFailure("Too many arguments to 'ls'!");
            debugExit();
            return;
          }
        } else {
          reportFailure("Too many arguments to 'ls'!");
          debugExit();
          return;
        }

      } else if (cmd.equals("pwd")) {

        if (args.length != 1) {
          reportFailure("Too many arguments to 'pwd'");
          debugExit();
          return;
        }

        report = cmd_pwd();

      } else if (cmd.equals("cd")) {

        if (args.length < 2) {
          reportFailure("Not enough arguments to 'cd'!");
          debugExit();
          return;
        }

        cmd_cd(args[1]);

      } else if (cmd.equals("mkdir")) {

        if (args.length < 2) {
          reportFailure("Not enough arguments to 'mkdir'!");
          debugExit();
          return;
        }

        cmd_mkdir(args[1]);

      } else if (cmd.equals("rm")) {

        // "rm -r path" deletes a tree, "rm path" deletes one file; any other argument count is
        // rejected.
        if (args.length == 3) { // rm -r

          if (!args[1].equals("-r")) {
            reportFailure("rm requires one argument!");
            debugExit();
            return;
          }

          cmd_rmdir_recursive(args[2]);

        } else if (args.length == 2) { // rm

          cmd_rm(args[1]);

        } else {

          reportFailure("rm (or rm -r) requires one argument!");
          debugExit();
          return;
        }

      } else if (cmd.equals("rmdir")) {

        if (args.length != 2) {
          reportFailure("rmdir requires one argument!");
          debugExit();
          return;
        }

        cmd_rmdir(args[1]);

      } else if (cmd.equals("put")) {

        // The remote target defaults to ".", the server's current directory.
        if (args.length != 2 && args.length != 3) {
          reportFailure("put requires one or two arguments!");
          debugExit();
          return;
        }

        if (args.length == 2)
          cmd_put(args[1], ".");
        else
          cmd_put(args[1], args[2]);

      } else if (cmd.equals("get")) {

        // The local target defaults to ".", the process working directory.
        if (args.length != 2 && args.length != 3) {
          reportFailure("get requires one or two arguments!");
          debugExit();
          return;
        }

        if (args.length == 2)
          cmd_get(args[1], ".");
        else
          cmd_get(args[1], args[2]);

      } else {
        reportFailure("Unsupported command '"+cmd+"'");
        debugExit();
        return;
      }

      reportSuccess(report);

    } catch (GridFTPCommandException e) {
      reportFailure(e);
    }

    debugExit();
  }

  /**
   * After changeDir, the directory is read back from the server. That way curdir holds the
   * server's absolute path even when the argument was relative, such as "..".
   */
  protected void cmd_cd(String path) throws GridFTPCommandException {
    debugEnter();

    try {
      debugMsg("GridFTPCommand::cmd_cd('"+path+"')");

      debugMsg("|GridFTPClient::changeDir('"+path+"')");
      try {
        this.ftpclient.changeDir(path);
      } catch (Exception e) {
        debugExit();
        throw new GridFTPCommandException("Error running changeDir command", e);
      }

      // Failure of this read after a successful changeDir still reports the whole cd as failed.
      this.curdir = cmd_pwd();

    } finally {
      debugExit();
    }
  }

  /**
   * Also overwrites the curdir field, so pwd keeps the reconnect directory current.
   */
  protected String cmd_pwd() throws GridFTPCommandException {
    String curdir = null;
    debugEnter();

    try {
      debugMsg("GridFTPCommand::pwd()");
      debugMsg("|GridFTPClient::getCurrentDir()");
      try {
        curdir = this.ftpclient.getCurrentDir();
      } catch (Exception e) {
        debugExit();
        throw new GridFTPCommandException("Error running getCurrentDir command", e);
      }

    } finally {
      debugExit();
    }
    this.curdir = curdir;

    return curdir;
  }

  protected String cmd_ls(String path) throws GridFTPCommandException {
    return cmd_ls(path, false);
  }

  /**
   * Expands globs with three parallel stacks: directory prefix, remaining path text, and whether
   * the item came from a glob. A literal item is looked up with mlst; a directory is listed and a
   * file is printed. A glob item lists its directory, adds matching files and pushes matching
   * subdirectories with the rest of the path. Errors on glob-derived items skip that item, but
   * errors on the literal path abort.
   */
  protected String cmd_ls(String path, boolean dolong) throws GridFTPCommandException {
    StringBuffer listing = new StringBuffer();
    debugEnter();

    try {

      if (path == null)
        debugMsg("GridFTPCommand::cmd_ls(null, dolong="+dolong+")");
      else
        debugMsg("GridFTPCommand::cmd_ls('"+path+"', dolong="+dolong+")");

      // take care of the null case
      if (path == null)
        path = new String("");

      // Collects output lines in the order found; they are joined at the end.
      Vector message = new Vector();
      boolean onetomany = false;

      Stack dirs = new Stack();
      Stack paths = new Stack();
      Stack starflags = new Stack();
      // The first work item is the whole argument with an empty prefix, marked as not reached
      // through a glob.
      dirs.push(new String(""));
      paths.push(path);
      starflags.push(Boolean.FALSE); // dir path entered from command line

      while (!dirs.empty()) {
        String dir = (String)dirs.pop();
        String pathcomp = (String)paths.pop();
        Boolean starflag = (Boolean)starflags.pop();
        debugMsg(" dir='"+dir+"' pathcomp='"+pathcomp+"'");

        int index = -1;
        // The position of the first '*' is kept in index for the glob branch below.
        if ((index = pathcomp.indexOf("*")) == -1) {

          // this pathcomp is literal: look for a file in dir
          Vector mlsd;
          int founddir = 0;
          String fullpath = dir+pathcomp;
          MlsxEntry entry = null;

          // An empty fullpath comes from a bare ls and means the current directory, so no mlst is
          // needed.
          if (fullpath.equals("")) { // we're on home dir; this is a dir

            founddir = 1;

          } else { // we're not on home dir; need to check type of elem

            // entries reached through a glob are skipped if they can't be listed
            if (starflag) {
              try {
                entry = doMlst(fullpath);
              } catch (Exception e) {
                continue; // go to next item in stack
              }
            } else {
              entry = doMlst(fullpath); // this function throws exception
            }

            if (entry.get("type").equals("dir")) {
              founddir = 1;
            }
          }

          if (founddir == 1) { // we found a dir (could be home)

            // get list of files; a dir reached through a glob is skipped if it can't be listed
            if (starflag) {
              try {
                mlsd = doMlsd(fullpath);
              } catch (Exception e) {
                continue; // go to next item in stack
              }
            } else {
              mlsd = doMlsd(fullpath); // this function throws exception.
            }

            // Each listing skips "." and ".."; a missing name prints as "???".
            for (MlsxEntry de : (Vector<MlsxEntry>)mlsd) {
              String name = de.getFileName();
              if (name == null)
                name = new String("???");

              if (!name.equals(".") && !name.equals("..")) {

                String entrystr = new String("");

                if (dolong) {
                  entrystr += de.get("type")
                            + "\t"
                            + de.get("perm")
                            + "\t"
                            + de.get("size")
                            + "\t"
                            + de.get("modify")
                            + "\t";
                }

                // Once any glob has been expanded, directory contents print as fullpath/name, so
                // results from different matched directories can be told apart. Example: fullpath
                // "data/run1/" with name "a" gives "data/run1/a", and fullpath "x" gives "x/a".
                if (onetomany) { // '*' was passed in
                  entrystr += fullpath;
                  if (!fullpath.endsWith("/"))
                    entrystr += '/';
                  entrystr += name;
                } else {
                  entrystr += name;
                }

                message.add(entrystr);
              }
            }

          } else { // we found a file

            // A plain file prints as the path it was reached by, with metadata columns first for
            // -l.
            if (dolong) {
              message.add((entry.get("type")   ) + "\t" +
                                (entry.get("perm")   ) + "\t" +
                                (entry.get("size")   ) + "\t" +
                                (entry.get("modify") ) + "\t" +
                                 fullpath);
            } else {
              message.add(fullpath);
            }

          }

        } else {
          // pathcomp contains a `*'

          // we need to go crazy on stack

          // this boolean is used throughout the crazy
          starflag = Boolean.TRUE;
          // Stays true for the rest of this call and changes how the directory contents above are
          // printed.
          onetomany = true; // used when printing results

          // trim dir and pathcomp to isolate glob
          if (index != 0) {
            int indextmp = pathcomp.lastIndexOf("/", index-1);
            dir += pathcomp.substring(0, indextmp+1);
            pathcomp = pathcomp.substring(indextmp+1);
          }

          boolean dirsonly = false;
          String pattern = pathcomp;
          String newpath = new String("");

          // normalize pattern for regexp matching
          // this regexp replace is ugly, because backslashes require
          // quadrupally escaped backslashes.
          if ((index = pattern.indexOf("/")) != -1) {
            newpath = pattern.substring(index+1);
            pattern = pattern.substring(0, index);
          }
          // Escape brackets, dot, caret, dollar, plus, parentheses, braces, question mark, bar
          // and backslash so they match literally. Only '*' then acts as a wildcard. Example:
          // "a.b*" becomes "a\.b.*" after the next line.
          pattern = pattern.replaceAll("([\\[\\].^$+(){}?|\\\\])", "\\\\$1");
          // String.matches must cover the whole name, so "run.*" matches "run1" but not "xrun1".
          pattern = pattern.replaceAll("\\*", ".*");

          debugMsg(" adjusted: dir='"+dir+"' pattern='"+pattern+"' pathcomp='"+newpath+"'");

          // normalize dir for use in GridFTP command
          Vector mlsd;
          // An empty prefix lists the current directory; an error there is not caught and aborts
          // the ls. A listing error on a named prefix only skips that prefix.
          if (dir.equals(""))
            mlsd = doMlsd();
          else {
            try {
              mlsd = doMlsd(dir);
            } catch (Exception e) {
              // skip this dir if it can't be listed
              debugMsg("--ignoring this exception:");
              debugMsg(e.toString());
              continue;
            }
          }

          // Matched directories are pushed here and then popped onto dirs, reversing twice. This
          // way they are processed in the same order the server listed them.
          Stack toqueue = new Stack();
          for (MlsxEntry de : (Vector<MlsxEntry>)mlsd) {
            String type = (de.get("type"));
            String name = (de.getFileName());

            if (!name.equals(".") && !name.equals("..") &&
                name.matches(pattern))
            {
              if (type.equals("dir")) {
                toqueue.push(name);
              } else if (!dirsonly) {
                String entry = new String("");

                if (dolong) {
                  entry += de.get("type")
                        +  "\t"
                        +  de.get("perm")
                        +  "\t"
                        +  de.get("size")
                        +  "\t"
                        +  de.get("modify")
                        +  "\t";
                }

                // A matching file prints as prefix plus name; for example, dir "data/" and name
                // "run.log" give "data/run.log".
                message.add( entry + dir + name );
              }
            }
          }

          while (!toqueue.empty()) {
            // Each matched directory becomes a new work item whose prefix ends in '/'. It
            // continues with newpath, which is "" when the glob was the last component; that lists
            // the directory's contents.
            dirs.push(dir+((String)toqueue.pop())+"/");
            paths.push(newpath);
            starflags.push(starflag);
          }
        }
      }

      // Every line ends in a newline; an empty result gives "", which reportSuccess prints as an
      // empty message block.
      for (String item : (Vector<String>)message) {
        listing.append(item);
        listing.append("\n");
      }

    } finally {
      debugExit();
    }

    return listing.toString();
  }

  /**
   * Creates one remote directory through the client; any server error is wrapped and thrown.
   */
  protected void cmd_mkdir(String path) throws GridFTPCommandException {
    debugEnter();

    try {
      debugMsg("GridFTPCommand::cmd_mkdir('"+path+"')");

      try {
        this.ftpclient.makeDir(path);
      } catch (Exception e) {
        debugExit();
        throw new GridFTPCommandException("Error running makeDir command", e);
      }

    } finally {
      debugExit();
    }
  }

  /**
   * Deletes one remote file; directories go through cmd_rmdir or cmd_rmdir_recursive instead.
   */
  protected void cmd_rm(String path) throws GridFTPCommandException {
    debugEnter();

    try {
      debugMsg("GridFTPCommand::cmd_rm('"+path+"')");

      try {
        this.ftpclient.deleteFile(path);
      } catch (Exception e) {
        debugExit();
        throw new GridFTPCommandException("Error running deleteFile command", e);
      }
    } finally {
      debugExit();
    }
  }

  /*
   * Delete a remote directory.  Only deletes empty directories (otherwise an
   * exception will be thrown).
   *
   * @param path the directory to be deleted.
   */
  protected void cmd_rmdir(String path) throws GridFTPCommandException {
    debugEnter();

    try {
      debugMsg("GridFTPCommand::cmd_rmdir('"+path+"')");

      try {
        this.ftpclient.deleteDir(path);
      } catch (Exception e) {
        debugExit();
        throw new GridFTPCommandException("Error running deleteDir command", e);
      }

    } finally {
      debugExit();
    }
  }

  /*
   * Handles cmd_rmdir_recursive (rm -r).  cmd_rm doesn't have to be
   * this complicated, since it doesn't have to worry about listing
   * directories.
   *
   * @param path the directory to be deleted.
   */
  protected void cmd_rmdir_recursive(String path) throws GridFTPCommandException {
    debugEnter();

    try {
      debugMsg("GridFTPCommand::cmd_rmdir_recursive('"+path+"')");

      Stack dirs = new Stack();
      Stack toattempt = new Stack();
      dirs.push(path);
      toattempt.push(path);

      while (!toattempt.empty()) {

        // get next directory to work on
        String dir = (String)toattempt.pop();

        // get list of items in dir
        Vector mlsd = doMlsd(dir); // this function throws exception

        Stack newdirs = new Stack();
        //  - for dir in itemlist: dirs.push + toattempt.push
        for (int i = 0; i < mlsd.size(); i++) {
          MlsxEntry entry = (MlsxEntry)mlsd.elementAt(i);

          // Child paths are built by string joining with '/', so they stay relative or absolute as
          // the argument was.
          String pathstr = dir + "/" + entry.getFileName();
          if (!entry.getFileName().equals(".") &&
              !entry.getFileName().equals(".."))
          {
            String type = entry.get("type");
            // Entries whose type is neither "dir" nor "file" are neither deleted nor walked into.
            if (type.equals("dir")) {
              newdirs.push(pathstr);
              dirs.push(pathstr);
            } else if (type.equals("file")) {
              // delete the file:
              debugMsg("}-> GridFTPClient::deleteFile('"+pathstr+"')");
              try {
                this.ftpclient.deleteFile(pathstr);
              } catch (Exception e) {
                debugExit();
                throw new GridFTPCommandException("Error deleting file '"+pathstr+"'", e);
              }
            }
          }
        }

        // Reversed through newdirs so subdirectories are visited in listing order.
        while (!newdirs.empty())
          toattempt.push(newdirs.pop());

      }

      while (!dirs.empty()) {

        String dir = (String)dirs.pop();

        debugMsg("}-> GridFTPClient::deleteDir('"+dir+"')");
        try {
          this.ftpclient.deleteDir(dir);
        } catch (Exception e) {
          debugExit();
          throw new GridFTPCommandException("Error running deleteDir command", e);
        }

      }

    } finally {
      debugExit();
    }
  }

  /**
   * A local directory is first offered as a compressed tar stream; when the server lacks the popen
   * driver, the code reconnects and uses the file-by-file walk below. A single local file always
   * takes the walk, which then runs one put.
   */
  protected void cmd_put(String localfile, String remotefile)
    throws GridFTPCommandException
  {
    debugEnter();

    try {
      debugMsg("GridFTPCommand::cmd_put('"+localfile+"', '"+remotefile+"')");

      File local = new File(localfile);
      if (local.isDirectory()) {

        boolean dofallback = false;
        ExecutorService executor = null;
        try {

          // The tar transfer opens its own connection from the stored host, port and credential.
          // After it succeeds, the method returns with ftpclient null, and the next run's
          // checkConnection reconnects.
          this.disconnect();
          TwoPartyTarClientFactoryImpl factory = new TwoPartyTarClientFactoryImpl();
          TwoPartyTarTransfer tar = new TwoPartyTarTransfer(factory,
                                                            this.gridftphost,
                                                            this.gridftpport,
                                                            this.credential);
          // dofallback becomes true only when the server lacks popen support. An error during
          // the tar attempt is thrown, not retried file by file.
          if (tar.isPopenDriverSupported()) {
            debugMsg("| Server claims popen support.  Attempting tar-stream upload...");

            PipedOutputStream pos = new PipedOutputStream();
            // Piped streams need writer and reader on different threads, so the tar producer runs
            // on the executor while this thread uploads.
            PipedInputStream pis = new PipedInputStream(pos);

            executor = Executors.newSingleThreadExecutor();
            executor.execute(new TarToPipeRunnable(localfile, pos, new CompressTar()));

            // As on download, a relative target is taken from the directory last set by cd.
            String remdst = remotefile;
            // Example: curdir "/home/u" and remotefile "backup" give "/home/u/backup".
            if (remdst.charAt(0) != '/' && this.curdir != null)
              remdst = this.curdir + "/" + remotefile;

            debugMsg("}-> TwoPartyTarTransfer::uploadTarFromPipe('"+remdst+"', pipeIn, pipeOut)");
            tar.uploadTarFromPipe(remdst, pis, pos);
          } else {
            dofallback = true;
          }

        } catch (Exception e) {
          throw new GridFTPCommandException("Error attempting tar stream upload", e);
        } finally {
          // shutdownNow interrupts the producer if the upload ended early or failed.
          if (executor != null)
            executor.shutdownNow();
        }

        if (!dofallback)
          return;

        debugMsg("| Server does not support popen.  Attempting normal upload...");
        this.checkConnection();
      }

      // Parallel stacks pair each local File with the remote path it maps to; they are pushed and
      // popped together.
      Stack dirs = new Stack();
      Stack mirrordirs = new Stack();

      dirs.push(local);

      // check if mirror location is dir. if so, mirrordir = mirrordir/local.
      debugMsg("}-> GridFTPClient::mlst('"+remotefile+"')");
      // An existing remote directory target receives the upload inside it under the local name.
      // For example, "put results ." becomes "./results". Otherwise, including when mlst fails,
      // remotefile is used as given.
      try {
        MlsxEntry entry = this.ftpclient.mlst(remotefile);
        if (entry.get("type").equals("dir")) {
          // user wants to mirror to existing dir
          String path = remotefile + "/" + local.getName();
          mirrordirs.push(path);
        } else {
          // for the case of mlst of a regular file
          mirrordirs.push(remotefile);
        }
      } catch (Exception e) {
        // nevermind the dir check, mirrordir doesn't exist.
        mirrordirs.push(remotefile);
      }

      while (!dirs.empty()) {
        File dir = (File)dirs.pop();
        String mirrordir = (String)mirrordirs.pop();

        // A missing local path aborts the whole put, even partway through a tree.
        if (!dir.exists())
          throw new GridFTPCommandException("cmd_put: fatal error:",
                                            new FileNotFoundException("File '"+dir.toString()+"' does not exist!"));

        // Each local directory gets a remote directory, created when mlst fails or reports a type
        // other than "dir"; its children are then queued with matching remote paths.
        if (dir.isDirectory()) {
          debugMsg("}-> GridFTPClient::mlst('"+mirrordir+"')");
          try {
            MlsxEntry entry = this.ftpclient.mlst(mirrordir);
            if (!entry.get("type").equals("dir"))
              cmd_mkdir(mirrordir);
          } catch (Exception e) {
            // dir didn't exist
            debugMsg("--ignoring this exception:");
            debugMsg(e.toString());
            cmd_mkdir(mirrordir);
          }

          String[] ls = dir.list();
          for (int i = 0; i < ls.length; i++) {
            dirs.push(new File(dir, ls[i]));
            mirrordirs.push(mirrordir + "/" + ls[i]);
          }

        } else {
          // Each file needs its own passive/active setup because every put opens a new data
          // connection.
          reset_passive();
          debugMsg("}-> GridFTPClient::put('"+dir+"' '"+mirrordir+"')");
          try {
            // The append flag is false, so the file is written as a whole rather than appended.
            this.ftpclient.put(dir, mirrordir, false);
          } catch (Exception e) {
            debugExit();
            throw new GridFTPCommandException("Error running put command", e);
          }
        }
      }

    } finally {
      debugExit();
    }
  }

  /**
   * Copies a remote file, or a remote directory via tar stream or a file-by-file walk, to the
   * local disk.
   */
  protected void cmd_get(String srcPath, String sinkPath)
    throws GridFTPCommandException
  {
    debugEnter();

    try {
      debugMsg("GridFTPCommand::cmd_get('"+srcPath+"', '"+sinkPath+"')");

      // make sure srcPath is well formed for the pwd.
      //   for example: dir1/dir2/ becomes dir1/dir2
      while (srcPath.length() > 1 && srcPath.endsWith("/")) {
        srcPath = srcPath.substring(0, srcPath.length()-1);
      }

      // if sinkPath is an existing directory, place the result inside it
      File sinkFile = new File(sinkPath);
      // Example: sinkPath "." with srcPath "data/run1" gives "./run1"; a srcPath without '/' is
      // used whole.
      if (sinkFile.exists() && sinkFile.isDirectory()) {
        int index = srcPath.lastIndexOf('/');
        if (index == -1) {
          // srcPath has no directory part
          sinkFile = new File(sinkPath + "/" + srcPath);
        } else {
          // get rid of all directories in path
          sinkFile = new File(sinkPath + "/" + srcPath.substring(index+1));
        }
      }

      // get information about the source
      MlsxEntry info = doMlst(srcPath); // this function throws exception

      // A file is fetched in one call and the method returns; a directory goes on to the tar
      // attempt.
      String type = info.get("type");

      if (type.equals("file")) {

        reset_passive();
        try {
          this.ftpclient.get(srcPath, sinkFile);
        } catch (Exception e) {
          debugExit();
          throw new GridFTPCommandException("Error getting file '"+srcPath+"' to local file '"+sinkFile.toString()+"'", e);
        }

        debugExit();
        return;

      } else if (type.equals("dir")) {

        // known cases:
        // 1. mkdir sinkFile
        // 2. mkdir sinkFile/srcPath_end
        // 3. mkdir srcPath_end
        sinkFile.mkdir();

      }

      // The same tar procedure as in cmd_put, in reverse: the server streams the tree into the
      // pipe and the executor thread unpacks it under sinkPath.
      boolean dofallback = false;
      ExecutorService executor = null;
      try {

        this.disconnect();
        TwoPartyTarClientFactoryImpl factory = new TwoPartyTarClientFactoryImpl();
        TwoPartyTarTransfer tar = new TwoPartyTarTransfer(factory,
                                                          this.gridftphost,
                                                          this.gridftpport,
                                                          this.credential);
        if (tar.isPopenDriverSupported()) {
          debugMsg("| Server claims popen support.  Attempting tar-stream upload...");

          PipedOutputStream pos = new PipedOutputStream();
          PipedInputStream pis = new PipedInputStream(pos);

          executor = Executors.newSingleThreadExecutor();
          // submit returns a Future so this thread can wait for the unpacking; a failure on that
          // thread surfaces from untar.get() and is wrapped below.
          Future untar = executor.submit(new UntarFromPipeRunnable(pis, sinkPath, new CompressUntar()));

          String remsrc = srcPath;
          // Example: curdir "/home/u" and srcPath "data" give "/home/u/data".
          if (remsrc.charAt(0) != '/' &&
              this.curdir != null)
          {
            remsrc = this.curdir + "/" + srcPath;
          }

          debugMsg("}-> TwoPartyTarTransfer::downloadTarToPipe('"+remsrc+"', pipeOut)");
          tar.downloadTarToPipe(remsrc, pos);
          // The whole tree is on disk before the command reports.
          untar.get();
        } else {
          dofallback = true;
        }

      } catch (Exception e) {
        throw new GridFTPCommandException("Error attempting tar stream download", e);
      } finally {
        if (executor != null)
          executor.shutdownNow();
      }

      // A completed tar download returns with ftpclient null; the next command reconnects.
      if (!dofallback)
        return;

      debugMsg("| Server does not support popen.  Attempting normal download...");
      this.checkConnection();

      // Parallel stacks pair each remote directory with the local directory that receives it,
      // walked depth-first.
      Stack dirsrc = new Stack();
      dirsrc.push(srcPath);

      Stack dirsink = new Stack();
      dirsink.push(sinkFile);

      while (!dirsrc.empty()) {

        // set current source and sink dirs
        String sd = (String)dirsrc.pop();
        File fd = (File)dirsink.pop();

        // get list of items in source dir
        Vector mlsd = doMlsd(sd); // this function throws exception

        for (int i = 0; i < mlsd.size(); i++) {
          MlsxEntry entry = (MlsxEntry)mlsd.elementAt(i);

          if (!entry.getFileName().equals(".") &&
              !entry.getFileName().equals(".."))
          {
            File fd_de = new File(fd, entry.getFileName());
            // Entry names that resolve outside the current local directory, such as one holding
            // "../", are traced and skipped instead of written.
            if (!isWithinDir(fd, fd_de)) {
              debugMsg("--skipping entry outside local directory: '"+entry.getFileName()+"'");
              continue;
            }
            type = entry.get("type");
            if (type.equals("dir")) {
              // mkdir's result is not checked; a failure shows up when files inside are fetched.
              fd_de.mkdir();
              dirsrc.push(sd + "/" + entry.getFileName());
              dirsink.push(fd_de);
            } else if (type.equals("file")) {
              String sname = sd + "/" + entry.getFileName();
              debugMsg("}-> GridFTPClient::get('"+sname+"', '"+fd_de.toString()+"')");
              reset_passive();
              try {
                this.ftpclient.get(sname, fd_de);
              } catch (Exception e) {
                debugExit();
                throw new GridFTPCommandException("Error getting file '"+sname+"' to local file '"+fd_de.toString()+"'", e);
              }
            }
          }
        }
      }

    } finally {
      debugExit();
    }
  }

  /**
   * Compares canonical paths, so "." and ".." and links are resolved first. The separator is
   * appended so "/tmp/a" does not accept "/tmp/ab/x", and the directory itself is not counted as
   * inside. An IOException counts as outside.
   */
  private static boolean isWithinDir(File dir, File child) {
    try {
      String base = dir.getCanonicalPath();
      if (!base.endsWith(File.separator))
        base += File.separator;
      return child.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Options are recognized only until "--". Any argument not starting with "--", and every
   * argument after "--", is positional. An unknown "--" option exits with status 1.
   */
  public static void main(String[] args) throws GridFTPCommandException {
    boolean dodebug = false;
    boolean noprompt = false;

    int processed = 0;
    boolean known = true;
    // Sized to args.length so it can hold every positional argument; only the first four are used.
    String[] door = new String[args.length];

    for (int i = 0; i < args.length; i++) {
      String arg = args[i];

      if (!known || !(arg.startsWith("--"))) {

        // any arguments are assumed to be part of the door
        door[processed++] = args[i];

      } else if (arg.equals("--")) {

        // end of options
        known = false;
        continue;

      } else if (arg.equals("--debug")) {

        dodebug = true;

      } else if (arg.equals("--noprompt")) {

        noprompt = true;

      } else {

        System.err.println("Unrecognized option: "+arg);
        System.exit(1);

      }
    }

    // The four positional arguments are the MyProxy host and port, then the GridFTP host and port;
    // parseInt throws on a non-numeric port.
    if (processed < 4) {
      System.err.println("Not enough arguments!");
      System.err.println("Usage:");
      System.err.println("  GridFTPCommand [--debug] myproxyhost myproxyport griftphost gridftpport");
      System.exit(1);
    }

    String mpu = System.getenv("MYPROXY_USER");
    String mpp = System.getenv("MYPROXY_PWD");

    GridFTPCommand gc = new GridFTPCommand();
    if (dodebug)
      gc.debugOn();
    gc.connectParams(door[0], Integer.parseInt(door[1]),
                     door[2], Integer.parseInt(door[3]),
                     mpu, mpp);
    // Runs before connect so that the MyProxy and GridFTP connections made there use it.
    LocalCredentialHelper.useTls12();
    gc.connect();

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    while (true) {
      String line = "";
      String[] args2 = null;

      try {
        // --noprompt suppresses "> " so another program can read stdout as pure protocol output.
        if (!noprompt) {
          System.out.print("> ");
          System.out.flush();
        }
        line = in.readLine();
      } catch (IOException ioe) {
        break;
      }

      // End of input, like a read error, leaves the loop and disconnects.
      if (line == null) {
        break;
      }

      args2 = line.split("\\s+");

      // Blank lines, and lines whose leading whitespace makes the first token empty, are skipped
      // without output.
      if (args2.length == 0 ||
          args2[0].equals("")) {
        continue;
      }

      // exit ends the process at once, without disconnect.
      if (args2[0].equals("exit")) {
        System.exit(0);
      }

      gc.run(args2);
    }

    gc.disconnect();
  }

}
