/*
 * Boots the service host: it prepares working folders, starts Spring, settles the connection
 * strings and this machine's work id, seeds the remote MySQL schema, and starts every
 * auto-collection service assigned to this machine. Spring calls afterPropertiesSet during
 * SpringApplication.run, so the RemoteDB and RemoteLogDB beans fill AppConfig before main reads
 * it. An optional systemParams property can then override the service URL and remote connection.
 * The instance also runs scheduled jobs. One drains the static log queues in LogUtils into the log
 * database every two seconds. Others release idle DataProcess objects and request garbage
 * collection once an hour.
 */
package org.rentano;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.rentano.application.DataProcess;
import org.rentano.application.ServiceInputControl;
import org.rentano.config.AppConfig;
import org.rentano.config.ObjectMap;
import org.rentano.config.RemoteDB;
import org.rentano.config.RemoteLogDB;
import org.rentano.utils.LogUtils;
import org.rentano.utils.MapTools;
import org.rentano.utils.MyDbHelper;
import org.rentano.utils.ScheduleUtil;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Datasource auto-configuration is excluded because connections are built by hand from the JSON
 * strings in AppConfig through ObjectMap and MyDbHelper.
 */
@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
@EnableScheduling
public class MainFactoryApplication implements InitializingBean {

    /**
     * Falls back to the string "true" when baseConfig.sourceData is absent; afterPropertiesSet
     * copies it into AppConfig.SOURCE_DATA.
     */
    @Value("${baseConfig.sourceData:true}")
    private String sourceData;

    /**
     * Eleven placeholders in the column order listed here; each queued log row is bound in that
     * order by JDBCBatch, and ERROR_SQL uses the same layout for log_error.
     */
    private final String INSERT_SQL = "INSERT INTO log_success ( success, location, logContent, createtime, serviceId, workId, event, iNDataContent, outDataContent, calculationLocation, dataObjectId) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
    private final String ERROR_SQL = "INSERT INTO log_error ( success, location, logContent, createtime, serviceId, workId, event, iNDataContent, outDataContent, calculationLocation, dataObjectId) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Bound configuration beans, read once in afterPropertiesSet to build the JSON connection
     * strings.
     */
    private RemoteDB remoteDB;
    private RemoteLogDB remoteLogDB;

    /**
     * Spring supplies both beans by constructor injection, so they are set before
     * afterPropertiesSet runs.
     */
    public MainFactoryApplication(RemoteDB remoteDB, RemoteLogDB remoteLogDB) {
        this.remoteDB = remoteDB;
        this.remoteLogDB = remoteLogDB;
    }

