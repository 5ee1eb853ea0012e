/*
 * Keeps an in-memory table of long-running actions keyed by a short random id. Callers create
 * tasks with start or startCancellable, update them through step and progress, and close them with
 * done, fail or cancelled; run wraps a body in that whole lifecycle. Task fields are volatile
 * because the thread reporting progress writes them while snapshot reads them from another thread
 * to build dashboard rows. A task leaves RUNNING only once, since finish ignores later calls.
 * Finished tasks are pruned by age and count only when snapshot runs, and heap reports JVM heap
 * usage alongside.
 */
package com.galbevio.core.task;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * 全局任务中心: 把持续一段时间的动作登记成任务, 供前端仪表盘通过 {@link #snapshot()} 查看.
 *
 * <p>进程内存储, 重启即清空.</p>
 */
@Component
public class TaskRegistry {

    public enum Status { RUNNING, DONE, FAILED, CANCELLED }

    /**
     * Mutable record of one task; only the registry writes its status and progress fields, and
     * callers keep the returned instance to report against it.
     */
    public static final class Task {
        /**
         * The first 8 characters of a random UUID, which are hex digits; this is the map key and
         * the id that cancel expects.
         */
        public final String id = UUID.randomUUID().toString().substring(0, 8);
        public final String category;
        public final String name;
        volatile String message;
        volatile Status status = Status.RUNNING;
        /**
         * -1 means no determinate progress has been reported; finish replaces a non-positive total
         * with 1 of 1 so ended tasks show full progress.
         */
        volatile long done = -1L, total = -1L;
        final long startedAt = System.currentTimeMillis();
        /**
         * Zero while running; set once by finish, and snapshot measures a finished task's age from
         * it.
         */
        volatile long endedAt;
        /** 是否已收到取消请求, 由 {@link TaskRegistry#cancel} 置位. */
        volatile boolean cancelRequested;
        /** 仅 {@link TaskRegistry#startCancellable} 创建的任务可取消. */
        final boolean cancellable;
        /** 取消时执行的回调, 可为 null. */
        final Runnable onCancel;

        private Task(String category, String name, String message, boolean cancellable, Runnable onCancel) {
            this.category = category; this.name = name; this.message = message;
            this.cancellable = cancellable; this.onCancel = onCancel;
        }

        public String id() { return id; }
        /** 是否已被请求取消, 供发起侧检查后提前退出. */
        public boolean isCancelRequested() { return cancelRequested; }
    }

    /** 快照中最多保留的已结束任务数. */
    private static final int FINISHED_KEEP_MAX = 50;
    /** 已结束任务在快照中保留的时长 (ms). */
    private static final long FINISHED_RETAIN_MS = 3 * 30000L;

    /**
     * A concurrent map lets registration, cancel and snapshot pruning run on different threads;
     * snapshot removes entries while iterating, which this map's weakly consistent iterators
     * allow.
     */
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    // ===== 登记 =====
    public Task start(String category, String name, String message) {
        return register(new Task(category, name, message, false, null));
    }

    /**
     * 登记一个可取消的任务: 收到取消请求时执行 {@code onCancel}, 并置位 cancelRequested 供发起侧检查.
     */
    public Task startCancellable(String category, String name, String message, Runnable onCancel) {
        return register(new Task(category, name, message, true, onCancel));
    }

    private Task register(Task t) {
        tasks.put(t.id, t);
        return t;
    }

    /** 更新当前阶段说明. */
    public void step(Task t, String message) {
        // Null tasks are ignored here and in every other reporting method, so callers can pass a
        // task reference that was never set.
        if (t != null) t.message = message;
    }

    /**
     * 上报确定进度: {@code total} 中已完成 {@code done}.
     */
    public void progress(Task t, long done, long total, String message) {
        // Values are stored as given, with no check that done is at most total; a total of zero or
        // less counts as indeterminate in finish.
        if (t != null) { t.done = done; t.total = total; t.message = message; }
    }

    /** 成功完成, {@code message} 为结果摘要. */
    public void done(Task t, String message) { finish(t, Status.DONE, message); }

    public void done(Task t) { finish(t, Status.DONE, null); }

    /** 失败, {@code message} 为原因摘要. */
    public void fail(Task t, String message) { finish(t, Status.FAILED, message); }

    /** 标记为已取消. */
    public void cancelled(Task t, String message) { finish(t, Status.CANCELLED, message); }

    /**
     * Shared end path for done, fail and cancelled. Example: a task that never reported progress
     * (total -1) ends at done=1, total=1, while one at 40 of 100 keeps 40 of 100. A null message
     * keeps the last step message.
     */
    private void finish(Task t, Status status, String message) {
        if (t == null || t.status != Status.RUNNING) return; // 仅运行中的任务可结束, 重复调用无效
        t.status = status;
        if (message != null) t.message = message;
        if (t.total <= 0) { t.done = 1; t.total = 1; } // 无确定进度时补满进度
        t.endedAt = System.currentTimeMillis();
    }

    /**
     * 登记任务并执行 {@code body}, 按结果自动完成或失败; 异常原样抛出.
     */
    public <T> T run(String category, String name, String message, Supplier<T> body) {
        // A Supplier cannot throw checked exceptions, so catching RuntimeException and Error
        // covers every throw. The task is failed with an abbreviated message, or the class simple
        // name when the message is null, and the same exception is rethrown.
        Task t = start(category, name, message);
        try {
            T r = body.get();
            done(t);
            return r;
        } catch (RuntimeException | Error e) {
            fail(t, abbreviate(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            throw e;
        }
    }

    /**
     * 请求取消运行中且可取消的任务. 重复请求直接返回 true; {@code onCancel} 抛出的运行时异常被忽略.
     */
    public boolean cancel(String id) {
        // Unknown ids, finished tasks and tasks created by plain start all return false with no
        // side effect.
        Task t = tasks.get(id);
        if (t == null || t.status != Status.RUNNING || !t.cancellable) return false;
        // Locking the task makes the test-and-set of cancelRequested atomic, so among concurrent
        // cancel calls only one goes on to run onCancel and the rest return true.
        synchronized (t) {
            if (t.cancelRequested) return true;
            t.cancelRequested = true;
        }
        // onCancel runs outside the lock and does not change status; the task stays RUNNING until
        // its owner calls cancelled, fail or done.
        if (t.onCancel != null) {
            try { t.onCancel.run(); } catch (RuntimeException ignore) { }
        }
        return true;
    }

    /** 把消息截断到 200 字以内. */
    static String abbreviate(String s) {
        if (s == null) return "";
        String t = s.trim();
        // Whitespace is trimmed first. Example: a 250-character message becomes its first 197
        // characters plus three dots, exactly 200 characters.
        return t.length() <= 200 ? t : t.substring(0, 197) + "...";
    }

    /**
     * 返回运行中任务 (按开始时间倒序) 和已结束任务 (按结束时间倒序).
     * 超过保留时长或超出 {@value #FINISHED_KEEP_MAX} 条的已结束任务会被移除.
     */
    public List<Map<String, Object>> snapshot() {
        // A single clock reading is used for every age and duration, so rows within one snapshot
        // are consistent.
        long now = System.currentTimeMillis();
        List<Task> running = new ArrayList<>();
        List<Task> finished = new ArrayList<>();
        for (Task t : tasks.values()) {
            if (t.status == Status.RUNNING) { running.add(t); continue; }
            // Finished tasks older than FINISHED_RETAIN_MS (3 × 30000 = 90000 ms) are removed from
            // the map here; no timer does this.
            if (now - t.endedAt > FINISHED_RETAIN_MS) { tasks.remove(t.id); continue; }
            finished.add(t);
        }
        running.sort(Comparator.comparingLong((Task t) -> t.startedAt).reversed());
        finished.sort(Comparator.comparingLong((Task t) -> t.endedAt).reversed());
        // After the newest-first sort the tail holds the oldest tasks, and those beyond
        // FINISHED_KEEP_MAX are dropped from both the list and the map. Example: 53 finished tasks
        // lose the 3 that ended earliest.
        while (finished.size() > FINISHED_KEEP_MAX) {
            Task oldest = finished.remove(finished.size() - 1);
            tasks.remove(oldest.id);
        }
        // Running rows come first, then finished rows, each group newest first.
        List<Map<String, Object>> out = new ArrayList<>(running.size() + finished.size());
        for (Task t : running) out.add(view(t, now));
        for (Task t : finished) out.add(view(t, now));
        return out;
    }

    /**
     * Builds one row with a fixed key order; status is lowercased, so RUNNING becomes running.
     */
    private Map<String, Object> view(Task t, long now) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.id);
        m.put("category", t.category);
        m.put("name", t.name);
        m.put("message", t.message == null ? "" : t.message);
        m.put("status", t.status.name().toLowerCase());
        m.put("done", t.done);
        m.put("total", t.total);
        m.put("startedAt", t.startedAt);
        m.put("endedAt", t.status == Status.RUNNING ? null : t.endedAt);
        // A running task's duration grows with now, while a finished one is fixed at endedAt minus
        // startedAt.
        m.put("durationMs", (t.status == Status.RUNNING ? now : t.endedAt) - t.startedAt);
        // 只有运行中的可取消任务才显示为可取消
        m.put("cancellable", t.status == Status.RUNNING && t.cancellable);
        m.put("cancelRequested", t.cancelRequested);
        return m;
    }

    // ===== JVM 堆内存 =====

    /** 返回堆内存已用量 {@code used} 和上限 {@code max} (无上限时取已提交量). */
    public Map<String, Object> heap() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // getMax returns -1 when the heap has no defined maximum, so committed memory serves as
        // the ceiling instead.
        long max = heap.getMax() > 0 ? heap.getMax() : heap.getCommitted();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("used", heap.getUsed());
        m.put("max", max);
        return m;
    }
}
