/*
 * Runs RLSCommand in a child JVM against a local replica location service, feeding commands on
 * standard input. Standard output shows a "> " prompt before each reply block, and debug traces go
 * to standard error. Credentials come from MyProxy when the environment names a user, else from
 * the local proxy file; the last test checks that without one the program stops.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RLSCommandTest {

    /** Runs RLSCommand with the trusted CA, the given local proxy and the arguments before the servers. */
    static Programs.Result rls(String commands, Map<String, String> environment, String proxy, String... flags) throws Exception {
        // JVM options first, then the main class and flags, then the MyProxy host and port and the
        // service URL.
        List<String> args = new ArrayList<>(List.of(Programs.CERT_DIR, proxy, "RLSCommand"));
        args.addAll(List.of(flags));
        args.addAll(List.of("localhost", Programs.MYPROXY_PORT, "rls://localhost:39281"));
        return Programs.run(commands, environment, args.toArray(new String[0]));
    }

    @Test
    void mapsNamesToTargetsWithAMyProxyCredential() throws Exception {
        // "exit" ends the session, so the query after it never runs and the output ends with a
        // bare prompt; the quoted target keeps its space without the quotes.
        Programs.Result result = rls("create lfn1 gsiftp://a/1\nadd lfn1 gsiftp://b/1\ncreate lfn2 'with space'\n"
            + "create other x\nquery lfn1\nwildquery lfn?\nwildquery *th*\ndelete lfn1 gsiftp://a/1\nquery lfn1\n"
            + "deleteall lfn1\nquery lfn1\nwildquery *\nexit\nquery lfn2\n", Programs.MYPROXY, Programs.PROXY);
        // wildquery matches logical names, so "*th*" finds "other", and "*" after deleteall finds
        // only lfn2 and other.
        assertEquals(0, result.code(), result.err());
        assertEquals("> SUCCESS\n> SUCCESS\n> SUCCESS\n> SUCCESS\n"
            + "> SUCCESS\nSTART MESSAGE\nlfn1\tgsiftp://a/1\nlfn1\tgsiftp://b/1\nEND MESSAGE\n"
            + "> SUCCESS\nSTART MESSAGE\nlfn1\tgsiftp://a/1\nlfn1\tgsiftp://b/1\nlfn2\twith space\nEND MESSAGE\n"
            + "> SUCCESS\nSTART MESSAGE\nother\tx\nEND MESSAGE\n"
            + "> SUCCESS\n> SUCCESS\nSTART MESSAGE\nlfn1\tgsiftp://b/1\nEND MESSAGE\n"
            + "> SUCCESS\n> SUCCESS\nSTART MESSAGE\nEND MESSAGE\n"
            + "> SUCCESS\nSTART MESSAGE\nlfn2\twith space\nother\tx\nEND MESSAGE\n> ", result.out());
    }

    @Test
    void helpAndDebugWithTheLocalProxy() throws Exception {
        // Debug traces must appear only for commands between "debug on" and "debug off".
        Programs.Result result = rls("help\ndebug on\ncreate a b\ndeleteall a\ncreate c d\ndebug off\ncreate e f\n", Map.of(), Programs.PROXY);
        assertEquals(0, result.code(), result.err());
        assertTrue(result.out().startsWith("> SUCCESS\nSTART MESSAGE\nCommands:\n debug [on|off]\n"), result.out());
        assertTrue(result.out().endsWith("deleteall <logicalName>\nEND MESSAGE\n> SUCCESS\nSTART MESSAGE\n"
            + "Debugging turned on\nEND MESSAGE\n> SUCCESS\n> SUCCESS\n> SUCCESS\n> SUCCESS\nSTART MESSAGE\nDebugging turned off\nEND MESSAGE\n> SUCCESS\n> "));
        // Traces go to standard error, each prefixed "| ".
        assertTrue(result.err().contains("| DEBUG: RLSCommand::cmd_create('a', b')\n"), result.err());
        assertTrue(result.err().contains("\n| DEBUG: RLSCommand::cmd_create('c', d')\n"), result.err());
        assertTrue(!result.err().contains("'e'"), result.err());
        // The --debug flag traces the connection; with no MyProxy variables the last two values
        // print as null.
        assertEquals("DEBUG: RLSCommand::connect('localhost', " + Programs.MYPROXY_PORT + ", 'null', 'null')\n",
                     rls("exit\n", Map.of(), Programs.PROXY, "--debug").err());
    }

    @Test
    void reportsEachErrorAsAFailure() throws Exception {
        // After "create a 1" succeeds, the next four commands hit the service's error codes 1 to 4
        // in turn.
        Programs.Result result = rls("debug\ndebug maybe\ncreate a\nadd a\nquery\nwildquery\ndelete a\ndeleteall\nfly\n"
            + "create a 1\ncreate a 2\nadd b 1\nadd a 1\ndelete a 2\n", Programs.MYPROXY, Programs.PROXY);
        String[] messages = { "'debug' command requires one argument ('on' or 'off')!", "'debug' command requires one argument",
            "Wrong number of arguments to 'create'!", "Wrong number of arguments to 'add'!", "Not enough arguments to 'query'!",
            "Wrong number of arguments to 'wildquery'!", "Wrong number of arguments to 'delete'!",
            "Wrong number of arguments to 'deleteall'!", "Unsupported command 'fly'", null,
            "Error adding mapping to RLS:\n'a' -> '2': logical name already exists (RC 1)",
            "Error adding mapping to RLS:\n'b' -> '1': logical name does not exist (RC 2)",
            "Error adding mapping to RLS:\n'a' -> '1': mapping already exists (RC 3)",
            "Error removing mapping from RLS:\n'a' -> '2': mapping does not exist (RC 4)" };
        // Splitting on prompts at line start leaves the text before the first prompt at index 0,
        // hence the i + 1 below.
        String[] replies = result.out().split("(?m)^> ");
        for (int i = 0; i < messages.length; i++)
            assertTrue(messages[i] == null ? replies[i + 1].equals("SUCCESS\n")
                       : replies[i + 1].startsWith("FAILURE\nSTART MESSAGE\n") && replies[i + 1].contains(messages[i]), replies[i + 1]);
    }

    @Test
    void stopsWhenItHasNoCredential() throws Exception {
        // A wrong MyProxy password must end the program with a nonzero code and an authentication
        // error.
        Programs.Result wrong = rls("", Map.of("MYPROXY_USER", "testuser", "MYPROXY_PWD", "wrongpass"), Programs.PROXY);
        assertNotEquals(0, wrong.code());
        assertTrue(wrong.err().contains("Error connecting or authenticating to myproxy"), wrong.err());
        // Without MyProxy variables, a missing proxy file must be reported as a local credential
        // error.
        Programs.Result missing = rls("", Map.of(), "-DX509_USER_PROXY=/nonexistent");
        assertNotEquals(0, missing.code());
        assertTrue(missing.err().contains("Error getting local credential"), missing.err());
        // With too few arguments the program exits with code 1.
        assertEquals(1, Programs.run("", Map.of(), "RLSCommand", "localhost", "17512").code());
    }
}
