package kd.fi.ict.lock;

/**
 * 交叉勾稽锁：同一交易类型、组织对、方案和币别同时只能有一个对账任务。
 * The two orgs are put in order, so org → opposite org and its reverse take the same key.
 */
public class CrossCheckLockKey {
    private final String key;

    public CrossCheckLockKey(LockKey lockKey, long org, long oppOrg, long scheme, long currency) {
        this.key = String.join("-", lockKey.name(), "cross", String.valueOf(Math.min(org, oppOrg)),
                String.valueOf(Math.max(org, oppOrg)), String.valueOf(scheme), String.valueOf(currency));
    }

    public String getKey() {
        return key;
    }
}
