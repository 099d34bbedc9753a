/*
 * Static fields that CrashUtil.buildCrashReport fills for the report's crash section.
 */
package im.fir.sdk.module;

public final class CrashInfo {
    public static String title;
    public static int manualCommit;
    public static String md5;
    public static String stack;
}
