// Stand-in for the PLM server's API, not the server: the login session. It answers every
// command from a map of the server's answers and keeps each command it is sent, in order.
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

public class Context {

    private static final Pattern ARGUMENT = Pattern.compile("\\$(\\d+)");

    private final String user;
    private final String role;
    private final String solution;
    private final Map<String, String> answers = new HashMap<>();
    private final List<String> transcript = new ArrayList<>();

    /**
     * @param user     the login user
     * @param role     the security context, e.g. ctx::VPLMCreator.MyCompany.Common Space
     * @param solution the login solution
     * @param answers  the server's output for each command text
     */
    public Context(String user, String role, String solution, Map<String, String> answers) {
        this.user = user;
        this.role = role;
        this.solution = solution;
        answers.forEach((command, output) -> this.answers.put(blanksAsOne(command), output));
    }

    public String getUser() {
        return user;
    }

    public String getRole() {
        return role;
    }

    public String getSolution() {
        return solution;
    }

    public Session getSession() {
        return new Session();
    }

    /** The commands sent so far, in order. */
    public List<String> getTranscript() {
        return transcript;
    }

    /**
     * Runs one command: $1, $2, ... take the arguments as they are, then the command's output is
     * looked up. A print or eval command that is not answered fails as for a missing object; any
     * other unanswered command gives "".
     */
    public String answer(String command, String... args) throws MatrixException {
        Matcher m = ARGUMENT.matcher(command);
        StringBuilder sent = new StringBuilder();
        while (m.find()) {
            int i = Integer.parseInt(m.group(1));
            m.appendReplacement(sent, Matcher.quoteReplacement(i <= args.length ? args[i - 1] : m.group()));
        }
        m.appendTail(sent);
        String key = blanksAsOne(sent.toString());
        transcript.add(key);
        String output = answers.get(key);
        if (output != null) {
            return output;
        }
        if (key.startsWith("print ") || key.startsWith("eval ")) {
            throw new MatrixException("No answer for: " + key);
        }
        return "";
    }

    private static String blanksAsOne(String command) {
        return command.trim().replaceAll("\\s+", " ");
    }

    /** The session of the login. */
    public static class Session {

        public Locale getLocale() {
            return Locale.getDefault();
        }
    }
}
