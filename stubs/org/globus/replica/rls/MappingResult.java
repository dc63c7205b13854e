// Stand-in for the RLS client library (neither it nor an RLS server can be had here).
package org.globus.replica.rls;

/** A mapping with the result code of an operation on it: 0, or one of the failure codes. */
public class MappingResult extends Mapping {
    public static final int RC_OK = 0;
    public static final int RC_LFN_EXISTS = 1;
    public static final int RC_LFN_NOT_FOUND = 2;
    public static final int RC_MAPPING_EXISTS = 3;
    public static final int RC_MAPPING_NOT_FOUND = 4;
    static final String[] REASONS = { "ok", "logical name already exists", "logical name does not exist",
                                      "mapping already exists", "mapping does not exist" };

    protected int rc;

    public MappingResult(String logical, String target, int rc) {
        super(logical, target);
        this.rc = rc;
    }

    public int getRC() {
        return rc;
    }

    public String toString() {
        return "'" + logical + "' -> '" + target + "': " + REASONS[rc] + " (RC " + rc + ")\n";
    }
}
