// Stand-in for the RLS client library (neither it nor an RLS server can be had here).
package org.globus.replica.rls;

import java.util.List;

/** The answer to a query: a result code and the MappingResults found. */
public class Results {
    protected int rc;
    protected List batch;

    public Results(int rc, List batch) {
        this.rc = rc;
        this.batch = batch;
    }

    public int getRC() {
        return rc;
    }

    public List getBatch() {
        return batch;
    }
}
