// Stand-in for the host platform: a click on a hyperlink cell of a list; cancelling stops the host's own opening.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventArgs {
    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        super(event);
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return (HyperLinkClickEvent) getSource();
    }

    public String getFieldName() {
        return getHyperLinkClickEvent().getFieldName();
    }

    public int getRowIndex() {
        return getHyperLinkClickEvent().getRowIndex();
    }
}
