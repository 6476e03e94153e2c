// Stand-in for the PLM server's API, not the server: a business object, whose actions are sent
// to the server as commands.
package matrix.db;

import matrix.util.MatrixException;

public class BusinessObject {

    private final String object;

    public BusinessObject(String id) {
        object = id;
    }

    public BusinessObject(String type, String name, String revision, String vault) {
        object = type + " " + name + " " + revision + " in " + vault;
    }

    public void open(Context context) throws MatrixException {
        act(context, "open");
    }

    public void reserve(Context context, String comment) throws MatrixException {
        act(context, "reserve");
    }

    public void update(Context context) throws MatrixException {
        act(context, "update");
    }

    public void close(Context context) throws MatrixException {
        act(context, "close");
    }

    private void act(Context context, String verb) throws MatrixException {
        context.answer(verb + " businessobject " + object);
    }
}
