// Stand-in for the host platform: a listener of row clicks on a grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
