/*
 * Tests the collection scheduler through /controlApi start and stop. They cover repeated copying
 * between tables, ending by loopCount or by validity dates, cron timing, starting a node's
 * services when the app boots, and dropping the cache of a data service. Results are watched
 * through the database and ServiceInputControl.ScheduleTaskMaps, polled with TestApp.await.
 */
package org.rentano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.rentano.application.ServiceInputControl;
import org.rentano.config.AppConfig;
import org.rentano.config.ObjectMap;

class CollectionTest {
    static String source;
    static Map<String, String> user;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        source = TestApp.jdbcSource();
        user = TestApp.signIn();
        TestApp.db().execute("create table col_src (id int primary key, name varchar(20))");
        TestApp.db().execute("insert into col_src values (1, 'a'), (2, 'b')");
        TestApp.db().execute("create table col_runs (id int auto_increment primary key, serviceId int)");
    }

    /** A collection service whose step runs the given SQL with the given event into the given table. */
    static String collectService(String columns, String values, String sql, String event, String table) {
        // columns and values are pasted raw into the insert, each starting with a comma, so a test
        // can add serviceinfo fields, such as ", loopCount" with ", 2".
        String service = TestApp.insert("insert into serviceinfo(serviceName, serviceType, frequencyCount, frequencyUnit" + columns + ") values('collect', 4, 1, 1" + values + ")");
        TestApp.insert("insert into calculation_library(service_id, library_type, datasource_id, computing_expression, event, sourceObjectName) values(?, 3, ?, ?, ?, ?)", service, source, sql, event, table);
        return service;
    }

    static Map<String, Object> control(String action, Object service) {
        // A null service sends an empty body, used to check a start without serviceId.
        return TestApp.post("/controlApi/" + action, user, service == null ? Map.of() : Map.of("serviceId", service));
    }

    @Test
    void startCopiesOnEachRunAndStopEndsTheRuns() throws Exception {
        TestApp.db().execute("create table col_dst (id int primary key, name varchar(20))");
        // Event 7 step: selects from col_src and saves into col_dst.
        String service = collectService("", "", "select id, name from col_src", "7", "col_dst");
        assertEquals("启动成功", control("start", service).get("returnData"));
        // The first runs copy rows 1 and 2. A row added later shows up after a further run, which
        // proves the service keeps running.
        TestApp.await(() -> "2".equals(TestApp.value("select count(1) from col_dst")), 10);
        TestApp.db().execute("insert into col_src values (3, 'c')");
        TestApp.await(() -> "3".equals(TestApp.value("select count(1) from col_dst")), 10);
        assertEquals("停止成功", control("stop", service).get("returnData"));
        // A second stop answers with an already-stopped message instead of success.
        assertTrue(control("stop", service).get("message").toString().contains("已经停止"));
        assertEquals("-1", control("start", null).get("code"));
    }

    @Test
    void loopCountEndsTheService() throws Exception {
        String service = collectService(", loopCount", ", 2", "insert into col_runs(serviceId) values(8)", null, null);
        assertEquals("启动成功", control("start", service).get("returnData"));
        // With loopCount 2 the service drops out of ScheduleTaskMaps on its own, having written
        // exactly two rows.
        TestApp.await(() -> !ServiceInputControl.ScheduleTaskMaps.containsKey(service), 10);
        assertEquals("2", TestApp.value("select count(1) from col_runs where serviceId = 8"));
    }

    @Test
    void validityDatesBoundTheRuns() throws Exception {
        // taskInvalid lies in the past. start still reports success, and the first run stops the
        // service before inserting anything.
        String expired = collectService(", taskInvalid", ", '2020-01-01 00:00:00'", "insert into col_runs(serviceId) values(0)", null, null);
        assertEquals("启动成功", control("start", expired).get("returnData"));
        TestApp.await(() -> !ServiceInputControl.ScheduleTaskMaps.containsKey(expired), 10);

        // taskValid lies far ahead, so each run returns early. After 2.5 seconds the task is still
        // registered and neither service has written a row.
        String notYet = collectService(", taskValid", ", '2999-01-01 00:00:00'", "insert into col_runs(serviceId) values(1)", null, null);
        assertEquals("启动成功", control("start", notYet).get("returnData"));
        Thread.sleep(2500);
        assertTrue(ServiceInputControl.ScheduleTaskMaps.containsKey(notYet));
        assertEquals("0", TestApp.value("select count(1) from col_runs where serviceId in (0, 1)"));
        control("stop", notYet);
    }

    @Test
    void cronServicesRunOnTheirExpression() throws Exception {
        // taskType 2 with a six-field Spring cron that fires every second.
        String service = collectService(", taskType, cronExpress", ", 2, '*/1 * * * * *'", "insert into col_runs(serviceId) values(7)", null, null);
        assertEquals("启动成功", control("start", service).get("returnData"));
        TestApp.await(() -> !"0".equals(TestApp.value("select count(1) from col_runs where serviceId = 7")), 10);
        control("stop", service);

        String bad = collectService(", taskType, cronExpress", ", 2, 'not a cron'", "select 1", null, null);
        // An unparsable cron fails the start and leaves no registered task.
        assertEquals("启动失败", control("start", bad).get("message"));
        assertFalse(ServiceInputControl.ScheduleTaskMaps.containsKey(bad));
    }

    @Test
    void mainStartsThisNodesCollectionServices() {
        // workId is set to this node's AppConfig.WORK_ID. TestApp.run() boots the app again, and
        // the service is found scheduled afterwards.
        String service = collectService(", workId", ", " + AppConfig.WORK_ID, "select 1", null, null);
        TestApp.run().close();
        assertTrue(ServiceInputControl.ScheduleTaskMaps.containsKey(service));
        assertEquals("停止成功", control("stop", service).get("returnData"));
    }

    @Test
    void startOrStopOfADataServiceDropsItsCache() {
        String service = TestApp.insert("insert into serviceinfo(serviceName, serviceType) values('data', 1)");
        // Loads the serviceType 1 service into ObjectMap. stop on it answers with the restart
        // message and removes the cached entry from dataProcessMaps.
        ObjectMap.getordropInput(service);
        assertEquals("重启成功", control("stop", service).get("returnData"));
        assertFalse(ObjectMap.dataProcessMaps.containsKey(service));
    }
}
