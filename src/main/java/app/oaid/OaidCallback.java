package app.oaid;

/**
 * Called from worker threads. fetchByLibrary calls one of the two methods before it returns.
 */
public interface OaidCallback {
    /**
     * 获取oaid成功
     *
     * @param oaidInfo oaid
     */
    void onSuccess(OaidInfo oaidInfo);

    /**
     * 获取oaid失败
     *
     * @param errMsg 失败信息
     */
    void onFailed(String errMsg);
}
