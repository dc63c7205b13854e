package org.birncommunity.gridftp.tar;

import org.globus.ftp.GridFTPClient;
import org.globus.ftp.Session;
import org.ietf.jgss.GSSCredential;

/** Makes authenticated GridFTP clients, in binary stream mode, for the tar transfers. */
public class TwoPartyTarClientFactoryImpl {

    public GridFTPClient createClient(String host, int port, GSSCredential credential) throws Exception {
        GridFTPClient client = new GridFTPClient(host, port);
        client.authenticate(credential);
        client.setType(Session.TYPE_IMAGE);
        client.setMode(Session.MODE_STREAM);
        return client;
    }
}
