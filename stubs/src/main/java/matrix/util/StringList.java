// Stand-in for the PLM server's API, not the server: a list of String.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}
