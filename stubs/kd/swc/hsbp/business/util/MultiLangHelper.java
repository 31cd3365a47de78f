/*
 * Stand-in for the salary shared module's multi-language helper: the delimiter of listed names in
 * the user's language (Chinese here).
 */
package kd.swc.hsbp.business.util;

public class MultiLangHelper {

    public static String getMultiLangSlightDelimiter() {
        return "、";
    }
}
