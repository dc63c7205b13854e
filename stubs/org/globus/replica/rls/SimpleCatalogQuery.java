// Stand-in for the RLS client library (neither it nor an RLS server can be had here).
package org.globus.replica.rls;

/** A query of the catalog's mappings by logical name, or by a pattern of names with * and ?. */
public class SimpleCatalogQuery {
    public static final String queryMappingsByLogicalName = "queryMappingsByLogicalName";
    public static final String queryMappingsByLogicalNamePattern = "queryMappingsByLogicalNamePattern";

    /** Which part of the results to return. */
    public static class OffsetLimit {
        public int offset;
        public int reslimit;
    }

    protected String type;
    protected String param;
    protected OffsetLimit offsetLimit;

    public SimpleCatalogQuery(String type, String param, OffsetLimit offsetLimit) {
        this.type = type;
        this.param = param;
        this.offsetLimit = offsetLimit;
    }

    public String getType() {
        return type;
    }

    public String getParam() {
        return param;
    }

    public OffsetLimit getOffsetLimit() {
        return offsetLimit;
    }
}
