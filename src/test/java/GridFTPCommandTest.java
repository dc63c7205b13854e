/*
 * Drives GridFTPCommand in a child JVM, feeding commands on standard input, against two local
 * GridFTP servers, one offering tar over popen and one without it. With --debug the standard
 * output is a run of SUCCESS or FAILURE blocks, one per command except the final exit, which
 * replies splits apart. The same transfer script runs on both servers, and the standard error
 * shows which transfer path was taken.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GridFTPCommandTest {

    /** Runs the commands, one a line, with --debug; its output then splits into one reply a command. */
    static Programs.Result ftp(String port, Map<String, String> environment, String proxy, String... commands) throws Exception {
        // The certificate directory and proxy are JVM options before the main class; then come the
        // MyProxy host and port and the GridFTP host and port.
        Programs.Result result = Programs.run(String.join("\n", commands) + "\n", environment, Programs.CERT_DIR, proxy,
            "GridFTPCommand", "--debug", "--noprompt", "localhost", Programs.MYPROXY_PORT, "localhost", port);
        assertEquals(0, result.code(), result.err());
        // One reply fewer than commands, because the last command, exit, prints none.
        assertEquals(commands.length - 1, replies(result).length, result.out());
        return result;
    }

    static String[] replies(Programs.Result result) {
        // The lookahead splits before each line that is just SUCCESS or FAILURE and keeps that
        // word in its reply: "SUCCESS\nSUCCESS\nSTART MESSAGE..." gives "SUCCESS\n" and
        // "SUCCESS\nSTART MESSAGE...".
        return result.out().split("(?m)^(?=SUCCESS$|FAILURE$)");
    }

    static String message(String... lines) {
        return "SUCCESS\nSTART MESSAGE\n" + String.join("", lines) + "END MESSAGE\n";
    }

    /** put and get of a file and a directory, listings and removal, on one server. */
    static void transfers(String port, Map<String, String> environment, String proxy, String path) throws Exception {
        // Local layout: tree with a.txt and sub/b.txt to upload, f.txt, and back and back/f2 as
        // download targets.
        Path local = Files.createTempDirectory("local");
        Files.createDirectories(local.resolve("tree/sub"));
        Files.writeString(local.resolve("tree/a.txt"), "a\n");
        Files.writeString(local.resolve("tree/sub/b.txt"), "b\n");
        Files.writeString(local.resolve("f.txt"), "f\n");
        Files.createDirectories(local.resolve("back/f2"));
        // A fresh remote directory name keeps runs apart on the shared server.
        String work = "w" + System.nanoTime();
        // Replies by index: 0 mkdir, 1 cd, 2 and 3 put, 4 pwd, 5 mkdir, 6 put into sub, 7 to 11
        // listings, 12 to 14 get, 15 to 17 removals, 18 ls, 19 cd, 20 rmdir; exit has none.
        Programs.Result result = ftp(port, environment, proxy, "mkdir " + work, "cd " + work, "put " + local + "/f.txt",
            "put " + local + "/tree", "pwd", "mkdir sub", "put " + local + "/tree sub", "ls", "ls -l sub", "ls f.txt",
            "ls */*", "ls -l sub/tree/sub/b.txt", "get tree " + local + "/back", "get f.txt " + local + "/back",
            "get sub/tree " + local + "/back/f2", "rm f.txt", "rm -r sub", "rm -r tree", "ls", "cd ..", "rmdir " + work, "exit");
        assertTrue(result.err().contains("| Server " + path), result.err());
        String[] replies = replies(result);
        // These are the commands that print no message.
        for (int i : new int[] { 0, 1, 2, 3, 5, 6, 12, 13, 14, 15, 16, 17, 19, 20 })
            assertEquals("SUCCESS\n", replies[i], replies[i]);
        assertTrue(replies[4].matches("SUCCESS\nSTART MESSAGE\n/.*/" + work + "\nEND MESSAGE\n"), replies[4]);
        assertEquals(message("f.txt\n", "sub\n", "tree\n"), sorted(replies[7]));
        // A long listing line is type, an owner word, size, a 14-digit timestamp and the name.
        assertTrue(replies[8].matches("SUCCESS\nSTART MESSAGE\ndir\t\\w+\t\\d+\t\\d{14}\ttree\nEND MESSAGE\n"), replies[8]);
        assertEquals(message("f.txt\n"), replies[9]);
        assertEquals(message("f.txt\n", "sub/tree/a.txt\n", "sub/tree/sub\n", "tree/a.txt\n", "tree/sub/b.txt\n"), sorted(replies[10]));
        // The size 2 is the two bytes of "b\n".
        assertTrue(replies[11].matches("SUCCESS\nSTART MESSAGE\nfile\t\\w+\t2\t\\d{14}\tsub/tree/sub/b.txt\nEND MESSAGE\n"), replies[11]);
        assertEquals(message(), replies[18]);
        assertEquals("a\n", Files.readString(local.resolve("back/tree/a.txt")));
        assertEquals("b\n", Files.readString(local.resolve("back/tree/sub/b.txt")));
        assertEquals("f\n", Files.readString(local.resolve("back/f.txt")));
        // Getting a directory into an existing local directory puts it underneath, here as
        // back/f2/tree.
        assertEquals("b\n", Files.readString(local.resolve("back/f2/tree/sub/b.txt")));
    }

    @Test
    void transfersByTarStreamWithAMyProxyCredential() throws Exception {
        // The MYPROXY environment makes the credential come from MyProxy; this port's server takes
        // the tar-stream path.
        transfers(Programs.GRIDFTP_POPEN_PORT, Programs.MYPROXY, Programs.PROXY, "claims popen support.  Attempting tar-stream upload...");
    }

    @Test
    void transfersFileByFileWithTheLocalProxy() throws Exception {
        transfers(Programs.GRIDFTP_PLAIN_PORT, Map.of(), Programs.PROXY, "does not support popen.  Attempting normal upload...");
    }

    @Test
    void reportsEachErrorAsAFailure() throws Exception {
        String work = "e" + System.nanoTime();
        // Replies line up with messages by index; after the removal, the last command "ls ?*" must
        // give an empty message.
        String[] replies = replies(ftp(Programs.GRIDFTP_PLAIN_PORT, Map.of(), Programs.PROXY, "ls a b c", "ls a b", "pwd x", "cd",
            "mkdir", "rm a b", "rm", "rmdir", "put", "get a b c", "fly", "ls nothere", "mkdir " + work, "mkdir " + work + "/d",
            "rmdir " + work, "put /nothere/x " + work, "rm -r " + work, "ls ?*", "exit"));
        String[] messages = { "Too many arguments to 'ls'!", "Too many arguments to 'ls'!", "Too many arguments to 'pwd'",
            "Not enough arguments to 'cd'!", "Not enough arguments to 'mkdir'!", "rm requires one argument!",
            "rm (or rm -r) requires one argument!", "rmdir requires one argument!", "put requires one or two arguments!",
            "get requires one or two arguments!", "Unsupported command 'fly'", "Error listing file 'nothere'", null, null,
            "Error running deleteDir command", "File '/nothere/x' does not exist!", null };
        for (int i = 0; i < messages.length; i++)
            assertTrue(messages[i] == null ? replies[i].equals("SUCCESS\n")
                       : replies[i].startsWith("FAILURE\nSTART MESSAGE\n") && replies[i].contains(messages[i]), replies[i]);
        assertEquals(message(), replies[messages.length]);
        // With a missing argument the program exits with code 1.
        assertEquals(1, Programs.run("", Map.of(), "GridFTPCommand", "localhost", "1", "localhost").code());
    }

    /** A message's lines in order, so that listings compare whatever order the server gives. */
    static String sorted(String reply) {
        // Drops the fixed header and trailer before sorting the lines.
        String[] lines = reply.substring("SUCCESS\nSTART MESSAGE\n".length(), reply.length() - "END MESSAGE\n".length()).split("\n");
        java.util.Arrays.sort(lines);
        return message(String.join("\n", lines) + "\n");
    }
}
