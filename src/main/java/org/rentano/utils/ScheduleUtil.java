/*
 * All collection services share one pool of four daemon threads named collect-…, and each task's
 * ScheduledFuture is kept keyed by the task object. start schedules a task and cancel removes and
 * cancels it, so the same object must be passed to both.
 */
package org.rentano.utils;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

/**
 * 采集服务的调度器：taskType 1 按秒间隔执行，2 按 cron 表达式执行
 */
public class ScheduleUtil {
    private static final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
    private static final Map<ScheduleTask, ScheduledFuture<?>> futureMaps = new ConcurrentHashMap<>();

    static {
        scheduler.setPoolSize(4);
        scheduler.setThreadNamePrefix("collect-");
        scheduler.setDaemon(true);
        scheduler.initialize();
    }

    public static boolean start(ScheduleTask task, int seconds, Object cronExpress, int taskType) {
        // A task object already in the map reports success without being scheduled a second time.
        if (futureMaps.containsKey(task)) {
            return true;
        }
        try {
            ScheduledFuture<?> future = switch (taskType) {
                case 1 -> scheduler.scheduleAtFixedRate(task, Duration.ofSeconds(seconds));
                // CronTrigger throws on an invalid expression, and start then returns false. A
                // null cronExpress becomes the text null.
                case 2 -> scheduler.schedule(task, new CronTrigger(Objects.toString(cronExpress)));
                // Any taskType other than 1 or 2 schedules nothing and returns false.
                default -> null;
            };
            if (Objects.isNull(future)) {
                return false;
            }
            futureMaps.put(task, future);
            return true;
        } catch (Exception e) {
            System.out.println("采集服务调度失败：" + e.getMessage());
            return false;
        }
    }

    public static boolean cancel(ScheduleTask task) {
        ScheduledFuture<?> future = futureMaps.remove(task);
        // Returns false for an unknown task. Otherwise it returns true if the task cancels now or
        // had already finished. A run in progress is not interrupted.
        return Objects.nonNull(future) && (future.cancel(false) || future.isDone());
    }
}
