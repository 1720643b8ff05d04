/*
 * Immutable, serializable pair of a success flag and a message, created once per reconciliation
 * combination by the progress forms and handed back to the parent view.
 */
package kd.fi.ict.business.handle;

import java.io.Serializable;

/**
 * 批量处理结果：进度界面每处理一个对账组合返回一条。
 */
public class ProgressResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean result;
    private final String msg;

    public ProgressResult(boolean result, String msg) {
        this.result = result;
        this.msg = msg;
    }

    public boolean getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }
}
