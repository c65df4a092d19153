/*
 * start() rebuilds the rentano_test MySQL database from schema.sql, then boots the program and
 * keeps its port in a static field that also marks the start as done. run() can boot it again on
 * the same database. The query helpers go through the MyDbHelper that ObjectMap gives for CONNECT
 * and read results under the returnData key. post and signIn call the running program over HTTP,
 * and await polls a condition.
 */
package org.rentano;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.rentano.config.ObjectMap;
import org.rentano.utils.MapTools;
import org.rentano.utils.MyDbHelper;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

/** Starts the program once through its own main on a fresh database, and gives the tests its port and database. */
public class TestApp {
    static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/rentano_test";
    /**
     * JSON config for root with an empty password; db() passes it to ObjectMap, so every helper
     * call shares one MyDbHelper.
     */
    static final String CONNECT = "{\"url\":\"" + DB_URL + "\",\"username\":\"root\",\"password\":\"\",\"driver-class-name\":\"com.mysql.cj.jdbc.Driver\"}";
    static final String SERVICE_URL = "127.0.0.1:test";
    /**
     * Zero until start() has booted the program, so it doubles as the run-once guard.
     */
    static int port;

    static synchronized void start() throws Exception {
        // The method is synchronized, so two callers cannot both see 0 and boot twice.
        if (port != 0) return;
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS rentano_test");
            statement.execute("CREATE DATABASE rentano_test");
            statement.execute("USE rentano_test");
            // Split on semicolons; only chunks containing CREATE run, which skips the empty
            // remainder after the last semicolon and any other statements.
            for (String sql : Files.readString(Path.of("src/main/resources/db/schema.sql")).split(";")) {
                if (sql.contains("CREATE")) statement.execute(sql);
            }
        }
        // With server.port=0 the server picks a free port and Spring publishes it as
        // local.server.port.
        port = Integer.parseInt(run().getEnvironment().getProperty("local.server.port"));
    }

    /** One start of the program, as its main does it. */
    static ConfigurableApplicationContext run() {
        // main returns nothing, so a run listener added through withHook, which applies only while
        // the given action runs, catches the context once the application has started.
        AtomicReference<ConfigurableApplicationContext> context = new AtomicReference<>();
        SpringApplication.withHook(application -> new SpringApplicationRunListener() {
            @Override
            public void started(ConfigurableApplicationContext started, Duration timeTaken) {
                context.set(started);
            }
        }, () -> MainFactoryApplication.main(new String[]{"--server.port=0", "--remote-db.url=" + DB_URL,
                "--remote-log-db.url=" + DB_URL, "--remote-db.service-url=" + SERVICE_URL}));
        return context.get();
    }

    static MyDbHelper db() {
        return ObjectMap.getordropMyDbHelper(CONNECT);
    }

    static String insert(String sql, Object... params) {
        // The helper methods return a map of strings; returnData carries the result as text, which
        // is why counts compare to "1".
        return db().insertReturnKeyValues(sql, params).get("returnData");
    }

    static List<Map<String, Object>> rows(String sql, Object... params) {
        return MapTools.getMapList(db().queryByParamsReturnList(sql, params));
    }

    static String value(String sql, Object... params) {
        return db().queryForObject(sql, params).get("returnData");
    }

    static String jdbcSource() {
        // Stores CONNECT as a data source row and returns what insert reads back for it.
        return insert("insert into datasourceinfo(connectConfig) values(?)", CONNECT);
    }

    static Map<String, Object> post(String path, Map<String, String> headers, Object body) {
        HttpHeaders httpHeaders = new HttpHeaders();
        headers.forEach(httpHeaders::add);
        // Needs port from start(); the JSON reply is read into a plain Map.
        return new RestTemplate().postForObject("http://127.0.0.1:" + port + path, new HttpEntity<>(body, httpHeaders), Map.class);
    }

    /** Headers of the seed user, signed in through the program. */
    static Map<String, String> signIn() {
        return signIn("demo_user", "USER_PASSWORD_HASH");
    }

    static Map<String, String> signIn(String username, String password) {
        // Two calls: the seeded app id and secret obtain an app_token, which then goes with the
        // user's credentials to sign-in, whose user_id and user_token come back as a header map.
        Map<String, Object> token = post("/foxlibc/getToken", Map.of(), Map.of("appid", "APP_SHOW_ID", "appSecret", "APP_SHOW_SECRET"));
        String appToken = ((Map<?, ?>) token.get("returnData")).get("app_token").toString();
        Map<?, ?> user = (Map<?, ?>) post("/foxlibc/sign-in", Map.of(), Map.of("username", username,
                "password", password, "app_token", appToken)).get("returnData");
        return Map.of("user_id", user.get("user_id").toString(), "user_token", user.get("user_token").toString());
    }

    static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The condition is checked first; while false, the deadline (now plus seconds × 1000 ms,
        // e.g. 10000 ms for 10) is tested before each 200 ms sleep, and passing it throws.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(200)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + seconds + " s");
        }
    }
}
