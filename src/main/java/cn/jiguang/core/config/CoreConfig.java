/*
 * Holds the registered uid in one volatile static field, so a uid set on one thread is seen by
 * readers on others; zero means not ready.
 */
package cn.jiguang.core.config;

// The uid that the core was registered with. Registration is not part of this library:
// the app hands in the uid it was given, and nothing is reported until it does.
public final class CoreConfig {
    private static volatile long uid = 0L;

    private CoreConfig() {
    }

    // 0 means not registered.
    public static void setUid(long registeredUid) {
        uid = registeredUid;
    }

    public static boolean isReady() {
        return uid != 0L;
    }

    public static long getUid() {
        return uid;
    }
}
