// Stand-in for the host platform: the state of a form's controls as the client shows them.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    /** For a combo, "st" lists its items, each as [value, caption]. */
    Map<String, Object> getControlMetaState(String key);
}
