/*
 * Buffers log records in two static concurrent maps, one for successes and one for errors, each
 * keyed by the millisecond the record was made. Each record is a fixed-order value list that can
 * be bound directly as one row of a batch insert. Callers only append; draining and writing the
 * maps happens elsewhere.
 */
package org.rentano.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.rentano.config.AppConfig;

/**
 * 日志先按毫秒缓存，由 MainFactoryApplication.batchLog 定时批量写入 log_success / log_error
 */
public class LogUtils {
    /**
     * Key is the millisecond as text; value is every record logged in that millisecond, each
     * itself a List of column values.
     */
    public static Map<String, List<Object>> logSuccessMapList = new ConcurrentHashMap<>();
    public static Map<String, List<Object>> logErrorMapList = new ConcurrentHashMap<>();

    /**
     * Returns the full stack trace, cause chain included, as text.
     */
    public static String getException(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    /**
     * 一条记录的值按 INSERT_SQL 的列顺序：success, location, logContent, createtime, serviceId, workId,
     * event, iNDataContent, outDataContent, calculationLocation, dataObjectId
     */
    public static void log(String location, String success, String library_id, String logContent, String serviceId,
                           Object inData, String dataObjectId, Object outData, Object event) {
        // Order must match the insert's column list; library_id fills the calculationLocation
        // slot, the event becomes text or null, and inData/outData become JSON text.
        List<Object> record = Arrays.asList(success, location, logContent, MapTools.dateTostr(new Date()), serviceId,
                AppConfig.WORK_ID, Objects.toString(event, null), MapTools.objToJSONStr(inData),
                MapTools.objToJSONStr(outData), library_id, dataObjectId);
        // Only success "0" goes to the success map; any other value, null included, counts as an
        // error.
        Map<String, List<Object>> logMap = "0".equals(success) ? logSuccessMapList : logErrorMapList;
        // compute is atomic per key on a ConcurrentHashMap, so two calls in the same millisecond
        // append to one list without losing either record.
        logMap.compute(String.valueOf(System.currentTimeMillis()), (key, records) -> {
            List<Object> tpList = Objects.isNull(records) ? new ArrayList<>() : records;
            tpList.add(record);
            return tpList;
        });
    }
}
