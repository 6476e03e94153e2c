// Stand-in for the PLM server's API, not the server: sends a command to the server.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MqlUtil {

    public static String mqlCommand(Context context, String command, String[] args) throws MatrixException {
        return context.answer(command, args);
    }

    /** The three flags change nothing in the stand-in. */
    public static String mqlCommand(Context context, boolean input, boolean output, String command, boolean error,
        String[] args) throws MatrixException {
        return context.answer(command, args);
    }
}
