// Stand-in for the host platform: above how many values an IN filter becomes a joined subquery (system property hugein.threshold).
package kd.bos.orm.query.hugein;

public class HugeInConfig {
    public static int inThreshold() {
        return Integer.getInteger("hugein.threshold", 1000);
    }
}
