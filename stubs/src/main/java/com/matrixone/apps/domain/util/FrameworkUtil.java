// Stand-in for the PLM server's API, not the server: string helpers.
package com.matrixone.apps.domain.util;

import matrix.util.StringList;

public class FrameworkUtil {

    /** The pieces between the delimiters, empty pieces kept. */
    public static StringList split(String text, String delimiter) {
        StringList pieces = new StringList();
        int start = 0;
        for (int end; (end = text.indexOf(delimiter, start)) != -1; start = end + delimiter.length()) {
            pieces.add(text.substring(start, end));
        }
        pieces.add(text.substring(start));
        return pieces;
    }
}
