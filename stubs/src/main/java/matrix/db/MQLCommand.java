// Stand-in for the PLM server's API, not the server: one command sent to the server.
package matrix.db;

import matrix.util.MatrixException;

public class MQLCommand {

    private String result = "";

    public void executeCommand(Context context, String command, String[] args) throws MatrixException {
        result = context.answer(command, args);
    }

    public String getResult() {
        return result;
    }
}
