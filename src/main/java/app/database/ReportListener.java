package app.database;

/**
 * Outcome of one report batch. ReportSender passes 0 as code on every failure path.
 */
public interface ReportListener {
    void onSuccess(ReportBatch reportData);

    void onFailure(ReportBatch reportData, int code, String message);
}
