// Stand-in for the host platform: the runner plays the host's part: seed data, then a script of user actions.
package kd.bos.stub;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;

public final class Runner {
    /** A user action: rest is the line after the action word, as written. */
    public interface Action {
        void run(String rest) throws Exception;
    }

    public static final Map<String, Action> ACTIONS = new LinkedHashMap<>();
    /** Where everything the user would see is printed. */
    public static PrintStream out = System.out;

    static {
        ACTIONS.put("login", rest -> {
            String[] a = rest.trim().split("\\s+");
            RequestContext.login(Long.parseLong(a[0]), "user " + a[0], Long.parseLong(a[1]));
        });
        FormActions.register();
    }

    private Runner() {
    }

    /** Usage: DATA.json SCRIPT.txt */
    public static void main(String[] args) throws Exception {
        Host.reset();
        Seed.load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                runLine(line.trim());
            }
        }
    }

    public static void runLine(String line) {
        out.println("> " + line);
        String[] parts = line.trim().split("\\s+", 2);
        Action action = ACTIONS.get(parts[0]);
        try {
            if (action == null) {
                throw new IllegalArgumentException("unknown action " + parts[0]);
            }
            action.run(parts.length > 1 ? parts[1] : "");
        } catch (Exception ex) {
            out.println("error: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
        } finally {
            ThreadCache.clear();
        }
    }
}
