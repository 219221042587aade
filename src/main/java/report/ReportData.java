/*
 * Plain mutable record with public fields and no logic. Numbers stay 0 and strings null until set,
 * and saveReport sends paramValue as its String.valueOf text.
 */
package report;

/**
 * One remote config fetch record, filled by the service and the fast reader and saved through
 * ConfigHelper.saveReport.
 */
public class ReportData {
    public int resultCode;
    public int retryCount;
    public int status;
    public String errorMessage;
    public String appKey;
    public String paramKey;
    public String url;
    public String protocol;
    public Object paramValue;
    public long prepareDuration;
    public long networkDuration;
    public long callbackDuration;
    public long totalDuration;
    public long parseTime;
    public long costTime;
}
