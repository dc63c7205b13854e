package org.birncommunity.gridftp.tar;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.globus.ftp.DataSinkStream;
import org.globus.ftp.DataSourceStream;
import org.globus.ftp.GridFTPClient;
import org.globus.ftp.exception.ServerException;
import org.ietf.jgss.GSSCredential;

/**
 * Moves a whole directory between this side and a GridFTP server as one gzip-compressed tar
 * stream. The server's popen driver runs tar on its side: "SITE SETDISKSTACK popen:argv=#tar#..."
 * replaces its file driver, so that the next RETR reads tar's output and the next STOR feeds tar's
 * input, whatever path they name. Each call works on a client of its own, in the login directory,
 * so a relative path is taken from there.
 */
public class TwoPartyTarTransfer {
    protected TwoPartyTarClientFactoryImpl factory;
    protected String host;
    protected int port;
    protected GSSCredential credential;

    public TwoPartyTarTransfer(TwoPartyTarClientFactoryImpl factory, String host, int port, GSSCredential credential) {
        this.factory = factory;
        this.host = host;
        this.port = port;
        this.credential = credential;
    }

    /** Whether the server allows popen for tar: it answers 250 to the stack, 500 where it does not. */
    public boolean isPopenDriverSupported() throws Exception {
        GridFTPClient client = factory.createClient(host, port, credential);
        try {
            client.site("SETDISKSTACK popen:argv=#tar#--version");
            return true;
        } catch (ServerException e) {
            return false;
        } finally {
            client.close();
        }
    }

    /** Sends the stream read from the pipe to the server, whose tar unpacks it into remoteDir. */
    public void uploadTarFromPipe(String remoteDir, PipedInputStream in, PipedOutputStream out) throws Exception {
        GridFTPClient client = factory.createClient(host, port, credential);
        try {
            String dir = absolute(client, remoteDir);
            client.site("SETDISKSTACK popen:argv=#tar#xzf#-#-C#" + dir + ",ordering");
            client.setPassive();
            client.setLocalActive();
            client.put(dir, new DataSourceStream(in), null);
        } catch (Exception e) {
            // stops the writer of the pipe, which nothing reads any more
            out.close();
            throw e;
        } finally {
            client.close();
        }
    }

    /** Has the server's tar pack remoteDir and writes that stream into the pipe, closing it at the end. */
    public void downloadTarToPipe(String remoteDir, PipedOutputStream out) throws Exception {
        GridFTPClient client = factory.createClient(host, port, credential);
        try {
            String dir = absolute(client, remoteDir);
            int slash = dir.lastIndexOf('/');
            String parent = slash == 0 ? "/" : dir.substring(0, slash);
            client.site("SETDISKSTACK popen:argv=#tar#czf#-#-C#" + parent + "#" + dir.substring(slash + 1));
            client.setPassive();
            client.setLocalActive();
            client.get(dir, new DataSinkStream(out), null);
        } finally {
            out.close();
            client.close();
        }
    }

    /** The absolute form of a directory path, as the server resolves it. */
    protected String absolute(GridFTPClient client, String dir) throws Exception {
        client.changeDir(dir);
        String path = client.getCurrentDir();
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
