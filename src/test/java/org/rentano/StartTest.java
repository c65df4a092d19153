/*
 * Integration tests against the one program instance that TestApp boots for the class. They check
 * that startup seeds an empty schema once and a second start adds no rows and keeps
 * AppConfig.WORK_ID. They also check that queued log records reach their tables and that ObjectMap
 * hands back the same MyDbHelper for a config written with different layout.
 */
package org.rentano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.rentano.config.AppConfig;
import org.rentano.config.ObjectMap;
import org.rentano.utils.MyDbHelper;
import org.rentano.utils.LogUtils;

class StartTest {
    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    /**
     * A count of exactly 1 shows each seed row exists and was not inserted twice; the log tables
     * only need to be readable.
     */
    private void assertSeededOnce() {
        assertEquals("1", TestApp.value("select count(1) from deploynode where serviceURL = ?", TestApp.SERVICE_URL));
        assertEquals("1", TestApp.value("select count(1) from t_application where app_show_id = 'APP_SHOW_ID'"));
        assertEquals("1", TestApp.value("select count(1) from t_user where user_name = 'demo_user'"));
        assertEquals("1", TestApp.value("select count(1) from t_auth where auth_ident = 'systemSetting'"));
        assertEquals("1", TestApp.value("select count(1) from serviceinfo where serviceName = '获取全部权限'"));
        assertNotNull(TestApp.rows("select * from log_success"));
        assertNotNull(TestApp.rows("select * from log_error"));
    }

    @Test
    void startSeedsAnEmptySchemaAndASecondStartAddsNothing() {
        assertSeededOnce();
        String workId = AppConfig.WORK_ID;
        // A second full start on the same database, whose context is closed at once; the seed must
        // stay single.
        TestApp.run().close();
        assertSeededOnce();
        assertEquals(workId, AppConfig.WORK_ID);
    }

    @Test
    void batchLogWritesQueuedRecords() throws Exception {
        LogUtils.log("test:ok", "0", "7", "成功内容", "1", java.util.Map.of("a", 1), "d1", null, "1");
        LogUtils.log("test:err", "-1", "8", "失败内容", "1", null, "d2", null, null);
        // The records are written in the background, so the test polls up to 10 seconds: the input
        // map must arrive as JSON text, the third argument as calculationLocation and the seventh
        // as dataObjectId.
        TestApp.await(() -> "1".equals(TestApp.value("select count(1) from log_success where location = 'test:ok' and iNDataContent = '{\"a\":1}' and calculationLocation = '7'"))
                && "1".equals(TestApp.value("select count(1) from log_error where location = 'test:err' and dataObjectId = 'd2'")), 10);
    }

    @Test
    void helperCacheIgnoresLayoutButKeepsSpacesInsideValues() {
        TestApp.db().execute("CREATE USER IF NOT EXISTS 'rentano_spaced'@'%' IDENTIFIED BY 'a b'");
        TestApp.db().execute("GRANT SELECT ON rentano_test.* TO 'rentano_spaced'@'%'");
        // The password "a b" holds a space, so the successful connect checked next shows that
        // value reached the driver intact.
        String connect = TestApp.CONNECT.replace("\"root\"", "\"rentano_spaced\"").replace("\"password\":\"\"", "\"password\":\"a b\"");
        MyDbHelper helper = ObjectMap.getordropMyDbHelper(connect);
        assertNull(helper.getErrorMessage());
        // Newlines and indentation after every comma must still hit the cached helper, so layout
        // alone does not make a new cache entry.
        assertSame(helper, ObjectMap.getordropMyDbHelper(connect.replace(",", ",\n  ")));
    }
}
