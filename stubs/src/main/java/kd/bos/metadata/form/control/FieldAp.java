// Stand-in for the host platform: the layout metadata of a field's control, sent to the client as a map.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class FieldAp {
    private final Map<String, Object> control = new LinkedHashMap<>();

    public String getKey() {
        return (String) control.get("id");
    }

    public void setKey(String key) {
        control.put("id", key);
    }

    public void setName(LocaleString name) {
        control.put("caption", name);
    }

    public void setLock(String lock) {
        control.put("lock", lock);
    }

    public void setWidth(LocaleString width) {
        control.put("width", width);
    }

    public void setLabelWidth(LocaleString labelWidth) {
        control.put("labelWidth", labelWidth);
    }

    public void setFieldStyle(int fieldStyle) {
        control.put("fieldStyle", fieldStyle);
    }

    public void setTextAlign(String textAlign) {
        control.put("textAlign", textAlign);
    }

    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(control);
    }
}
