/*
 * Exercises data services over HTTP: insert, query, modify and delete through /openApi. It also
 * covers per-user column and row rights, token-checked search and sendData, JavaScript steps with
 * is_exec, event 7 copying, spreadsheet upload and recovery of failed data. Each test builds its
 * own tables and serviceinfo and calculation_library rows, so the tests share only the app and the
 * signed-in user.
 */
package org.rentano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;

class DataServiceTest {
    static String source;
    static Map<String, String> user;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        source = TestApp.jdbcSource();
        user = TestApp.signIn();
    }

    /** A data service of one step on a table of its own. */
    static String tableService(String table, String event) {
        // The table gets an auto-increment id, then a serviceType 1 service with one library_type
        // 3 step on it; event may be null.
        TestApp.db().execute("create table " + table + " (id int auto_increment primary key, name varchar(20), dept varchar(20), age int)");
        String service = TestApp.insert("insert into serviceinfo(serviceName, serviceType) values(?, 1)", table);
        TestApp.insert("insert into calculation_library(service_id, library_type, datasource_id, sourceObjectName, event) values(?, 3, ?, ?, ?)", service, source, table, event);
        return service;
    }

    /** A service of custom-code steps, each given as code and is_exec. */
    static String codeService(String... codeAndIsExec) {
        String service = TestApp.insert("insert into serviceinfo(serviceName, serviceType) values('code', 1)");
        for (int i = 0; i < codeAndIsExec.length; i += 2) {
            // Each code and is_exec pair becomes one library_type 2 step with library_sort set to
            // its array index (0, 2, 4…), so sort order follows argument order.
            TestApp.insert("insert into calculation_library(service_id, library_type, library_sort, computing_expression, is_exec) values(?, 2, ?, ?, ?)", service, i, codeAndIsExec[i], codeAndIsExec[i + 1]);
        }
        return service;
    }

    static Map<String, Object> call(String path, Map<String, String> headers, Object serviceId, Object dataContent) {
        Map<String, Object> body = new HashMap<>();
        // A HashMap is used because, unlike Map.of, it accepts the null serviceId and dataContent
        // that several tests send.
        body.put("serviceId", serviceId);
        body.put("dataContent", dataContent);
        return TestApp.post(path, headers, body);
    }

    static List<Map<String, Object>> rowsOf(Map<String, Object> result) {
        // Fails with the whole result as the message unless code is "0", then returns returnData
        // as rows.
        assertEquals("0", result.get("code"), String.valueOf(result));
        return (List<Map<String, Object>>) result.get("returnData");
    }

    @Test
    void newQueryModifyAndMoveData() {
        String service = tableService("ds_person", null);
        // newdata returns the number of rows inserted: 2 for two maps.
        assertEquals(2, call("/openApi/newdata", user, service, List.of(Map.of("name", "a", "dept", "A", "age", 1), Map.of("name", "b", "dept", "B", "age", 2))).get("returnData"));
        List<Map<String, Object>> rows = rowsOf(call("/openApi/query", user, service, null));
        assertEquals(2, rows.size());
        Object idA = rows.get(0).get("id"), idB = rows.get(1).get("id");
        assertEquals(1, call("/openApi/modifydata", user, service, Map.of("id", idA, "age", 10)).get("returnData"));
        assertEquals("10", TestApp.value("select age from ds_person where id = ?", idA));
        assertEquals(1, call("/openApi/movedata", user, service, Map.of("id", idB)).get("returnData"));
        // A dataContent map filters the query. Name a returns only the remaining row with its new
        // age, and b's row is gone.
        assertEquals(List.of(Map.of("id", idA, "name", "a", "dept", "A", "age", 10)), rowsOf(call("/openApi/query", user, service, Map.of("name", "a"))));

        // modifydata without the key column id fails.
        assertEquals("-1", call("/openApi/modifydata", user, service, Map.of("name", "no key")).get("code"));
        Map<String, Object> wrongEvent = new HashMap<>(Map.of("serviceId", service, "event", "0"));
        // A body with event 0 and no dataContent fails.
        assertEquals("-1", TestApp.post("/openApi/newdata", user, wrongEvent).get("code"));
        assertEquals("-1", call("/openApi/query", user, null, null).get("code"));
        // A missing serviceId and a wrong user_token both fail.
        assertEquals("-1", call("/openApi/query", Map.of("user_id", "1", "user_token", "bad"), service, null).get("code"));
    }

    @Test
    void queryKeepsToTheUsersColumnsAndRows() {
        String service = tableService("ds_auth", null);
        TestApp.db().execute("insert into ds_auth(name, dept, age) values('a', 'A', 1), ('b', 'B', 2), ('c', 'A', 3)");
        String userId = TestApp.insert("insert into t_user(user_name, user_pwd) values('limited', 'pw')");
        String nameSet = TestApp.insert("insert into querytemplatecolumnset(serviceOutPutId, columnName) values(99, 'name')");
        String deptSet = TestApp.insert("insert into querytemplatecolumnset(serviceOutPutId, columnName) values(99, 'dept')");
        // The limited user gets two grants on auth 99: column name with no row rule, and column
        // dept with row rule A.
        TestApp.insert("insert into t_user_group_auth(user_id, auth_id, queryTemplateColumnSetID, row_auth) values(?, 99, ?, null), (?, 99, ?, 'A')", userId, nameSet, userId, deptSet);

        Map<String, Object> body = new HashMap<>(Map.of("serviceId", service, "authId", "99"));
        List<Map<String, Object>> rows = rowsOf(TestApp.post("/openApi/query", TestApp.signIn("limited", "pw"), body));
        // Only the granted columns come back, and only the rows where dept is A (a and c).
        assertEquals(List.of(Map.of("name", "a", "dept", "A"), Map.of("name", "c", "dept", "A")), rows);
        // With the rule changed to !A and an age 2 filter, only b is left.
        TestApp.db().updateByCondition("update t_user_group_auth set row_auth = '!A' where queryTemplateColumnSetID = ?", null, deptSet);
        body.put("dataContent", Map.of("age", 2));
        assertEquals(List.of(Map.of("name", "b", "dept", "B")), rowsOf(TestApp.post("/openApi/query", TestApp.signIn("limited", "pw"), body)));
        // With belowSet renamed away the query fails. The finally block renames it back so later
        // tests still find it.
        TestApp.db().execute("rename table belowSet to belowSet_off");
        try {
            assertEquals("-1", TestApp.post("/openApi/query", TestApp.signIn("limited", "pw"), body).get("code"));
        } finally {
            TestApp.db().execute("rename table belowSet_off to belowSet");
        }
    }

    @Test
    void searchByIdAndSendDataNeedAToken() {
        TestApp.db().execute("create table ds_search (id int primary key, name varchar(20))");
        TestApp.db().execute("insert into ds_search values(1, 'found')");
        // The search body names no service. The service row is created with the fixed serviceID
        // 10007, and the body carries id 7, yet the row with id 1 comes back.
        TestApp.insert("insert into serviceinfo(serviceID, serviceName, serviceType) values(10007, 'search', 1)");
        TestApp.insert("insert into calculation_library(service_id, library_type, datasource_id, sourceObjectName) values(10007, 3, ?, 'ds_search')", source);
        assertEquals(List.of(Map.of("id", 1, "name", "found")), rowsOf(TestApp.post("/newOpenApi/search", user, Map.of("id", "7"))));
        // The same search without user headers fails.
        assertEquals("-1", TestApp.post("/newOpenApi/search", Map.of(), Map.of("id", "7")).get("code"));

        // The step reads the request's dataContent through a rule, so a + b with 2 and 3 returns
        // 5.
        String sum = codeService("var d = 《Map.0.dataContent》; d.a + d.b", null);
        assertEquals(5, ((Number) call("/externalApi/openApi/sendData", user, sum, Map.of("a", 2, "b", 3)).get("returnData")).intValue());
        assertEquals("-1", call("/externalApi/openApi/sendData", Map.of("user_id", "1"), sum, Map.of("a", 2, "b", 3)).get("code"));
    }

    @Test
    void isExecRunsSkipsOrStopsTheStep() {
        // Two steps. The first returns 'first', with its is_exec taken from dataContent.mode. The
        // second appends -second to the returnData named by index 1, which the results show is the
        // first step's value.
        String service = codeService("'first'", "《String.0.dataContent.mode》", "《String.1.returnData》 + '-second'", null);
        // is_exec 0 runs the step, 1 skips it and leaves its value null, and 2 ends the service.
        assertEquals("first-second", call("/externalApi/openApi/sendData", user, service, Map.of("mode", "0")).get("returnData"));
        assertEquals("null-second", call("/externalApi/openApi/sendData", user, service, Map.of("mode", "1")).get("returnData"));
        Map<String, Object> stopped = call("/externalApi/openApi/sendData", user, service, Map.of("mode", "2"));
        assertEquals("0", stopped.get("code"));
        // A stopped service still reports code 0 and hands back the untouched dataContent.
        assertEquals(Map.of("mode", "2"), stopped.get("dataContent"));
    }

    @Test
    void scriptErrorsFailTheService() {
        // Code that fails to compile reports the engine-creation message. Code that compiles but
        // calls an unknown function fails at run time with the execution message.
        Map<String, Object> compile = call("/externalApi/openApi/sendData", user, codeService("var = ;", null), null);
        assertTrue(compile.get("message").toString().contains("创建引擎失败"), String.valueOf(compile));
        Map<String, Object> runtime = call("/externalApi/openApi/sendData", user, codeService("noSuchFunction()", null), null);
        assertTrue(runtime.get("message").toString().contains("脚本执行失败"), String.valueOf(runtime));
    }

    @Test
    void eventSevenQueriesThenSaves() {
        tableService("ds_src", null);
        tableService("ds_copy", null);
        TestApp.db().execute("insert into ds_src(name, age) values('a', 1), ('b', 2)");
        String service = TestApp.insert("insert into serviceinfo(serviceName, serviceType) values('copy', 1)");
        // Event 7 step: runs the select on ds_src and saves the rows into ds_copy; the first call
        // returns 2 saved rows.
        TestApp.insert("insert into calculation_library(service_id, library_type, datasource_id, sourceObjectName, computing_expression, event) values(?, 3, ?, 'ds_copy', 'select id, name, age from ds_src', '7')", service, source);
        assertEquals(2, call("/externalApi/openApi/sendData", user, service, null).get("returnData"));
        TestApp.db().execute("update ds_src set age = 20 where name = 'b'");
        // After b's age changes, a second run leaves two rows in ds_copy with b at 20 instead of
        // adding new rows.
        call("/externalApi/openApi/sendData", user, service, null);
        assertEquals(List.of(Map.of("name", "a", "age", 1), Map.of("name", "b", "age", 20)), TestApp.rows("select name, age from ds_copy order by id"));
    }

    @Test
    void uploadInsertsTheRowsOfAWorkbook() throws Exception {
        // Event 1 step on ds_upload receives the uploaded rows.
        String service = tableService("ds_upload", "1");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            // A header row followed by two data rows, with only the name and dept columns.
            String[][] cells = {{"name", "dept"}, {"x", "X"}, {"y", "Y"}};
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < 2; c++) row.createCell(c).setCellValue(cells[r][c]);
            }
            workbook.write(xlsx);
        }
        // An empty file fails, a user_id without user_token fails, and the real workbook inserts x
        // and y in sheet order.
        assertEquals("-1", upload(service, "empty.xlsx", new byte[0], user).get("code"));
        assertEquals("-1", upload(service, "rows.xlsx", xlsx.toByteArray(), Map.of("user_id", "1")).get("code"));
        assertEquals("0", upload(service, "rows.xlsx", xlsx.toByteArray(), user).get("code"));
        assertEquals(List.of(Map.of("name", "x", "dept", "X"), Map.of("name", "y", "dept", "Y")), TestApp.rows("select name, dept from ds_upload order by id"));
    }

    private Map<String, Object> upload(String service, String name, byte[] content, Map<String, String> headers) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("serviceId", service);
        // Giving the resource a filename makes Spring send this part as a file in the multipart
        // form.
        form.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        return TestApp.post("/openApi/upload", headers, form);
    }

    @Test
    void failedDataIsRecoveredFromTheFailedStep() throws Exception {
        String service = TestApp.insert("insert into serviceinfo(serviceName, serviceType) values('recover', 1)");
        // The step points at ds_recover before that table exists, so newdata fails. The test then
        // waits for a log_error entry for this service.
        TestApp.insert("insert into calculation_library(service_id, library_type, datasource_id, sourceObjectName) values(?, 3, ?, 'ds_recover')", service, source);
        assertEquals("-1", call("/openApi/newdata", user, service, Map.of("name", "late")).get("code"));
        TestApp.await(() -> !"0".equals(TestApp.value("select count(1) from log_error where serviceId = ?", service)), 10);

        TestApp.db().execute("create table ds_recover (id int auto_increment primary key, name varchar(20))");
        // Once the table exists, recovery writes the stored row and clears the service's log_error
        // entries.
        assertEquals("0", TestApp.post("/openApi/abnormalDataRecovery", user, Map.of("serviceId", service)).get("code"));
        assertEquals("late", TestApp.value("select name from ds_recover"));
        assertEquals("0", TestApp.value("select count(1) from log_error where serviceId = ?", service));
    }
}
