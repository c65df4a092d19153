/*
 * Starts and stops scheduled collection services, answering each call with a map whose "code" is
 * "0" plus "returnData" or "-1" plus "message". startOrStop looks up the service's serviceType:
 * type 4 goes to start or stop, which keep one ScheduleTask per service id in ScheduleTaskMaps and
 * hand it to ScheduleUtil, and any other type just has its cached DataProcess dropped from
 * ObjectMap. start writes runState 1 when scheduling fails, and stop writes runState 0 after
 * cancelling.
 */
package org.rentano.application;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.rentano.config.AppConfig;
import org.rentano.config.ObjectMap;
import org.rentano.utils.LogUtils;
import org.rentano.utils.MapTools;
import org.rentano.utils.MyDbHelper;
import org.rentano.utils.ScheduleTask;
import org.rentano.utils.ScheduleUtil;

public class ServiceInputControl {
    /**
     * Holds the task that start added for each service id until stop or a failed start removes it;
     * stop treats a missing entry as an already stopped service.
     */
    public static Map<String, ScheduleTask> ScheduleTaskMaps = new HashMap<>();

    //操作成功后返回
    public static Map<String, Object> processSuccess(Object returnData) {
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("code", "0");
        returnMap.put("returnData", returnData);
        return returnMap;
    }

    //操作失败后返回
    public static Map<String, Object> processFail(String errorMessage) {
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("code", "-1");
        returnMap.put("message", errorMessage);
        return returnMap;
    }

    //启动采集服务
    public static Map<String, Object> start(String service_id) {
        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);
        if (Objects.nonNull(myDbHelper.getErrorMessage())) return processFail("获取采集服务执行SQL异常");

        Map<String, Object> collectServiceMap = myDbHelper.queryByParamsReturnList("""
                SELECT SI.* FROM  serviceinfo SI WHERE SI.serviceType ='4'  AND serviceID = ?""", service_id);
        List<Map<String, Object>> collectServiceList = MapTools.getMapList(collectServiceMap);
        if (!collectServiceMap.get("code").equals("0"))
            return processFail("获取采集服务执行SQL异常" + collectServiceMap.get("message"));

        if (!Objects.isNull(collectServiceList) && !collectServiceList.isEmpty()) {
            Map<String, Object> collectServiceMaps = collectServiceList.get(0);
            // A missing loopCount stays null and is passed to ScheduleTask as null, while missing
            // frequencyCount, frequencyUnit and taskType default to 1; a present value that is not
            // an integer makes parseInt throw NumberFormatException out of start.
            Integer loopCount = null == collectServiceMaps.getOrDefault("loopCount", null) ? null : Integer.parseInt(collectServiceMaps.get("loopCount").toString());
            int frequencyCount = null == collectServiceMaps.getOrDefault("frequencyCount", null) ? 1 : Integer.parseInt(collectServiceMaps.get("frequencyCount").toString());
            int frequencyUnit = null == collectServiceMaps.getOrDefault("frequencyUnit", null) ? 1 : Integer.parseInt(collectServiceMaps.get("frequencyUnit").toString());
            int taskType = null == collectServiceMaps.getOrDefault("taskType", null) ? 1 : Integer.parseInt(collectServiceMaps.get("taskType").toString());
            Object cronExpress = collectServiceMaps.get("cronExpress");
            Date taskValidDate = MapTools.strObjToDate(collectServiceMaps.get("taskValid"));
            Date taskInvalidDate = MapTools.strObjToDate(collectServiceMaps.get("taskInvalid"));

            // An existing task for the id is reused, so its loopCount and validity dates stay as
            // first read and only the interval, cron expression and task type come from this row.
            ScheduleTask scheduleTask = ScheduleTaskMaps.get(service_id);
            if (Objects.isNull(scheduleTask)) {
                scheduleTask = new ScheduleTask(service_id, loopCount, taskValidDate, taskInvalidDate);
                ScheduleTaskMaps.put(service_id, scheduleTask);
            }
            // The interval is the product of the two frequency columns, for example frequencyCount
            // 5 and frequencyUnit 60 give 300; with both columns missing it is 1.
            boolean start = ScheduleUtil.start(scheduleTask, frequencyCount * frequencyUnit, cronExpress, taskType);
            LogUtils.log("start: 2", "0", null, start ? "启动成功" : "启动失败", service_id, null, null, null, null);
            if (start) return processSuccess("启动成功");
            else {
                //启动不成功的时候，更新状态为1，返回失败
                myDbHelper.updateByCondition("update serviceinfo set runState = 1 where  serviceID =?", null, service_id);
                // Removing the task means a later stop reports the service as already stopped and
                // a later start builds a fresh ScheduleTask from the current row.
                ScheduleTaskMaps.remove(service_id);
                return processFail("启动失败");
            }
        } else return processFail("采集服务不存在");
    }

    //停止采集服务
    public static Map<String, Object> stop(String service_id) {
        ScheduleTask scheduleTask = ScheduleTaskMaps.get(service_id);
        if (Objects.isNull(scheduleTask)) return processFail("服务： " + service_id + " 已经停止");
        boolean reset = ScheduleUtil.cancel(scheduleTask);
        // The entry is removed before the database step, so even when the helper reports an error
        // the service no longer counts as running in this process.
        ScheduleTaskMaps.remove(service_id);
        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);
        if (Objects.nonNull(myDbHelper.getErrorMessage())) return processFail("服务：" + service_id + " 停止 获取数据库对象失败，异常信息 " + myDbHelper.getErrorMessage());
        //预防数据库状态没有变更
        myDbHelper.updateByCondition("update serviceinfo set runState = 0 where  serviceID =?", null, service_id);
        LogUtils.log("stop: 2", "0", null, reset ? "停止成功" : "停止失败", service_id, null, null, null, null);
        // Success is returned even when cancel reported false; only the message text tells the two
        // apart, and runState has been set to 0 either way.
        return processSuccess("停止" + (reset ? "成功" : "失败"));
    }

    /**
     * 启动或停止任务
     */
    public static Map<String, Object> startOrStop(Map<String, Object> params, String state) {
        String serviceId = Objects.isNull(params.get("serviceId")) ? null : params.get("serviceId").toString();
        if (MapTools.isBlank(serviceId))
            return processFail("服务" + (state.equals("1") ? "启动" : "停止") + (MapTools.isBlank(serviceId) ? "失败：serviceId为空" : "成功"));

        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);
        if (Objects.nonNull(myDbHelper.getErrorMessage())) return processFail("startOrStop 获取数据库连接对象失败");

        // 获取服务类型
        Map<String, Object> serviceTypeResult = myDbHelper.queryByParamsReturnList("select serviceType from serviceinfo where serviceID=?", serviceId);
        List<Map<String, Object>> serviceTypeData = MapTools.getMapList(serviceTypeResult);
        if (!serviceTypeResult.get("code").equals("0"))
            return processFail("startOrStop 获取服务类型：执行sql异常" + serviceTypeResult.get("message"));

        if (Objects.nonNull(serviceTypeData) && !serviceTypeData.isEmpty() && Objects.equals("4", serviceTypeData.get(0).get("serviceType").toString())) {
            // "0" stops; any other state value starts.
            if (state.equals("0")) return stop(serviceId);
            else return start(serviceId);
        } else {
            // For other service types, and for an id with no row, state is ignored: the cached
            // DataProcess is closed and dropped, and the next ObjectMap.getordropInput(serviceId)
            // builds a new one.
            ObjectMap.getordropInput(serviceId, false);
            return processSuccess("重启成功");
        }
    }

}
