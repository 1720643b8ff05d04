// Stand-in for the host platform: the metadata of an application; the stand-in's app id is its number.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }

    public static class AppInfo {
        private final String number;

        AppInfo(String number) {
            this.number = number;
        }

        public String getId() {
            return number;
        }
    }
}
