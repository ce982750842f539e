// Stand-in of the inner printer's callback interface (a device's service, not served by any registry).
package woyou.aidlservice.jiuiv5;

interface ICallback {
    void onRunResult(boolean success);
    void onReturnString(String value);
    void onRaiseException(int code, String msg);
}
