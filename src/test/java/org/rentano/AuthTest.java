/*
 * End-to-end tests of the /foxlibc endpoints on the shared TestApp, started once for the class.
 * They cover issuing and refreshing app tokens, captcha-guarded sign-in, rights lookup and
 * sign-out. They also cover building a query column set from a table's columns or from a step's
 * SQL. Each test fetches its own app token where it needs one.
 */
package org.rentano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthTest {
    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    /**
     * Sends no headers; tokens and user ids travel in the body.
     */
    private static Map<String, Object> post(String path, Object body) {
        return TestApp.post("/foxlibc/" + path, Map.of(), body);
    }

    private static String appToken() {
        // getToken puts the token under returnData.app_token.
        return ((Map<?, ?>) post("getToken", Map.of("appid", "APP_SHOW_ID", "appSecret", "APP_SHOW_SECRET")).get("returnData")).get("app_token").toString();
    }

    @Test
    void appTokensAreGivenForTheRightSecretOnly() {
        // A token is 24 digits.
        assertTrue(appToken().matches("\\d{24}"));
        // application-token answers in the other shape: code "0" with data.appToken instead of
        // returnData.
        Map<String, Object> second = post("application-token", Map.of("appid", "APP_SHOW_ID", "appSecret", "APP_SHOW_SECRET"));
        assertEquals("0", second.get("code"));
        assertNotNull(((Map<?, ?>) second.get("data")).get("appToken"));
        Map<String, Object> wrong = post("getToken", Map.of("appid", "APP_SHOW_ID", "appSecret", "nope"));
        assertEquals("错误的appid或appSecret", wrong.get("message"));
    }

    @Test
    void refreshTokenRenewsAKnownTokenOnly() {
        String token = appToken();
        Map<String, Object> renewed = post("refreshToken", Map.of("app_token", token));
        // Refreshing a known token returns that same token. An empty or missing app_token gives
        // code -1.
        assertEquals(token, ((Map<?, ?>) renewed.get("returnData")).get("app_token"));
        assertEquals("-1", post("refreshToken", Map.of("app_token", "")).get("code"));
        assertEquals("-1", post("refreshToken", Map.of()).get("code"));
    }

    @Test
    void captchaSignInRightsAndSignOut() throws Exception {
        String token = appToken();
        Map<?, ?> vcode = (Map<?, ?>) post("getVCode", Map.of("app_token", token)).get("returnData");
        // The verifyCode field returned by getVCode must decode from Base64 into an image ImageIO
        // can read.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(vcode.get("verifyCode").toString()))));
        // The plain code is stored per app token in t_application_login and is two digits.
        String code = TestApp.value("select app_code from t_application_login where app_token = ?", token);
        assertTrue(code.matches("\\d{2}"));

        // Picks a code sure to differ from the real one: 11 when it is 00, otherwise 00.
        String wrongCode = code.equals("00") ? "11" : "00";
        Map<String, Object> signIn = new HashMap<>(Map.of("username", "demo_user", "password", "USER_PASSWORD_HASH", "app_token", token, "verifyCode", wrongCode));
        // Everything but the code is right here, so only the captcha message can result.
        assertEquals("验证码错误或过期", post("sign-in", signIn).get("message"));
        signIn.put("verifyCode", code);
        signIn.put("password", "wrong");
        assertEquals("用户名或密码错误", post("sign-in", signIn).get("message"));
        signIn.put("password", "USER_PASSWORD_HASH");
        // The same captcha code still signs in after the two failed attempts.
        Map<?, ?> user = (Map<?, ?>) post("sign-in", signIn).get("returnData");
        // The signed-in user_id and user_token are then sent as the body of getAuth and loginOut.
        Map<String, String> headers = Map.of("user_id", user.get("user_id").toString(), "user_token", user.get("user_token").toString());

        List<?> auths = (List<?>) post("getAuth", headers).get("returnData");
        // The demo user's rights must include the systemSetting ident.
        assertTrue(auths.stream().anyMatch(auth -> "systemSetting".equals(((Map<?, ?>) auth).get("auth_ident"))));
        assertEquals("0", post("loginOut", headers).get("code"));
        // After loginOut the same user token is refused.
        assertEquals("-1", post("getAuth", headers).get("code"));
    }

    @Test
    void initColumnSetFollowsTheTableAndTheSql() {
        // The old column has no comment, and name's comment is expected to come back as its
        // columnDescribe.
        TestApp.db().execute("create table cs_table (id int primary key comment '编号', name varchar(20) comment '名称', old varchar(20))");
        String source = TestApp.jdbcSource();
        String service = TestApp.insert("insert into serviceinfo(serviceName, serviceType) values('列设置', 1)");
        // A library_type 3 step on cs_table with no SQL, so the column set follows the table
        // itself.
        String step = TestApp.insert("insert into calculation_library(service_id, library_type, datasource_id, sourceObjectName) values(?, 3, ?, 'cs_table')", service, source);
        String auth = TestApp.insert("insert into t_auth(app_id, auth_name, serviceID) values(1, '列设置', ?)", service);

        // Three columns for id, name and old; rows are stored with the auth id as serviceOutPutId.
        List<?> set = (List<?>) post("initColumnSet", Map.of("auth_id", auth)).get("returnData");
        assertEquals(3, set.size());
        assertEquals("名称", TestApp.value("select columnDescribe from querytemplatecolumnset where serviceOutPutId = ? and columnName = 'name'", auth));

        TestApp.db().execute("alter table cs_table drop column old");
        // After a column is dropped, a new call returns two columns, so columns no longer in the
        // table are not kept.
        assertEquals(2, ((List<?>) post("initColumnSet", Map.of("auth_id", auth)).get("returnData")).size());

        // With SQL set, the columns come from the select list with aliases: id and title. The 《id》
        // rule sits only in the where clause.
        TestApp.db().updateByCondition("update calculation_library set computing_expression = 'select id, name as title from cs_table where id = 《id》' where library_id = ?", null, step);
        List<?> sqlSet = (List<?>) post("initColumnSet", Map.of("auth_id", auth)).get("returnData");
        assertEquals(List.of("id", "title"), sqlSet.stream().map(column -> ((Map<?, ?>) column).get("columnName")).sorted().toList());
    }
}
