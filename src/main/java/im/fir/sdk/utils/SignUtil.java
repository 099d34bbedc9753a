/*
 * Signs a timestamp by concatenating it with the key, without a separator, and hashing the result
 * with MD5.
 */
package im.fir.sdk.utils;

public final class SignUtil {

    /**
     * 用general key对上报时间签名
     */
    public static String sign(String ts, String generalKey) {
        return Md5Util.md5(ts + generalKey);
    }
}
