/*
 * Decides when events are sent in batches and tracks them while they are in flight. Incoming
 * events (noticeEventStart, updateEvent, flushEvent) pass through checkAndReport. It calls
 * startReport when a flush, an event that is not stored, high priority or a full count allows it.
 * While the app is in the foreground, a handler thread also fires periodic flushes and retry
 * cleanups. startReport marks rows as status 2, records their IDs, lowers reportingCount and sends
 * on the network executor. ReportCallback then releases the IDs and writes the outcome through DB
 * tasks.
 */
package app.database;

import analytics.DependencyItem;
import analytics.DependencyProxy;
import analytics.SdkStartTracker;
import analytics.SolarEngineEvent;
import analytics.SolarEngineSdk;

import analytics.util.Logger;
import analytics.util.NetworkUtils;

import android.os.HandlerThread;
import android.text.TextUtils;

import com.reyun.solar.engine.report.SolarEngineEventTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

public class ReportManager {
    private static final String TAG = "ReportManager";

    private final ReportContext reportContext;
    private final DatabaseManager storage;
    private final ReportHandler handler;
    private final int maxReportSize; // 触发上报的数据量
    private final int reportTimeoutMs; // 定时上报检查间隔时间，单位毫秒
    /**
     * Taken from the config's maxBatchLimit. On failure, a row whose report count exceeds it is
     * marked -1 instead of being queued for retry.
     */
    private final int maxRetryCount;

    private final int retryIntervalMs = 2 * 60 * 1000; // 每隔2分钟，检测是否需要重试失败事件

    /**
     * Holds IDs seen at status 0 or announced through noticeEventId. Their count increment is
     * deferred until updateEvent sees them at status 1.
     */
    private final CopyOnWriteArrayList<String> pendingEventIds = new CopyOnWriteArrayList<>();
    /**
     * Holds IDs in a batch that is currently being sent. While an ID is here, isAlreadyReporting
     * blocks both re-sending the event and updateEvent writes to it, until a callback removes the
     * ID.
     */
    private final CopyOnWriteArrayList<String> reportingIds = new CopyOnWriteArrayList<>();

    /**
     * Rises for stored events and for failed rows queued for retry. It falls by the batch size
     * when a stored batch is taken, and isCountExceeded compares it with maxReportSize.
     */
    private final AtomicInteger reportingCount = new AtomicInteger(0); // 待上报的数量

    /**
     * While true, startReport does not re-arm the periodic flush and scheduleRetry stops
     * re-posting itself.
     */
    private volatile boolean inBackground = false;

    public ReportManager(ReportContext config) {
        this.storage = config.getStorage();
        this.maxReportSize = config.getMaxReportSize();
        this.reportTimeoutMs = config.getReportTimeout();
        this.maxRetryCount = config.getConfig().maxBatchLimit;

        this.reportContext = config;

        // Each manager starts its own HandlerThread, so timed messages run off the caller's
        // thread.
        HandlerThread thread = new HandlerThread("ReportManager");
        thread.start();

        handler = new ReportHandler(thread.getLooper(), this);
    }

    /**
     * A null msgEvent drains stored rows. A non-null event either seeds the storage query or, if
     * it is not stored, is sent on its own.
     */
    private synchronized void startReport(SolarEngineEvent msgEvent) {
        if (msgEvent != null) {
            Logger.debug(TAG, "start report by event name = " + msgEvent.getEventName() +
                    " id = " + msgEvent.getEventId() +
                    " limit = 100");
        }

        if (msgEvent != null) {
            // The event is marked as sending before the checks below, so isTracked rejects it in
            // later checkAndReport calls even if this call returns early.
            msgEvent.setSending(true);
        }

        // Every attempt restarts the flush timer, so message 1001 fires reportTimeoutMs after the
        // latest attempt rather than on a fixed cadence.
        handler.removeMessages(1001);

        if (inBackground) {
            Logger.debug(TAG, "is App In Background , report task !");
        } else {
            handler.sendEmptyMessageDelayed(1001, reportTimeoutMs);
        }

        if (isAlreadyReporting(msgEvent)) {
            Logger.debug(TAG, "report event break by already reporting, eventID = " + msgEvent.getEventId() + " eventName = " + msgEvent.getEventName());
            return;
        }

        boolean networkAvailable = NetworkUtils.isNetworkAvailable(SolarEngineSdk.getInstance().getAppContext());
        if (!networkAvailable) {
            Logger.debug(TAG, "report event is not allowed by 2G network or no connectivity network");
            return;
        }

        // For a stored or null event, up to 100 rows are taken from storage. For an event that is
        // not stored, a one-row list is built from the event itself, because it has no database
        // row.
        List<SolarEngineEventTable> queue =
                msgEvent == null || msgEvent.isStorage() ?
                        storage.getAvailableEvents(isAlreadyReporting(msgEvent) ? null : msgEvent, 100) :
                        // 不入库的event, 流转的方式不一样
                        isAlreadyReporting(msgEvent) ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(new SolarEngineEventTable(msgEvent, SolarEngineSdk.getInstance().getProcessName(), 0)));

