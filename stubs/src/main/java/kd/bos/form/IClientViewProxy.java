// Stand-in for the host platform: the client of a form: the state of its controls, and actions sent to it.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    /** For a combo, "st" lists its items, each as [value, caption]. */
    Map<String, Object> getControlMetaState(String key);

    void addAction(String actionName, Object param);
}
