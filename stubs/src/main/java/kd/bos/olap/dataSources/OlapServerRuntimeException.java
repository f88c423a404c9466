// Stand-in for the host platform: an error reported by the OLAP server.
package kd.bos.olap.dataSources;

public class OlapServerRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OlapServerRuntimeException(String message) {
        super(message);
    }

    public OlapServerRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
