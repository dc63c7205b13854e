// Stand-in for the RLS client library (neither it nor an RLS server can be had here).
package org.globus.replica.rls;

/** A connection to one catalog. */
public class RLSConnection {
    protected LocalReplicaCatalog catalog;

    public RLSConnection(LocalReplicaCatalog catalog) {
        this.catalog = catalog;
    }

    public LocalReplicaCatalog catalog() {
        return catalog;
    }

    public void close() throws RLSException {
        catalog = null;
    }
}
