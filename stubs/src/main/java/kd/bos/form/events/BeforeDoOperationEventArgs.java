// Stand-in for the host platform: an operation is about to run; cancelling stops it.
package kd.bos.form.events;

import kd.bos.form.operate.AbstractOperate;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    public BeforeDoOperationEventArgs(AbstractOperate source) {
        super(source);
    }
}
