// Stand-in for the PLM server's API, not the server: the error that a server command raises.
package matrix.util;

public class MatrixException extends Exception {

    public MatrixException(String message) {
        super(message);
    }
}
