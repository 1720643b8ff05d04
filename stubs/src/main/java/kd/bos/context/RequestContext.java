// Stand-in for the host platform: who is working (user id and name) and in which org; the runner sets it.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();

    private String userId = "0";
    private String userName = "";
    private long orgId;

    public static RequestContext get() {
        return current;
    }

    /** Sets the user and org of the requests that follow. */
    public static void login(long userId, String userName, long orgId) {
        RequestContext c = new RequestContext();
        c.userId = String.valueOf(userId);
        c.userName = userName;
        c.orgId = orgId;
        current = c;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getLang() {
        return "zh_CN";
    }
}
