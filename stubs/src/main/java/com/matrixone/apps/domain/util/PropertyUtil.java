// Stand-in for the PLM server's API, not the server: schema names and runtime variables.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PropertyUtil {

    /** A symbolic name such as role_VPLMCreator resolves to what follows its first underscore. */
    public static String getSchemaProperty(Context context, String symbolicName) {
        int underscore = symbolicName.indexOf('_');
        return underscore < 0 ? "" : symbolicName.substring(underscore + 1);
    }

    public static String getGlobalRPEValue(Context context, String name) throws MatrixException {
        return context.answer("get env global $1", name);
    }
}
