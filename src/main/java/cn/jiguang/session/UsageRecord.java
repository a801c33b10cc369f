/*
 * An immutable pair set once by the constructor; both fields are final and package-private, so
 * callers in the package read them directly.
 */
package cn.jiguang.session;

// One visit of a page: its name and the seconds it was shown.
final class UsageRecord {
    final String pageName;
    final long duration;

    UsageRecord(String pageName, long duration) {
        this.pageName = pageName;
        this.duration = duration;
    }
}
