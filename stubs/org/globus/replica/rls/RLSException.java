// Stand-in for the RLS client library (neither it nor an RLS server can be had here).
package org.globus.replica.rls;

public class RLSException extends Exception {
    static final long serialVersionUID = 0;

    public RLSException(String message) {
        super(message);
    }
}
