// Stand-in for the host platform: the runner's report actions: query [ROWS.json] runs the top report's query, key JSON sends a custom event.
package kd.bos.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;

public final class ReportActions {
    private ReportActions() {
    }

    public static void register() {
        Runner.ACTIONS.put("query", rest -> ((ReportView) Forms.top()).query(rest.isBlank() ? null
                : new String(Files.readAllBytes(Paths.get(rest.trim())), StandardCharsets.UTF_8)));
        Runner.ACTIONS.put("key", rest -> {
            JSONObject e = JSON.parseObject(rest);
            FormView view = Forms.top();
            CustomEventArgs args = new CustomEventArgs(view, e.getString("key"), e.getString("eventName"), e.getString("eventArgs"));
            view.fire(p -> p.customEvent(args));
        });
    }
}
