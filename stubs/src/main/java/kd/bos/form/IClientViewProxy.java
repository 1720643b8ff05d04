// Stand-in for the host platform: sends actions to the client of a form.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