    /**
     * Every failed step prints a message and returns, so later steps such as registering the
     * shutdown hook or starting services are skipped.
     */
    public static void main(String[] args) {
        //获取当前工作目录
        String path = System.getProperty("user.dir");
        //初始化检测文件夹是否存在，没有就创建
        if (!checkFileDir(path)) {
            System.out.println("配置文件夹检测失败");
            return;
        }
        //获取系统默认参数
        Map<String, String> systemDefaultParams = getSystemDefaultParams(path);
        //获取传入的地址 AppConfig.serviceURL和远程数据库参数AppConfig.REMOTE_DB_CONNECT
        ConfigurableApplicationContext context = SpringApplication.run(MainFactoryApplication.class, args);
        // The Environment is read only after run, so a systemParams value from the command line or
        // config can replace what afterPropertiesSet put into AppConfig.
        Environment env = context.getBean(Environment.class);
        String systemParams = env.getProperty("systemParams");
        if (Objects.nonNull(systemParams) && !"".equals(systemParams)) {
            // systemParams is a JSON object. Each value has every literal "path" replaced by the
            // working directory, so "path/cache" becomes "/opt/app/cache" when user.dir is
            // /opt/app. Each value then overwrites or adds to the defaults.
            Map<String, Object> inSystemParams = (Map) MapTools.strToObj(systemParams);
            for (String key : inSystemParams.keySet()) {
                String keyValue = inSystemParams.get(key).toString().replace("path", path);
                if (Objects.isNull(MapTools.strToObj(keyValue))) {
                    systemDefaultParams.put(key, keyValue);
                    continue;
                } else {
                    systemDefaultParams.put(key, keyValue);
                }
            }
            // Both values are taken from the merged map, so a key missing from systemParams keeps
            // its default from getSystemDefaultParams. This only happens when systemParams is
            // non-empty.
            AppConfig.serviceURL = systemDefaultParams.get("serviceURL");
            AppConfig.REMOTE_DB_CONNECT = systemDefaultParams.get("remote_db_connect");
        }
        //获取远程数据库操作对象
        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);
        // A non-null error message from the helper is treated as a failed connection and stops
        // startup before any schema work.
        if (Objects.nonNull(myDbHelper.getErrorMessage())) {
            System.out.println("初始化获取MyDbHelper对象异常");
            return;
        }
        //检查MySQL数据库有无，没有就创建基础数据
        if (!initDB(myDbHelper)) {
            System.out.println("初始化远程数据库失败");
            return;
        }
        //增加钩子函数，系统退出时关闭定时任务和各种连接数据库
        Runtime.getRuntime().addShutdownHook(new Thread(MainFactoryApplication::currentWorkExit));
        //判断本机是否已经部署
        try {
            // The largest deployNodeID registered for this serviceURL identifies this machine; a
            // code of "-1" marks a failed query.
            Map<String, String> hasDeployNodeIDMap = myDbHelper.queryForObject("select Max(deployNodeID) from deploynode where serviceURL = ? ", AppConfig.serviceURL);
            if (hasDeployNodeIDMap.get("code").equals("-1")) {
                System.out.println("初始化获取机器表信息： 执行SQL失败 " + hasDeployNodeIDMap.get("message"));
                return;
            }
            String workID = hasDeployNodeIDMap.get("returnData");
            // An empty result or "0" means this serviceURL has no row yet. A new row is inserted,
            // and its generated key becomes the work id.
            if ("".equals(workID) || "0".equals(workID)) {
                //配置表里没有本机，就新增
                Map<String, String> returnKeyValues = myDbHelper.insertReturnKeyValues("insert into deploynode(serviceURL)  values(?)", AppConfig.serviceURL);
                if (returnKeyValues.get("code").equals("-1")) {
                    System.out.println("根据serviceURL新增入库失败： insert into deploynode(serviceURL)  values(?) 参数： " + AppConfig.serviceURL);
                    return;
                } else {
                    // The generated key must be numeric, because it is later bound as the workId
                    // filter in the serviceinfo query.
                    AppConfig.WORK_ID = returnKeyValues.get("returnData");
                    if (!MapTools.isNumber(AppConfig.WORK_ID)) {
                        System.out.println("初始化workID异常： " + AppConfig.WORK_ID);
                        return;
                    }
                }
            } else {
                AppConfig.WORK_ID = workID;
            }
        } catch (Exception e) {
            System.out.println("初始化workID异常： " + LogUtils.getException(e));
            return;
        }
        // Loads only the services bound to this machine's work id.
        Map<String, Object> serviceListResult = myDbHelper.queryByParamsReturnList("SELECT serviceID,serviceType FROM serviceinfo WHERE workId = ?", AppConfig.WORK_ID);
        List<Map<String, Object>> serviceList = MapTools.getMapList(serviceListResult);
        // Both a success code of "0" and a non-null list are required; otherwise startup ends
        // after printing the message.
        if (serviceListResult.get("code").equals("0") && null != serviceList) {
            int autoCount = 0;
            for (Map<String, Object> map : serviceList) {
                Object threadsObj = map.get("serviceType");
                // serviceType is compared through toString, so a numeric 4 or the string "4" both
                // count as an auto-collection service.
                if (Objects.nonNull(threadsObj) && threadsObj.toString().equals("4")) {
                    autoCount++;
                    Map<String, Object> requestParams = new HashMap<>();
                    requestParams.put("serviceId", map.get("serviceID").toString());
                    // Each auto-collection service is started with the flag "1" and a request map
                    // holding only its serviceId as a string.
                    ServiceInputControl.startOrStop(requestParams, "1");
                }
            }
            System.out.println("本机共部署服务个数：" + serviceList.size() + ",启动主动采集个数：" + autoCount);
        } else {
            System.out.println("初始化获取服务异常： " + serviceListResult.get("message"));
            return;
        }
    }


    /**
     * 默认系统参数
     *
     * @param path
     * @return
     */
    private static Map<String, String> getSystemDefaultParams(String path) {
        // Defaults used only when systemParams is given. The local SQLite cache sits in the
        // working directory, and the log SQLite path is relative to it.
        Map<String, String> paramsMaps = new HashMap<>();
        paramsMaps.put("local_db_connect", "{\"username\":\"DB_USERNAME\",\"password\":\"DB_PASSWORD\", " +
                "\"url\":\"jdbc:sqlite:" + path + File.separator + "businessCacheLocal.sqlite\", \"driver-class-name\":\"org.sqlite.JDBC\"}");//本地缓存数据库
        paramsMaps.put("work_id", "1");//部署实例
        paramsMaps.put("serviceURL", "127.0.0.1:8080");
        paramsMaps.put("remote_db_connect", "{\"username\":\"DB_USERNAME\",\"password\":\"DB_PASSWORD\"," +
                "\"url\":\"jdbc:mysql://db.example:3306/test_cen\",\"driver-class-name\":\"com.mysql.cj.jdbc.Driver\"}");
        // Two separators are appended after "log", giving for example
        // "jdbc:sqlite:log//log.sqlite" on a system that uses '/'.
        String logPath = "jdbc:sqlite:log" + File.separator + File.separator + "log.sqlite";
        paramsMaps.put("local_log_connect", "{\"username\":\"DB_USERNAME\",\"password\":\"DB_PASSWORD\"," +
                "\"url\":\"" + logPath + "\", \"driver-class-name\":\"org.sqlite.JDBC\"}");
        return paramsMaps;
    }

    /**
     * 系统正常退出
     */
    private static void currentWorkExit() {
        // Runs as the JVM shutdown hook. Scheduled collection tasks are cancelled first, then both
        // database helpers are closed.
        ServiceInputControl.ScheduleTaskMaps.values().forEach(ScheduleUtil::cancel);
        // Both helpers are fetched by the same connection strings used at startup and by batchLog.
        ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT).close();
        ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_LOG_CONNECT).close();
        System.out.println("系统正常退出");
    }

    /**
     * 初始化检测文件夹是否存在，没有就创建
     *
     * @param path
     * @return
     */
    private static boolean checkFileDir(String path) {
        // The five folders are created directly under the working directory; mkdir creates one
        // level only, which is enough since the parent is user.dir.
        List<String> pathList = new ArrayList<String>() {{
            add("cache");
            add("plugins");
            add("ftp");
            add("upload");
            add("log");
        }};
        for (String paths : pathList) {
            File pluginPath = new File(path + File.separator + paths);
            if (!pluginPath.exists()) {
                // Stops at the first folder that cannot be created, and any folders made earlier
                // in the loop stay in place.
                boolean mkdir = pluginPath.mkdir();
                if (!mkdir) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 初始化MySQL数据，无数据就创建
     *
     * @param myDbHelper
     * @return
     */
    public static boolean initDB(MyDbHelper myDbHelper) {
        // Each of the four seed checks follows the same pattern. A count of zero, or an empty
        // result, resets the table's AUTO_INCREMENT to 1 and inserts one row, so on an empty table
        // that row gets id 1.
        Map<String, String> hasAppMap = myDbHelper.queryForObject("select count(1) hasCount  from t_application where app_id =?", "1");
        if (hasAppMap.get("code").equals("-1")) {
            System.out.println("初始化数据库 查询应用信息，查询失败： " + hasAppMap.get("message"));
            return false;
        }
        String hasApp = hasAppMap.get("returnData");
        // This seeded application is expected to receive id 1, the app_id the count query looks
        // for and the value the seeded t_auth row references.
        if (MapTools.isBlank(hasApp) || hasApp.equals("0")) {
            // 新建应用
            myDbHelper.execute("ALTER TABLE `t_application` AUTO_INCREMENT=1;");
            myDbHelper.execute("INSERT INTO `t_application` (`app_name`, `app_show_id`, `app_show_secret`, `app_code_rule`) " +
                    "VALUES ('底座', 'APP_SHOW_ID', 'APP_SHOW_SECRET', 'N2');");
        }
        Map<String, String> hasUserApp = myDbHelper.queryForObject("select count(1) hasUser  from t_user where user_id =?", "1");
        if (hasUserApp.get("code").equals("-1")) {
            System.out.println("初始化数据库 查询用户信息信息，查询失败： " + hasUserApp.get("message"));
            return false;
        }
        String hasUser = hasUserApp.get("returnData");
        if (MapTools.isBlank(hasUser) || hasUser.equals("0")) {
            // 新建用户
            myDbHelper.execute("ALTER TABLE `t_user` AUTO_INCREMENT=1;");
            myDbHelper.execute("INSERT INTO `t_user` (`user_name`, `user_pwd`) VALUES ( 'demo_user', 'USER_PASSWORD_HASH');");
        }
        // t_auth and serviceinfo are counted as whole tables, so a seed row is inserted only when
        // the table is completely empty.
        Map<String, String> hasAuthApp = myDbHelper.queryForObject("select count(1) hasAuth  from t_auth");
        if (hasAuthApp.get("code").equals("-1")) {
            System.out.println("初始化数据库 查询权限信息信息，查询失败： " + hasAuthApp.get("message"));
            return false;
        }
        String hasAuth = hasAuthApp.get("returnData");
        if (MapTools.isBlank(hasAuth) || hasAuth.equals("0")) {
            // 新建权限
            myDbHelper.execute("ALTER TABLE `t_auth` AUTO_INCREMENT=1;");
            // app_id 1 ties the system-settings menu entry to the application seeded above.
            myDbHelper.execute("INSERT INTO `t_auth` (`app_id`, `auth_name`, `auth_type`, `up_auth_id`, `auth_ident`, " +
                    "`auth_status`, `auth_comment`, `show_type`, `show_icon`, `show_index`, `is_link`, `route_info`, `file_link`, " +
                    "`queryTemplateID`, `is_show`, `code`, `queryparams`) VALUES (1, '系统设置', 1, NULL, 'systemSetting', NULL, NULL, 1, NULL, " +
                    "NULL, NULL, '/systemSetting', NULL, NULL, 1, NULL, NULL);");
        }

        Map<String, String> hasServiceApp = myDbHelper.queryForObject("select count(1) hasService  from serviceinfo");
        if (hasServiceApp.get("code").equals("-1")) {
            System.out.println("初始化数据库 查询用户信息信息，查询失败： " + hasServiceApp.get("message"));
            return false;
        }
        String hasService = hasServiceApp.get("returnData");
        if (MapTools.isBlank(hasService) || hasService.equals("0")) {
            // 新建服务
            myDbHelper.execute("ALTER TABLE `serviceinfo` AUTO_INCREMENT=1;");
            myDbHelper.execute("INSERT INTO `serviceinfo` (`serviceName`, `serviceDescribe`, `serviceType`) VALUES ( '获取全部权限', '获取全部权限', 1);");
        }
        //创建日志表
        try {
            // The two log tables share one column layout, matching the eleven columns of
            // INSERT_SQL and ERROR_SQL.
            myDbHelper.execute("CREATE TABLE log_error (id int NOT NULL auto_increment  PRIMARY KEY, success varchar(8) " +
                    "DEFAULT NULL, location varchar(256) DEFAULT NULL,  logContent text," +
                    "  serviceId int DEFAULT NULL,  workId int DEFAULT NULL,  event varchar(2) DEFAULT NULL," +
                    "  iNDataContent longtext,  outDataContent text,  calculationLocation varchar(256) DEFAULT NULL," +
                    "  dataObjectId varchar(32) DEFAULT NULL,  createtime datetime DEFAULT NULL)");
            myDbHelper.execute("CREATE TABLE log_success (id int NOT NULL auto_increment  PRIMARY KEY, success varchar(8) " +
                    "DEFAULT NULL, location varchar(256) DEFAULT NULL,  logContent text," +
                    "  serviceId int DEFAULT NULL,  workId int DEFAULT NULL,  event varchar(2) DEFAULT NULL," +
                    "  iNDataContent longtext,  outDataContent text,  calculationLocation varchar(256) DEFAULT NULL," +
                    "  dataObjectId varchar(32) DEFAULT NULL,  createtime datetime DEFAULT NULL)");
        } catch (Exception e) {
            // Any exception while creating the log tables makes initDB return false, and main then
            // stops.
            return false;
        }

        return true;
    }

    /**
     * @Description:定时任务，每小时执行， 清除本地缓存的对象
     */
    @Scheduled(cron = "0 15 * * * ?")
    public void closeObject() {
        //15分钟无响应，关闭资源
        long timeOut = 60000 * 15;
        // 60000 × 15 = 900000 ms. A process last active 20 minutes ago (1200000 ms) passes the
        // check, while one active 10 minutes ago does not.
        Collection<DataProcess> tpList = ObjectMap.dataProcessMaps.values();
        for (DataProcess dataProcess : tpList) {
            if (System.currentTimeMillis() - dataProcess.getLastActive() > timeOut) {
                String serviceId = dataProcess.getServiceId();
                // Passes the service id with false to ObjectMap.getordropInput for each process
                // idle longer than the timeout.
                ObjectMap.getordropInput(serviceId, false);
            }
        }
    }

    /**
     * @Description:定时任务，每小时执行，清除缓存
     */
    @Scheduled(cron = "0 1 * * * ?")
    public void clearGc() {
        // Asks the JVM for a collection at minute 1 of each hour; Runtime.gc is only a request.
        Runtime.getRuntime().gc();
    }

    /**
     * 2秒执行一次
     */
    @Scheduled(cron = "*/2 * * * * *")
    public void batchLog() {
        // Both maps are keyed by a millisecond timestamp string and hold the rows queued at that
        // time.
        Map<String, List<Object>> logSuccessMap = LogUtils.logSuccessMapList;
        Map<String, List<Object>> logErrorMap = LogUtils.logErrorMapList;
        if (logSuccessMap.size() == 0 && logErrorMap.size() == 0) {
            return;
        }
        long current = System.currentTimeMillis();
        // Only keys strictly earlier than the current time are drained. Rows under the current
        // millisecond wait for the next run two seconds later.
        List<String> successList = logSuccessMap.keySet().stream().filter(key -> Long.parseLong(key) < current).toList();
        List<Object> logSuccessList = new ArrayList<>();
        for (String currentTime : successList) {
            // Each drained key is removed after its rows are copied, so a row goes into at most
            // one batch.
            logSuccessList.addAll(logSuccessMap.get(currentTime));
            logSuccessMap.remove(currentTime);
        }
        List<String> errorList = logErrorMap.keySet().stream().filter(key -> Long.parseLong(key) < current).toList();
        List<Object> logErrorList = new ArrayList<>();
        for (String currentTime : errorList) {
            logErrorList.addAll(logErrorMap.get(currentTime));
            logErrorMap.remove(currentTime);
        }
        // The log helper is fetched after draining, so the drained rows are written only if it
        // reports no error.
        MyDbHelper logDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_LOG_CONNECT);
        if (Objects.nonNull(logDbHelper.getErrorMessage())) {
            System.out.println("获取日志数据库失败");
            return;
        }
        try {
            if (logSuccessList.size() > 0) {
                // Success and error rows go to separate tables in separate batches; an exception
                // in the first batch skips the second for this run.
                logDbHelper.JDBCBatch(INSERT_SQL, logSuccessList, null);
            }
            if (logErrorList.size() > 0) {
                logDbHelper.JDBCBatch(ERROR_SQL, logErrorList, null);
            }
        } catch (Exception e) {
            System.out.println("日志记录异常" + LogUtils.getException(e));
        }
    }


    @Override
    public void afterPropertiesSet() {
        // Runs inside SpringApplication.run after injection, which is why AppConfig already holds
        // connection strings when main continues. A failure here only prints a message.
        try {
            // The bean is turned into JSON and back into a map so that an extra key can be added
            // before the map is serialised again.
            Map<String, Object> mapDB = (Map) MapTools.strToObj(MapTools.objToJSONStr(remoteDB));
            // Adds the value under "driver-class-name", the same key the default connection
            // strings in getSystemDefaultParams use.
            mapDB.put("driver-class-name", mapDB.get("driverClassName"));
            AppConfig.REMOTE_DB_CONNECT = MapTools.objToJSONStr(mapDB);
            Map<String, Object> maplogDB = (Map) MapTools.strToObj(MapTools.objToJSONStr(remoteLogDB));
            maplogDB.put("driver-class-name", maplogDB.get("driverClassName"));
            AppConfig.REMOTE_DB_LOG_CONNECT = MapTools.objToJSONStr(maplogDB);
            // The service URL comes from the remote database bean and is the key used to find or
            // register this machine in deploynode.
            AppConfig.serviceURL = remoteDB.getServiceURL();
            AppConfig.SOURCE_DATA = sourceData;
        } catch (Exception e) {
            System.out.println("配置文件中，连接数据库信息错误");
        }
    }
}
