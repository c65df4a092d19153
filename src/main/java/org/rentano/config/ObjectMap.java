/*
 * Caches one DataProcess per service id and one MyDbHelper per connection string in static maps,
 * creating entries on demand. Each two-argument method either returns the cached object, first
 * closing and replacing one that reports an error message, or closes and removes it and returns
 * null. The one-argument forms always take the get path.
 */
package org.rentano.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.rentano.application.DataProcess;
import org.rentano.utils.MyDbHelper;

public class ObjectMap {
    public static Map<String, DataProcess> dataProcessMaps = new HashMap<>();
    public static Map<String, MyDbHelper> myDbHelperMaps = new HashMap<>();

    //更新操作 true 可新建 ，false 只删除
    public static DataProcess getordropInput(String serviceId, boolean isGet) {
        if (isGet) {
            DataProcess dataProcess = dataProcessMaps.get(serviceId);
            //判断是否存在缓存数据 错误信息
            if (Objects.nonNull(dataProcess) && Objects.nonNull(dataProcess.getErrorMessage())) {
                dataProcess.close();
                dataProcess = null;
                dataProcessMaps.remove(serviceId);
            }

            if (!dataProcessMaps.containsKey(serviceId))
                dataProcessMaps.put(serviceId, new DataProcess(serviceId));
            return dataProcessMaps.get(serviceId);
        } else {
            DataProcess datacollect = dataProcessMaps.get(serviceId);
            if (Objects.nonNull(datacollect)) {
                datacollect.close();
                datacollect = null;
            }
            dataProcessMaps.remove(serviceId);
            return null;
        }
    }

    //默认
    public static DataProcess getordropInput(String serviceId) {
        return getordropInput(serviceId, true);
    }

    //默认
    public static MyDbHelper getordropMyDbHelper(String connectStr) {
        return getordropMyDbHelper(connectStr, true);
    }

    //更新操作 true 可新建 ，false 只删除
    public static MyDbHelper getordropMyDbHelper(String connectStr, boolean isGet) {
        //去除空白字符，避免同一连接串因格式不同而重复新建
        String connectKey = connectStr.replaceAll("\\s*|\r|\n|\t", "");

        // The cache is keyed by the stripped text; the helper opens with the text as given, so a
        // value such as the password "a b" keeps its space.
        if (isGet) {
            MyDbHelper myDbHelper = myDbHelperMaps.get(connectKey);
            if (Objects.nonNull(myDbHelper) && Objects.nonNull(myDbHelper.getErrorMessage())) {
                myDbHelper.close();
                myDbHelper = null;
                myDbHelperMaps.remove(connectKey);
            }

            if (!myDbHelperMaps.containsKey(connectKey))
                myDbHelperMaps.put(connectKey, new MyDbHelper(connectStr));
            return myDbHelperMaps.get(connectKey);
        } else {
            MyDbHelper myDbHelper = myDbHelperMaps.get(connectKey);
            if (Objects.nonNull(myDbHelper)) {
                myDbHelper.close();
                myDbHelper = null;
            }
            // Removal runs whether or not a helper was cached, so dropping an unknown key only
            // returns null.
            myDbHelperMaps.remove(connectKey);
            return null;
        }
    }
}
