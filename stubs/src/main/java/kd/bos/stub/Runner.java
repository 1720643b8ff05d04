// Stand-in for the host platform: the runner plays the host's part: seed data, then a script of user actions.
package kd.bos.stub;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Runner {
    /** A user action: rest is the line after the action word, as written. */
    public interface Action {
        void run(String rest) throws Exception;
    }

    public static final Map<String, Action> ACTIONS = new LinkedHashMap<>();
    /** Where everything the user would see is printed. */
    public static PrintStream out = System.out;

    static {
        ACTIONS.put("login", Runner::login);
        ACTIONS.put("operate", Runner::operate);
        ACTIONS.put("print", Runner::print);
        FormActions.register();
        Imports.register();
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

    /** Runs one action as the user would, printing an error rather than stopping; a request ends with it. */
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
            Throwable t = ex.getCause() != null && ex.getMessage() == null ? ex.getCause() : ex;
            out.println("error: " + (t.getMessage() == null ? t.toString() : t.getMessage()));
        } finally {
            ThreadCache.clear();
        }
    }

    /** login USERID ORGID */
    private static void login(String rest) {
        String[] a = rest.trim().split("\\s+");
        long userId = Long.parseLong(a[0]);
        DynamicObject user = EntityMeta.find("bos_user") == null ? null : Store.loadOne("bos_user", userId);
        String name = user == null ? "user " + userId : user.getString("name");
        RequestContext.login(userId, name, Long.parseLong(a[1]));
        out.println("logged in as " + name + ", org " + a[1]);
    }

    /** operate ENTITYID OPKEY ID… [name=value…] */
    private static void operate(String rest) {
        String[] a = rest.trim().split("\\s+");
        List<Object> ids = new ArrayList<>();
        OperateOption option = OperateOption.create();
        for (int i = 2; i < a.length; i++) {
            int eq = a[i].indexOf('=');
            if (eq > 0) {
                option.setVariableValue(a[i].substring(0, eq), a[i].substring(eq + 1));
            } else {
                ids.add(Long.parseLong(a[i]));
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate(a[1], a[0], ids.toArray(), option);
        out.println(result.getMessage());
        if (!result.getSuccessPkIds().isEmpty()) {
            out.println("  done: " + result.getSuccessPkIds());
        }
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            out.println("  " + info.getLevel() + " " + info.getPkValue() + ": " + info.getMessage());
        }
    }

    /** print ENTITYID [field…]: the stored rows, by id. */
    private static void print(String rest) {
        String[] a = rest.trim().split("\\s+");
        EntityMeta meta = EntityMeta.get(a[0]);
        List<String> fields = new ArrayList<>();
        for (int i = 1; i < a.length; i++) {
            fields.add(a[i]);
        }
        if (fields.isEmpty()) {
            fields.addAll(meta.fields.keySet());
        }
        for (DynamicObject o : Store.load(a[0], null, "id", -1)) {
            StringBuilder sb = new StringBuilder("  id=" + o.getPkValue());
            for (String f : fields) {
                Object v = o.get(f) instanceof java.math.BigDecimal
                        ? ((java.math.BigDecimal) o.get(f)).stripTrailingZeros().toPlainString() : o.get(f);
                sb.append(' ').append(f).append('=').append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                        : v instanceof java.util.Collection ? o.getDynamicObjectCollection(f).stream()
                        .map(r -> String.valueOf(r.get(r.containsProperty("fbasedataid") ? "fbasedataid_id" : "id")))
                        .collect(java.util.stream.Collectors.toList()) : v);
            }
            out.println(sb);
        }
    }
}
