/*
 * Holds process-wide settings in static fields: database connection strings, the service address,
 * a retry limit, a shared date pattern, operation codes with their SQL templates, and a Jackson
 * ObjectMapper prepared once when the class loads.
 */
package org.rentano.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AppConfig {
    //数据库连接字符串--参数
    public static String REMOTE_DB_CONNECT = "";
    //数据库日志库连接字符串--参数
    public static String REMOTE_DB_LOG_CONNECT = "";
    //服务地址与端口
    public static String serviceURL = "";
    //工号
    public static String WORK_ID;
    //报错重试次数
    public static Integer SERVICE_ERR_MAX = 3;
    //时间格式
    public final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    //大口数据库表是否要求同步
    public static HashMap<String, HashSet<Object>> event6Map = new HashMap<>();
    //gis:gisId serviceId:serviceId
    public static String SOURCE_DATA = "";

    //静态数据的操作类型
    public static HashMap<String, String> staticEvent = new HashMap<>() {{
        put("select", "0");
        put("update", "2");
        put("insert", "1");
        put("delete", "3");
    }};

    //各操作类型对应的SQL模板
    public static Map<String, String> eventSQL = new HashMap<>() {{
        put("0", "select 字段 from 表名");
        put("1", "insert into 表名(字段) values(值) ");
        put("2", "update 表名 set 值 ");
        put("3", "delete from 表名 ");
    }};

    //Jackson配置
    public static final ObjectMapper mapper = new ObjectMapper();

    static {
        // With JavaTimeModule registered and timestamps disabled, java.time values are written as
        // ISO-8601 text instead of numbers.
        mapper.registerModule(new JavaTimeModule());
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    }
}
