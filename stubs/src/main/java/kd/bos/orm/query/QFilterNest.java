// Stand-in for the host platform: a filter joined to another by and/or.
package kd.bos.orm.query;

public class QFilterNest {
    private final String op;
    private final QFilter filter;

    public QFilterNest(String op, QFilter filter) {
        this.op = op;
        this.filter = filter;
    }

    public String getOp() {
        return op;
    }

    public QFilter getFilter() {
        return filter;
    }
}
