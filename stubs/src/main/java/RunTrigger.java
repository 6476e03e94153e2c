// Stand-in for the PLM server's part in firing one trigger: not the server.
// RunTrigger <answers file> <user> <security context> <solution> <method> [argument ...]

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class RunTrigger {

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: RunTrigger <answers file> <user> <security context> <solution> <method> [argument ...]");
            System.exit(2);
        }
        // a line each: the command as sent, a tab, its output; a line that starts with # is a comment
        Map<String, String> answers = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] commandAndOutput = line.split("\t", 2);
            answers.put(commandAndOutput[0], commandAndOutput.length > 1 ? commandAndOutput[1] : "");
        }
        Context context = new Context(args[1], args[2], args[3], answers);

        TeamSecurityServices_mxJPO program = new TeamSecurityServices_mxJPO(context, new String[0]);
        Method method = TeamSecurityServices_mxJPO.class.getMethod(args[4], Context.class, String[].class);
        Object result = method.invoke(program, context, Arrays.copyOfRange(args, 5, args.length));

        context.getTranscript().forEach(System.out::println);
        if (method.getReturnType() != void.class) {
            System.out.println(result);
        }
    }
}
