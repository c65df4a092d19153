/*
 * The scheduler runs this for one collection service. Before taskValid a run does nothing. After
 * taskInvalid, or once loopCount runs are done, it stops the service. Otherwise it counts the run
 * and feeds an empty map to the service's input. A null date or loopCount removes that limit.
 */
package org.rentano.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import org.rentano.application.ServiceInputControl;
import org.rentano.config.ObjectMap;

/**
 * 采集服务的定时执行体：在有效期内、未达执行次数（loopCount 为空不限）时执行一次服务，超出后停止服务
 */
public class ScheduleTask implements Runnable {
    private final String serviceId;
    private final Integer loopCount;
    private final Date taskValid;
    private final Date taskInvalid;
    private int runCount = 0;

    public ScheduleTask(String serviceId, Integer loopCount, Date taskValid, Date taskInvalid) {
        this.serviceId = serviceId;
        this.loopCount = loopCount;
        this.taskValid = taskValid;
        this.taskInvalid = taskInvalid;
    }

    @Override
    public void run() {
        Date now = new Date();
        if (Objects.nonNull(taskValid) && now.before(taskValid)) {
            return;
        }
        // The stop comes on the run after the last one: with loopCount 2, the third run sees
        // runCount 2 and stops the service.
        if ((Objects.nonNull(taskInvalid) && now.after(taskInvalid)) || (Objects.nonNull(loopCount) && runCount >= loopCount)) {
            ServiceInputControl.stop(serviceId);
            return;
        }
        runCount++;
        ObjectMap.getordropInput(serviceId).processData(new HashMap<>());
    }
}
