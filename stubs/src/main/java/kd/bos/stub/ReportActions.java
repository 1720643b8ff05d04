// Stand-in for the host platform: the runner's report actions: query [ROWS.json], key JSON, and select and link on a report's grid.
package kd.bos.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;

public final class ReportActions {
    private ReportActions() {
    }

    public static void register() {
        FormActions.put("query", rest -> ((ReportView) Forms.top()).query(rest.isBlank() ? null
                : new String(Files.readAllBytes(Paths.get(rest.trim())), StandardCharsets.UTF_8)));
        FormActions.put("key", rest -> {
            JSONObject e = JSON.parseObject(rest);
            FormView view = Forms.top();
            CustomEventArgs args = new CustomEventArgs(view, e.getString("key"), e.getString("eventName"), e.getString("eventArgs"));
            view.fire(p -> p.customEvent(args));
        });
        Runner.Action select = Runner.ACTIONS.get("select");
        FormActions.put("select", rest -> {
            String[] a = rest.trim().split("\\s+");
            if (!(Forms.top() instanceof ReportView)) {
                select.run(rest);
                return;
            }
            ((ReportList) Forms.top().getControl(a[0])).select(Arrays.stream(a).skip(1).mapToInt(Integer::parseInt).toArray());
        });
        Runner.Action link = Runner.ACTIONS.get("link");
        FormActions.put("link", rest -> {
            String[] a = rest.trim().split("\\s+");
            if (!(Forms.top() instanceof ReportView)) {
                link.run(rest);
                return;
            }
            ((ReportList) Forms.top().getControl(a[0])).link(Integer.parseInt(a[1]), a[2]);
        });
    }
}