        // When nothing is eligible, no request is made, but the flush timer armed above stays in
        // place.
        if (queue == null || queue.isEmpty()) {
            return;
        }

        for (SolarEngineEventTable table : queue) {
            Logger.debug(TAG, "report event name = " + table.getEvent().getEventName() + " id = " + table.getEvent().getEventId() + " report count = " + table.getReportCount());
            // 上报次数 + 1
            table.setReportCount(table.getReportCount() + 1);
            // 设置状态为上报中
            table.getEvent().setStatus(2);
            // 加入上报中的列表
            reportingIds.add(table.getEvent().getEventId());
        }

        // 修改状态
        storage.updateReportStateReporting(queue);

        // 减去上报中的数量
        if (msgEvent == null || msgEvent.isStorage()) {
            // Only stored batches lower the count, because noticeEventStart adds only stored
            // events to it.
            reportingCount.addAndGet(-queue.size());
        }

        // Sending runs on the network executor, so this synchronized method does not hold the lock
        // during I/O.
        reportContext.getExecutor().runNetworkTask(() -> sendBatch(queue));
    }

    /**
     * Runs on a DB thread. The value storage returns is added rather than assigned, so increments
     * made before the load finishes are kept.
     */
    private void initCount() {
        int count = storage.initReportManager();
        reportingCount.addAndGet(count);
        Logger.debug(TAG, "init report manager and current count is " + reportingCount.get());
    }

    private void sendBatch(List<SolarEngineEventTable> batch) {
        // The callback learns that these events are about to go out before the request body is
        // built.
        reportContext.getListener().onEventsLoaded(EventCursorUtils.toEvents(batch));

        ReportSender sender = new ReportSender();
        sender.setListener(new ReportCallback(this));

        EventDecorator formatter = reportContext.getFormatter();
        JSONArray body = formatter.buildRequestBody(batch);
        // An empty body fails the batch through the same callback as a network error. The rows
        // then move to retry or -1 instead of staying at status 2.
        if (body == null || body.length() == 0) {
            Logger.debug(TAG, "report event body is empty");
            sender.listener.onFailure(new ReportBatch(batch), 0, "report event body is empty");
            return;
        }

        ReportBatch reportBatch = new ReportBatch(batch);
        Map<String, String> extraParams = formatter.getExtraParams(batch);
        Map<String, String> commonHeaders = formatter.getCommonHeaders(batch);

        sender.send(reportContext.getRequestQueue(), reportBatch, extraParams, commonHeaders, body);
    }

    private void restoreEvents() {
        // Rows that storage reports as not ready are re-run through their trackers.
        List<SolarEngineEventTable> batch = storage.getNotReadyEvents();

        if (batch == null || batch.isEmpty()) {
            Logger.debug(TAG, "restore event table is empty");
            return;
        }

        // 这里批量处理即可
        for (SolarEngineEventTable table : batch) {
            Logger.debug(TAG, "restore event name = " + table.getEvent().getEventName() + " id = " + table.getEvent().getEventId() +
                    " status = " + table.getEvent().getStatus() + " isReady = " + table.getEvent().isReady());
            // 包装tracker
            SolarEngineEvent event = table.getEvent();
            // The existing tracker is wrapped in SdkStartTracker before handle() runs, so every
            // restored event goes through the wrapper.
            event.setTracker(new SdkStartTracker(event.getTracker()));
            event.getTracker().handle(event);
        }
    }

    private synchronized void checkAndReport(SolarEngineEvent msgEvent, int currentSize, boolean isFlush) {
        // 判断reportManager中待上报的数量是否超出了上限
        boolean checkCurrentSize = isCountExceeded();

        // 判断event是否是高优先级的
        boolean isHighPriority = isHighPriority(msgEvent);

        // 判断这个事件自己是否可以上报
        boolean isReady = isReady(msgEvent);

        boolean isNotStorage = isNotStorage(msgEvent);
        boolean isTracked = isTracked(msgEvent);
        boolean isWaiting = isWaiting(msgEvent);

        // Any one trigger opens the gate. For example, with maxReportSize 50, the 50th stored
        // event raises reportingCount to 50 in noticeEventStart, and isCountExceeded then lets
        // this call report.
        boolean canReport = isFlush || isNotStorage || checkCurrentSize || isHighPriority;

        String debugEventName = msgEvent == null ? "null" : msgEvent.getEventName();
        String debugEventStatus = msgEvent == null ? "null" : String.valueOf(msgEvent.getStatus());
        String debugEventId = msgEvent == null ? "null" : msgEvent.getEventId();
        StringBuilder isReadyMessage = describeDependencies(msgEvent);

        Logger.debug(TAG, "checkAndReport event name = " + debugEventName + " current = " + currentSize + " checkCurrentSize = (" + currentSize + "/" + maxReportSize + ") " +
                "isHighPriority = " + isHighPriority + " isReady = " + isReady + " status = " + debugEventStatus + " eventID = " + debugEventId +
                " isTracked = " + isTracked + " isWaiting = " + isWaiting + " isNotStorage = " + isNotStorage + " isFlush = " + isFlush + " isReadyMessage = " + "\n" + isReadyMessage);

        // The event itself must also be waiting (status 1 or null), ready, and not already marked
        // as sending.
        if (canReport && isWaiting && isReady && !isTracked){
            // When only the count triggered, null is passed, so startReport drains stored rows in
            // general instead of targeting this event.
            startReport(isFlush || isNotStorage || isHighPriority ? msgEvent : null);
        }
    }

    private boolean isCountExceeded() {
        // The threshold is inclusive: a count equal to maxReportSize already triggers.
        return reportingCount.get() >= maxReportSize;
    }

    /**
     * An event counts as in flight if its status is 2 or its ID is in reportingIds. A null event
     * or an empty ID counts as not in flight.
     */
    private synchronized boolean isAlreadyReporting(SolarEngineEvent msgEvent) {
        if (msgEvent == null) {
            return false;
        }

        String eventId = msgEvent.getEventId();
        if (TextUtils.isEmpty(eventId)) {
            return false;
        }

        return msgEvent.getStatus() == 2 ||
                reportingIds.contains(eventId);
    }

    private boolean isHighPriority(SolarEngineEvent msgEvent) {
        // Only priority value 3 bypasses the count threshold.
        return msgEvent != null && msgEvent.getPriority() == 3;
    }

    /**
     * A null event passes isReady, isWaiting and isNotStorage but fails isTracked, so a plain
     * flush with no event is gated only by the trigger flags.
     */
    public static boolean isReady(SolarEngineEvent event) {
        return event == null || event.isReady();
    }

    public static boolean isTracked(SolarEngineEvent event) {
        return event != null && event.isSending();
    }

    public static boolean isWaiting(SolarEngineEvent event) {
        return event == null || event.getStatus() == 1;
    }

    public static boolean isNotStorage(SolarEngineEvent event) {
        return event == null || !event.isStorage();
    }

    /**
     * Builds a log-only text with one tab-prefixed line per dependency and its readiness.
     */
    public static StringBuilder describeDependencies(SolarEngineEvent event) {
        if (event == null) {
            return new StringBuilder("event is null");
        }
        DependencyProxy dependency = event.getDependency();
        if (dependency == null) {
            return new StringBuilder("dependencyProxy is null");
        }
        StringBuilder builder = new StringBuilder();
        Map<String, DependencyItem> dependencies = dependency.getDependencies();
        if (dependencies == null || dependencies.isEmpty()) {
            builder.append("dependencies is null or empty");
        } else {
            for (Map.Entry<String, DependencyItem> entry : dependencies.entrySet()) {
                builder.append("\t");
                builder.append("dependency name = ").append(entry.getKey());
                builder.append(" isReady = ").append(entry.getValue().isReady());
                builder.append("\n");
            }
        }
        return builder;
    }

    public void flushPending() {
        // The timed flush drains stored rows without targeting a particular event.
        startReport(null);
    }

    public void scheduleRestore() {
        reportContext.getExecutor().runDbTask(this::restoreEvents);
    }

    public void initCountAsync() {
        reportContext.getExecutor().runDbTask(this::initCount);
    }

    /**
     * Removing before re-posting keeps only one pending message of each kind, with both timers
     * restarted from now.
     */
    public void onForeground() {
        inBackground = false;
        handler.removeMessages(1001);
        handler.sendEmptyMessageDelayed(1001, reportTimeoutMs);
        handler.removeMessages(1002);
        handler.sendEmptyMessageDelayed(1002, retryIntervalMs);
    }

    /**
     * Cancels both timers. In the background, startReport and scheduleRetry do not re-post them,
     * so they stay off until onForeground.
     */
    public void onBackground() {
        inBackground = true;
        handler.removeMessages(1001);
        handler.removeMessages(1002);
    }

    public void start() {
        Logger.debug(TAG, "start with timeout = " + reportTimeoutMs + " ms, " +
                "maxReportEventSize = " + maxReportSize + ", " +
                "maxRetryCount = " + maxRetryCount);
        // These are posted in this order: count load, restore, then the timed flush and retry.
        handler.sendEmptyMessage(1000);
        handler.sendEmptyMessage(1003);

        handler.sendEmptyMessageDelayed(1001, reportTimeoutMs);
        handler.sendEmptyMessageDelayed(1002, retryIntervalMs);
    }

    public void scheduleRetry() {
        // Invalid rows are deleted on the DB executor. While in the foreground, this task then
        // re-posts itself every two minutes.
        reportContext.getExecutor().runDbTask(storage::deleteInvalidEvents);

        if (!inBackground) {
            handler.sendEmptyMessageDelayed(1002, retryIntervalMs);
        }
    }

    public synchronized void noticeEventStart(SolarEngineEvent msgEvent) {
        if (msgEvent == null) {
            return;
        }

        // A status-0 event leaves the count unchanged. Other stored events increment it, and
        // checkAndReport receives the value after any increment.
        int count = reportingCount.get();

        if (msgEvent.getStatus() == 0) {
            // 状态为0的事件先记录ID，等更新时再计入待上报数量
            pendingEventIds.add(msgEvent.getEventId());
        } else {
            if (msgEvent.isStorage()) {
                count = reportingCount.incrementAndGet();
            }
        }

        Logger.debug(TAG, "notice event start check report");
        checkAndReport(msgEvent, count, false);
    }

    public synchronized void flushEvent(SolarEngineEvent msgEvent) {
        Logger.debug(TAG, "flush report by event " + (msgEvent == null ? "null" : msgEvent.getEventName()));
        // The flush flag skips the count threshold, but the event must still be waiting, ready and
        // not marked as sending.
        checkAndReport(msgEvent, reportingCount.get(), true);
    }

    /**
     * Events in a batch being sent are neither written nor checked (an event marked sending whose
     * row was not ready when its report started is written, so a later batch takes it). Status 1
     * adds to the count only if the ID was still pending, so repeated updates count an event once.
     */
    public synchronized void updateEvent(SolarEngineEvent msgEvent) {
        if (msgEvent == null) {
            return;
        }

        if (isAlreadyReporting(msgEvent)) {
            return;
        }

        // 内部方法，直接更新属性到数据库
        storage.updateEvent(msgEvent);

        String eventId = msgEvent.getEventId();

        // Only status 1 triggers counting and a check; events with any other status are just
        // written.
        if (msgEvent.getStatus() == 1) {
            // 获取当前待上报的数量
            int currentSize = reportingCount.get();
            // 从待上报的eventID中移除该Id
            // 移除成功 才做处理
            if (pendingEventIds.remove(eventId)) {
                Logger.debug(TAG, "update event " + msgEvent.getEventName() + " remove eventID = " + eventId);
                // 待上报数量 +1
                currentSize = reportingCount.incrementAndGet();
            }

            // 检查是否可以触发上报任务
            Logger.debug(TAG, "update event start check report");
            checkAndReport(msgEvent, currentSize, false);
        }
    }

    /**
     * Registers an ID ahead of its status-1 update so that updateEvent counts it once. Duplicate
     * and empty IDs are ignored.
     */
    public synchronized void noticeEventId(String eventId) {
        if (TextUtils.isEmpty(eventId)) {
            return;
        }

        // 将eventID 加入List
        Logger.debug(TAG, "notice eventID = " + eventId);

        if (pendingEventIds.contains(eventId)) {
            Logger.debug(TAG, "notice eventID = " + eventId + " and eventID is in list");
            return;
        }

        pendingEventIds.add(eventId);
    }

    /**
     * Receives the outcome of one batch. Both paths release IDs from reportingIds, notify the
     * listener and finish the database write as a DB task.
     */
    public static class ReportCallback implements ReportListener {

        private final ReportManager manager;

        public ReportCallback(ReportManager manager) {
            this.manager = manager;
        }

        @Override
        public void onSuccess(ReportBatch batch) {
            Logger.debug(TAG, "report onSuccess, events size = " + batch.getEvents().size());
            for (SolarEngineEventTable event : batch.getEvents()) {
                if (event == null || event.getEvent() == null){
                    continue;
                }
                Logger.debug(TAG, "report successfully with eventName = " + event.getEvent().getEventName() + " , eventId = " + event.getEvent().getEventId() + " report count = " + event.getReportCount());
            }

            // Removing the ID lets isAlreadyReporting see the event as free again. Status 3 is set
            // in memory here, and the database write follows as a DB task.
            for (SolarEngineEventTable table : batch.getEvents()) {
                if (table == null || table.getEvent() == null){
                    continue;
                }
                String eventId = table.getEvent().getEventId();
                manager.reportingIds.remove(eventId);
                table.getEvent().setStatus(3);
            }

            // 上报成功
            manager.reportContext.getListener().onEventsReported(EventCursorUtils.toEvents(batch.getEvents()), 0, "success");
            manager.reportContext.getExecutor().runDbTask(() -> releaseBatch(batch));
        }

        private void releaseBatch(ReportBatch batch) {
            manager.storage.updateReportStateSuccess(batch.getEvents());
        }

        @Override
        public void onFailure(ReportBatch batch, int code, String message) {
            Logger.debug(TAG, "report onFail size = " + batch.getEvents().size() + " ,errorCode = " + code + " ,errorMsg = " + message);

            for (SolarEngineEventTable event : batch.getEvents()) {
                Logger.debug(TAG, "report Failed with eventName = " + event.getEvent().getEventName() + " , eventId = " + event.getEvent().getEventId() + " report count = " + event.getReportCount());
            }

            // 上报失败
            manager.reportContext.getListener().onEventsReported(EventCursorUtils.toEvents(batch.getEvents()), 1, message);
            manager.reportContext.getExecutor().runDbTask(()-> recordRetry(batch));
        }

        /**
         * Each ID is released. Events that are not stored are then dropped, while stored rows
         * either return to retry as status 4 and are counted again, or become -1 once over the
         * limit. With maxRetryCount 200, a row whose count reached 201 on its 201st send is marked
         * -1.
         */
        private void recordRetry(ReportBatch batch) {
            for (SolarEngineEventTable table : batch.getEvents()) {
                String eventId = table.getEvent().getEventId();
                manager.reportingIds.remove(eventId);

                if (!table.getEvent().isStorage()) {
                    continue;
                }

                // 上报超出次数的话，则不再重报
                if (table.getReportCount() > manager.maxRetryCount){
                    table.setStatus(-1);
                } else {
                    //上报失败则修改状态为等待重试
                    table.setStatus(4);

                    // 注意：哪怕错误，这里需要重新累加上
                    manager.reportingCount.incrementAndGet();
                }
            }

            // One bulk write persists every status set in the loop above.
            manager.storage.updateReportStateFailed(batch.getEvents());
        }
    }
}
