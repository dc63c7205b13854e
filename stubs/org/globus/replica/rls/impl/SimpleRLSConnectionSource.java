// Stand-in for the RLS client library (neither it nor an RLS server can be had here): instead of
// connecting to a server, it opens the catalog that this process holds for the URL.
package org.globus.replica.rls.impl;

import java.util.HashMap;
import java.util.Map;

import org.globus.replica.rls.LocalReplicaCatalog;
import org.globus.replica.rls.RLSConnection;
import org.globus.replica.rls.RLSException;
import org.globus.util.GlobusURL;
import org.ietf.jgss.GSSCredential;

public class SimpleRLSConnectionSource {
    static final Map<String, LocalReplicaCatalog> catalogs = new HashMap<String, LocalReplicaCatalog>();

    public RLSConnection connect(GlobusURL url, GSSCredential credential) throws RLSException {
        if (!url.getProtocol().equals("rls") && !url.getProtocol().equals("rlsn"))
            throw new RLSException("Not an RLS URL: " + url.getURL());
        if (credential == null)
            throw new RLSException("No credential to connect with");
        return new RLSConnection(catalogs.computeIfAbsent(url.getURL(), u -> new LocalReplicaCatalog()));
    }
}
