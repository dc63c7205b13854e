// Stand-in for the RLS client library (neither it nor an RLS server can be had here).
package org.globus.replica.rls;

/** A logical name and one of its targets. */
public class Mapping {
    protected String logical;
    protected String target;

    public Mapping(String logical, String target) {
        this.logical = logical;
        this.target = target;
    }

    public String getLogical() {
        return logical;
    }

    public String getTarget() {
        return target;
    }
}
