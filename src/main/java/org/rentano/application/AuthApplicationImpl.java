/*
 * Backs an application and user authentication flow against the remote database reached through
 * AppConfig.REMOTE_DB_CONNECT. An application trades its show id and secret for an app token and
 * may fetch an image verification code tied to that token; a user then signs in with name,
 * password and code and receives a user token. Most public operations fetch a MyDbHelper from
 * ObjectMap, fail when it reports an error message, and answer in the helper's map shape: code "0"
 * with returnData, or code "-1" with message. Token checks return an app id or null on success and
 * a message string otherwise, and later steps gate on them. Other methods rebuild a query
 * template's column settings from the columns a service's calculation yields, replay failed
 * calculations logged in log_error, and build time-ordered numeric ids under a lock.
 */
package org.rentano.application;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.rentano.config.AppConfig;
import org.rentano.config.ObjectMap;
import org.rentano.utils.LogUtils;
import org.rentano.utils.MapTools;
import org.rentano.utils.MyDbHelper;
import org.rentano.utils.RandomGraphic;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring component; under Spring's default singleton scope one instance, and so
 * one sequence and timestamp state for createLifeCycleCol, is shared by every caller.
 */
@Service
public class AuthApplicationImpl {



    /**
     * Uses the same keys that callers test on MyDbHelper results ("code", "returnData"), so a
     * helper result and this envelope can be returned interchangeably.
     */
    public Map<String, Object> processSuccess(Object returnData) {
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("code", "0");
        returnMap.put("returnData", returnData);
        return returnMap;
    }

    /**
     * Failure envelope with code "-1"; callers elsewhere compare code against "-1" or "0" to
     * branch.
     */
    public Map<String, Object> processFail(String errorMessage) {
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("code", "-1");
        returnMap.put("message", errorMessage);
        return returnMap;
    }


    /**
     * Exchanges appid and appSecret for a new app token, records it with its expiry in
     * t_application_login keyed by a hash of the caller's session id, and returns the token with
     * the application's display settings.
     */
    public Object getToken(Map<String, String> params, String sessionID) {

        String appid = params.get("appid");
        String appSecret = params.get("appSecret");

        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);

        if (Objects.nonNull(myDbHelper.getErrorMessage())) {
            return processFail("获取数据库连接失败");
        }

        // The lookup matches the public show id and secret, but the row's internal app_id is what
        // gets stored on the login row and what verificationToken later returns.
        Map<String, Object> appInfoResult = myDbHelper.queryByParamsReturnList("select app_code_rule,app_id,app_name,app_log, app_token_effective,active_duration from t_application where  app_show_id =? AND  app_show_secret=?", appid, appSecret);

        if (!appInfoResult.get("code").equals("0")) {
            return processFail("查询异常" + appInfoResult.get("message"));
        }
        List<Map<String, Object>> appData = (List<Map<String, Object>>) appInfoResult.get("returnData");

        // A query that succeeds but finds no row means the id and secret pair is unknown.
        if (appData.isEmpty()) {
            return processFail("错误的appid或appSecret");
        }

        //删除所有过期的认证
        myDbHelper.updateByCondition("delete from t_application_login where app_effective < NOW()", null);
        // Expired logins are purged before each new token is issued, so the table only grows by
        // tokens that are still valid or never expire.
        String appTokenOnly = createAppToken();
        String serviceOnlyID = MapTools.getMD5Str(sessionID);

        Map<String, Object> appInfoData = appData.get(0);
        String app_id = appInfoData.get("app_id").toString();
        // The expiry is computed by the database clock in hours: app_token_effective 12 gives
        // DATE_ADD(NOW(), INTERVAL 12 HOUR). When it is null the column is NULL, and
        // verificationToken treats a NULL expiry as never expiring.
        Map<String, Object> insertReturnKeyValues = myDbHelper.updateByCondition("insert into t_application_login(app_id,app_token,app_effective,session_id,request_time) values(?,?," + ((Objects.nonNull(appInfoData.get("app_token_effective"))) ? ("DATE_ADD(NOW(),INTERVAL  " + appInfoData.get("app_token_effective") + " HOUR)") : null) + " ,?,?)", null, app_id, appTokenOnly, serviceOnlyID, MapTools.dateTostr(new Date()));
        if (Objects.isNull(insertReturnKeyValues) || insertReturnKeyValues.get("code").equals("-1")) {
            return processFail("创建应用Token异常");
        }
        // Reads the row back because app_effective was computed inside the database and is not
        // known locally.
        Map<String, Object> listResult = myDbHelper.queryByParamsReturnList("select * from t_application_login where  app_token=?  ", appTokenOnly);
        HashMap<String, Object> returnData = new HashMap<>();
        returnData.put("app_token", appTokenOnly);//返回应用token   ，应用 效期,  激活效期**
        returnData.put("app_effective", ((List<Map<String, Object>>) listResult.get("returnData")).get(0).get("app_effective"));
        returnData.put("active_duration", appInfoData.get("active_duration"));

        returnData.put("app_name", appInfoData.get("app_name"));
        returnData.put("app_log", appInfoData.get("app_log"));
        returnData.put("app_code_rule", appInfoData.get("app_code_rule"));

        return processSuccess(returnData);
    }


    /**
     * Returns the app_id as a String when the token exists and is unexpired, otherwise a message;
     * both share the return type, so callers tell them apart with MapTools.isNumber.
     */
    public String verificationToken(String appToken) {

        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);

        if (Objects.nonNull(myDbHelper.getErrorMessage())) {
            return "验证令牌获取远程数据库连接失败" + myDbHelper.getErrorMessage();
        }
        Map<String, Object> verificationTokenResult = myDbHelper.queryByParamsReturnList("select app_id from t_application_login where app_token=? and  ( app_effective > NOW() or  app_effective is NULL )", appToken);
        List<Map<String, Object>> returnData = MapTools.getMapList(verificationTokenResult);
        // Success needs code "0" and at least one row; only the first row's app_id is used.
        return verificationTokenResult.get("code").equals("0") && !(Objects.isNull(returnData) || returnData.isEmpty()) ? returnData.get(0).get("app_id").toString() : "查询错误或令牌验证不通过";
    }

    //按请求头验证应用token（token）或用户令牌（user_id、user_token），通过时返回null
    public String verificationHeaders(Map<String, String> headers) {
        // A token header takes precedence: when present, the user_id and user_token headers are
        // never consulted, even if the app token fails.
        if (headers.containsKey("token")) {
            String appid = verificationToken(headers.get("token"));
            // A numeric result is an app id and means the check passed, so null is returned; any
            // other string is passed up as the failure reason.
            return MapTools.isNumber(appid) ? null : appid;
        }
        return verificationUserToken(headers);
    }

    /**
     * Pushes an existing app token's expiry forward from now using the application's current
     * app_token_effective setting.
     */
    public Object refreshToken(Map<String, String> params) {
        String app_token = params.get("app_token");

        if (Objects.isNull(app_token)) {
            return processFail("app_token为空，刷新失败");
        }
        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);

        if (Objects.nonNull(myDbHelper.getErrorMessage())) {
            return processFail("刷新应用app_token获取远程数据库连接失败" + myDbHelper.getErrorMessage());
        }


        // The token must still be valid to be refreshed; an already expired token fails here and
        // must be replaced through getToken.
        String appid = verificationToken(app_token);
        if (!MapTools.isNumber(appid)) return processFail("校验token失败: " + appid);

        Map<String, Object> appTokenEffectiveResult = myDbHelper.queryByParamsReturnList("select app_token_effective from t_application where  app_id = ?", appid);
        List<Map<String, Object>> returnData = MapTools.getMapList(appTokenEffectiveResult);

        if (null == returnData || returnData.isEmpty()) {
            // With no application row, the helper's own result map is returned as is, which can
            // carry code "0" and an empty list.
            return appTokenEffectiveResult;
        }
        Object app_token_effective = returnData.get(0).get("app_token_effective");

        // The new expiry counts from the time of refresh, not the original issue: a setting of 2
        // gives NOW()+2 hours. A null setting writes NULL, making the token non-expiring.
        String app_effective = Objects.nonNull(app_token_effective) ? "DATE_ADD(NOW(),INTERVAL  " + app_token_effective + " HOUR)" : null;
        try {
            myDbHelper.updateByCondition("update t_application_login set app_effective=" + app_effective + "  where app_token=?", null, app_token);
            // Re-reads the row to return the expiry exactly as the database stored it.
            Map<String, Object> listResult = myDbHelper.queryByParamsReturnList("select * from t_application_login where  app_token=?  ", app_token);
            List<Map<String, Object>> returnD = MapTools.getMapList(listResult);

            if (null == returnD || returnD.isEmpty()) {
                return listResult;
            }
            HashMap<String, Object> returnMap = new HashMap<>();
            returnMap.put("app_token", app_token);
            returnMap.put("app_effective", returnD.get(0).get("app_effective"));
            return processSuccess(returnMap);

        } catch (Exception e) {

            return processFail("app_token 刷新失败");
        }
    }


    /**
     * Creates a verification code for the token's application according to its app_code_rule,
     * stores the code and its expiry on the token's login row, and returns only the image and the
     * expiry.
     */
    public Object getVCode(Map<String, Object> params) {

        //校验token
        Object app_token = params.get("app_token");
        if (Objects.isNull(app_token)) {
            return processFail("app_token为空");
        }

        String appid = verificationToken(app_token.toString());
        if (!MapTools.isNumber(appid)) return processFail("tokan校验失败：" + appid);


        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);

        if (Objects.nonNull(myDbHelper.getErrorMessage())) return processFail("获取验证码，获取数据库连接失败");

        //查询当前应用验证 规则
        Map<String, Object> appCodeRuleResult = myDbHelper.queryByParamsReturnList("SELECT  app_code_rule ,app_code_effective   FROM t_application WHERE app_id =?", appid);
        // The rule and its lifetime come from the application owning the token, not from the
        // caller.
        List<Map<String, Object>> returnD = MapTools.getMapList(appCodeRuleResult);
        if (appCodeRuleResult.get("code").equals("-1")) {
            return processFail("获取验证规则失败");
        }
        Object appRule = null;
        int appCodeEffective = 0;
        if (Objects.nonNull(returnD) && returnD.size() > 0) {
            appRule = returnD.get(0).get("app_code_rule");
            // app_code_effective is in seconds and defaults to 300 when the column is null.
            appCodeEffective = Objects.isNull(returnD.get(0).get("app_code_effective")) ? 300 : Integer.parseInt(returnD.get(0).get("app_code_effective").toString());
        }

        // An application without a rule signs in without a code; signIn's check also passes when
        // app_code is null.
        if (Objects.isNull(appRule)) {
            return processFail("无需验证码");
        }
        String appRuleStr = "";
        // Each letter in the rule adds a character set: rule "AN4" yields the 20 letters followed
        // by the 10 digits, a 30-character alphabet.
        if (appRule.toString().contains("A")) {
            appRuleStr = appRuleStr + "ACDEFGHJKLMNPQRSTWXY";
        }
        if (appRule.toString().contains("N")) {
            appRuleStr = appRuleStr + "0123456789";
        }
        // A rule containing neither A nor N leaves the alphabet empty and is rejected before any
        // code is generated.
        if (appRuleStr.isEmpty()) {
            return processFail("验证码规则不存在");
        }


        //创建验证码字符串并生成图片

        Map<String, Object> map = RandomGraphic.generateVerifyCode(Integer.parseInt(appRule.toString().substring(appRule.toString().length() - 1)), appRuleStr);
        // The code length is the rule's last character parsed as one digit, so "AN4" gives 4; a
        // rule not ending in a digit makes parseInt throw outside the try below. A null map from
        // RandomGraphic ends the request here.
        if (null == map) {
            return processFail("生成验证码失败");
        }

        try {
            // Overwrites any earlier code on this login row, so only the most recent code is
            // accepted by signIn, and only until NOW() plus appCodeEffective seconds.
            myDbHelper.updateByCondition("update t_application_login set app_code = ?,app_code_expire = DATE_ADD(NOW(),INTERVAL  " + appCodeEffective + " SECOND )  where app_token=?", null, map.get("verifyCode").toString(), app_token);
            Map<String, Object> listResult = myDbHelper.queryByParamsReturnList("select * from t_application_login where  app_token=?  ", app_token);
            List<Map<String, Object>> applicationInfo = MapTools.getMapList(listResult);

            // An empty row list is not tested here; applicationInfo.get(0) then throws and the
            // catch turns it into a failure result.
            if (listResult.get("code").equals("-1") || null == applicationInfo) {
                return processFail("获取验证规则失败");
            }
            // The plain verifyCode stays in the database; the caller gets only the rendered image
            // and the expiry.
            return processSuccess(new HashMap<String, Object>() {
                {
                    put("verifyCode", map.get("verifyCodeImage"));
                    put("app_code_expire", applicationInfo.get(0).get("app_code_expire"));
                }
            });
        } catch (Exception e) {
            return processFail("验证码异常：" + LogUtils.getException(e));
        }
    }

    /**
     * Signs a user in after three checks in order: the app token, the verification code stored on
     * that token's row, then username and password against t_user. Success stores a fresh user
     * token and returns it with the user id.
     */
    public Map<String, Object> signIn(Map<String, String> data) {

        String username = data.get("username");
        String password = data.get("password");
        String verificationCode = data.get("verifyCode");
        String app_token = data.get("app_token");

        String app_id = verificationToken(app_token);
        if (!MapTools.isNumber(app_id)) return processFail("登陆token校验失败：" + app_id);


        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);

        if (Objects.nonNull(myDbHelper.getErrorMessage())) return processFail("用户登陆，获取数据库连接失败");

        // When app_code is NULL the row matches whatever code is sent; otherwise the code must
        // equal the stored one and app_code_expire must still be in the future.
        Map<String, Object> applicationLogin = myDbHelper.queryByParamsReturnList("select 1 from t_application_login where app_token=? and if(app_code is null,true,app_code = ? and app_code_expire > NOW())", app_token, verificationCode);
        List<Map<String, Object>> applicationList = MapTools.getMapList(applicationLogin);

        if (!applicationLogin.get("code").equals("0")) {
            return processFail("校验验证码，执行错误");
        }

        // No matching row skips the user lookup and falls through to the final code-error failure.
        if (applicationList != null && !applicationList.isEmpty()) {


            // Compares user_pwd with the password exactly as sent.
            Map<String, Object> userInfoResult = myDbHelper.queryByParamsReturnList("select user_id,token_valid_duration from t_user where user_name = ?  and user_pwd =?", username, password);
            if (!userInfoResult.get("code").equals("0")) {
                return processFail("校验用户信息，执行异常");
            }

            List<Map<String, Object>> userInfoList = MapTools.getMapList(userInfoResult);
            if (null != userInfoList && !userInfoList.isEmpty()) {
                String userID = userInfoList.get(0).get("user_id").toString();
                // Each sign-in issues a new token, replacing the previous one, so an earlier
                // session's user_token stops verifying.
                String user_token = MapTools.getMD5Str(UUID.randomUUID().toString());
                try {
                    Object token_valid_duration = userInfoList.get(0).get("token_valid_duration");

                    // The null check is spliced into MySQL IF() as true or false.
                    // token_valid_duration 3600 gives if(false, null, DATE_ADD(NOW(), INTERVAL
                    // 3600 SECOND)); a null duration gives if(true, ...), so token_valid_time
                    // becomes NULL and the token never expires.
                    myDbHelper.updateByCondition("update t_user set user_token = ?,user_status = 1,signInTime = NOW(),token_valid_time = if(" + Objects.isNull(token_valid_duration) + ",null, DATE_ADD(NOW(),INTERVAL   " + (Objects.isNull(token_valid_duration) ? 0 : Integer.parseInt(token_valid_duration.toString())) + " SECOND) )  where user_id= ? ", null, user_token, userID);
                    return processSuccess(new HashMap<String, Object>() {
                        {
                            put("user_token", user_token);
                            put("user_id", userID);
                        }
                    });

                } catch (Exception e) {
                    return processFail("更新用户Token失败");
                }
            } else {
                return processFail("用户名或密码错误");
            }
        }
        return processFail("验证码错误或过期");
    }

    /**
     * Returns null when user_id and user_token match t_user and the token is unexpired or has no
     * expiry time; any other outcome returns a message string.
     */
    public String verificationUserToken(Map<String, String> params) {

        String user_token = params.get("user_token");
        String user_id = params.get("user_id");
        // Both values are required; either missing fails before any database access.
        if (Objects.isNull(user_token)||Objects.isNull(user_id)) {
            return "user_token 或则 user_id为空";
        }

        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);

        if (Objects.nonNull(myDbHelper.getErrorMessage())) {
            return "验证user_token获取远程数据库连接失败" + myDbHelper.getErrorMessage();
        }
        Map<String, String> userCountMap = myDbHelper.queryForObject("select count(1) as count from t_user where user_id=? and user_token = ? and (token_valid_time > NOW() or  token_valid_time is null )", user_id, user_token);
        // returnData carries the count as a String: a null or "0" count means no matching valid
        // token.
        return userCountMap.get("code").equals("0") && !(Objects.isNull(userCountMap.get("returnData"))||"0".equals(userCountMap.get("returnData"))) ?null  : "查询错误或令牌验证不通过";
    }


    /**
     * Logs a user out only after their token verifies, then clears user_token so later
     * verificationUserToken calls for it fail.
     */
    public Map<String, Object> loginOut(Map<String, String> params) {

        String errorInfo = verificationUserToken(params);
        if (Objects.nonNull(errorInfo)) {
            return processFail("用户登出失败： " + errorInfo);
        }

        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);

        if (Objects.nonNull(myDbHelper.getErrorMessage())) {
            return processFail("用户登出,获取远程数据库连接失败" + myDbHelper.getErrorMessage());
        }
        try {
            String user_id = params.get("user_id");
            // Sets user_status back to 0, the reverse of the 1 written by signIn.
            myDbHelper.updateByCondition("update t_user set user_token = null,user_status = 0,LogoutTime = NOW() where user_id=?", null, user_id);
            return processSuccess("用户登出成功");
        } catch (Exception e) {
            return processFail("用户登出失败： ");
        }
    }


    /**
     * Returns the helper's query result map directly, so its code and message reach the caller
     * unchanged.
     */
    public Map<String, Object> getAuth(Map<String, String> params) {
        String errorInfo = verificationUserToken(params);

        if (Objects.nonNull(errorInfo)) {
            return processFail("获取权限： " + errorInfo);
        }

        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);

        if (Objects.nonNull(myDbHelper.getErrorMessage())) {
            return processFail("获取用户权限,获取远程数据库连接失败" + myDbHelper.getErrorMessage());
        }
        // user_id is non-null here because verificationUserToken fails when it is missing.
        String user_id = params.get("user_id");
        //目前两个分支都返回全部权限
        if(user_id.equals("1")){
            return myDbHelper.queryByParamsReturnList(" select * from t_auth");
        }else{
            return myDbHelper.queryByParamsReturnList(" select * from t_auth");
        }
    }


    /**
     * Syncs querytemplatecolumnset rows for an auth_id with the columns that the auth's service
     * calculation currently produces: new columns are inserted, vanished ones deleted, and
     * existing ones left untouched.
     */
    public Map<String, Object> initColumnSet(Map<String, Object> data) {


        if (!data.containsKey("auth_id")) return processFail("权限编号为空");
        String auth_id = (data.get("auth_id").toString());


        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);
        if (Objects.nonNull(myDbHelper.getErrorMessage())) {
            return processFail("初始化列设置：权限编号:" + auth_id + " 获取数据库对象异常");
        }

        //通过权限编号获取对应的服务编号，取最新添加的一条服务记录
        Map<String, Object> serviceInfoResult = myDbHelper.queryByParamsReturnList("select serviceID,serviceType from serviceinfo where serviceID = (select max(serviceID) as serviceID from t_auth where auth_id = ?) and serviceType ='1'", auth_id);
        List<Map<String, Object>> serviceInfoList = MapTools.getMapList(serviceInfoResult);

        // A failed query is reported before the empty-list check, so an empty result is not
        // mistaken for an error.
        if (!"0".equals(serviceInfoResult.get("code"))) {
            return processFail("初始化列设置：权限编号:" + auth_id + " 获取服务列表异常");
        }

        // An empty result covers both an auth_id without a service and a service whose serviceType
        // is not '1'.
        if (Objects.isNull(serviceInfoList) || serviceInfoList.isEmpty()) {
            return processFail("初始化列设置：权限编号:" + auth_id + " 未找到对应的服务或者服务为采集类，不可进行列设置初始化");
        }

        String serviceID = serviceInfoList.get(0).get("serviceID").toString();
        Object tableName = null;// 查询数据所在的sourceObjectName名称
        List<Map<String, Object>> columnList = null;//数据库中展示的表的列信息
        try {
            // Takes one library of type 3 for the service, the lowest library_sort then lowest
            // library_id, together with its data source's connection string.
            Map<String, Object> queryByParamsReturnMap = myDbHelper.queryByParamsReturnList("select calculation_library.*,datasourceinfo.connectConfig  from calculation_library INNER JOIN datasourceinfo on datasourceinfo.dataSourceID = calculation_library.datasource_id  where service_id=? and library_type =3 order by library_sort, library_id limit 1", serviceID);
            if (queryByParamsReturnMap.get("code").equals("-1")) {
                return processFail("通过服务获取列设置：SQL执行异常");
            }
            List<Map<String, Object>> queryByParamsReturnList = MapTools.getMapList(queryByParamsReturnMap);
            if (Objects.isNull(queryByParamsReturnList) || queryByParamsReturnList.isEmpty()) {
                return processFail("当前服务暂时不支持列设置初始化");
            }
            Map<String, Object> libraryInfo = queryByParamsReturnList.get(0);
            tableName = libraryInfo.get("sourceObjectName");
            Object sql = libraryInfo.get("computing_expression");

            // At least one of computing_expression or sourceObjectName must be set to learn the
            // columns.
            if (Objects.isNull(sql) && Objects.isNull(tableName)) {
                return processFail("服务配置错误");
            }

            Map<String, Object> specialSearchDataResult = new HashMap<>();

            //通过连接信息串获取连接对象
            String connectConfig = libraryInfo.get("connectConfig").toString();
            // A second helper built from the data source's own connection string, separate from
            // the remote database that holds the settings.
            MyDbHelper remoteMyDbHelper = ObjectMap.getordropMyDbHelper(connectConfig);

            if (Objects.nonNull(remoteMyDbHelper.getErrorMessage())) {
                return processFail("初始化列设置：权限编号:" + auth_id + " 获取数据库对象异常");
            }

            // When both are set, the expression takes precedence over the table name for reading
            // columns.
            if (Objects.nonNull(sql)) {
                //将《参数名》替换为 null
                String tempSQL = sql.toString();
                // The lookbehind and lookahead match only the text between the brackets, so
                // group() gives the bare parameter name.
                String expression = "(?<=《)([^》]+)?(?=》)";
                Pattern regExpression = Pattern.compile(expression);
                Matcher parameterNames = regExpression.matcher(tempSQL);
                while (parameterNames.find()) {
                    //1、取出所有的《参数名》，
                    String tempColumn = parameterNames.group();
                    // Each placeholder is swapped for a SQL null one at a time: "where a=《id》"
                    // becomes "where a= null ", which lets the query run and return its column set
                    // without real parameters.
                    tempSQL = tempSQL.replaceFirst("《" + tempColumn + "》", " null ");
                }
                //使用空值查询数据仅仅只为了获取字段信息
                specialSearchDataResult = remoteMyDbHelper.getAllColumnForSet(tempSQL);
            } else {
                // Without an expression, the columns are read straight from the named table.
                specialSearchDataResult = remoteMyDbHelper.getAllColumnTableSet(tableName.toString());
            }


            // Checked before reading the list so a failed probe reports the helper's message.
            if (!"0".equals(specialSearchDataResult.get("code"))) {
                return processFail("初始化列设置：权限编号:" + auth_id + " 模拟查询异常：" + specialSearchDataResult.get("message"));
            }
            columnList = MapTools.getMapList(specialSearchDataResult);
            if (Objects.isNull(columnList) || columnList.isEmpty()) {
                return processFail("当前服务暂时不支持列设置初始化");
            }
        } catch (Exception e) {
            return processFail("获取服务对应算法执行异常" + LogUtils.getException(e));
        }

        //查询当前已有的列设置
        Map<String, Object> columnSetListResult = myDbHelper.queryByParamsReturnList("select  * from querytemplatecolumnset where serviceOutPutId=?", auth_id);
        List<Map<String, Object>> columnSetList = MapTools.getMapList(columnSetListResult);

        // A null list is treated as an error here, while an empty list is valid and simply means
        // no settings exist yet.
        if (!"0".equals(columnSetListResult.get("code")) || Objects.isNull(columnSetList)) {
            return processFail("初始化列设置：权限编号:" + auth_id + " 获取权限列标志异常" + columnSetListResult.get("message"));
        }

        //列设置的数据以当前服务对应算法执行的结果为依据，原有的列不在结果中则删除
        List<String> OLDColumnList = new ArrayList<>();
        // Keeps each existing row by column name so rows slated for deletion can be found without
        // another query.
        HashMap<Object, Map<String, Object>> tempColumnSet = new HashMap<>();
        for (Map<String, Object> currentMap : columnSetList) {
            OLDColumnList.add(currentMap.get("columnName").toString());
            tempColumnSet.put(currentMap.get("columnName").toString(), currentMap);
        }

        List<Map<String, Object>> insertList = new ArrayList<>();


        // Example: existing settings {a, b} and current columns {b, c} leave a in OLDColumnList to
        // delete and put c in insertList; b is kept. A column repeated in the result matches only
        // once, and its second copy is queued for insert.
        for (Map<String, Object> columnMap : columnList) {
            String columnName = columnMap.get("columnName").toString();
            if (OLDColumnList.contains(columnName)) {
                OLDColumnList.remove(columnName);
            } else {
                insertList.add(columnMap);
            }
        }

        List<Map<String, Object>> deleteList = new ArrayList<>();
        for (String columnName : OLDColumnList) {
            deleteList.add(tempColumnSet.get(columnName));
        }

        // Each Object[] holds one row's parameters in placeholder order, so updateByCondition
        // receives the whole delete as a parameter list.
        if (deleteList.size() > 0) {
            String sql = " delete from querytemplatecolumnset where serviceOutPutId= ? and columnName=?";
            List<Object[]> selectParams = new ArrayList<>();
            for (Map<String, Object> deleteMap : deleteList) {
                List<String> inList = new ArrayList<>();
                inList.add(auth_id);
                inList.add(deleteMap.get("columnName").toString());
                selectParams.add(inList.toArray());
            }
            myDbHelper.updateByCondition(sql, selectParams);
        }
        String sql = "";
        if (insertList.size() > 0) {
            // The four-column form is chosen whenever sourceObjectName is set, even if the columns
            // were read through the expression.
            if (Objects.nonNull(tableName)) {
                sql = " insert into  querytemplatecolumnset(serviceOutPutId,columnName,columnLabel,columnDescribe) values(?,?,?,?)";
            } else {
                sql = " insert into  querytemplatecolumnset(serviceOutPutId,columnName,columnLabel) values(?,?,?)";
            }
            List<Object[]> insertParams = new ArrayList<>();
            for (Map<String, Object> insertMap : insertList) {
                List<Object> inList = new ArrayList<>();
                inList.add(auth_id);
                inList.add(insertMap.get("columnName").toString());
                // Reads the "columnLable" key as the column helpers produce it; a missing label
                // makes toString throw here.
                inList.add(insertMap.get("columnLable").toString());
                if (Objects.nonNull(tableName)) {
                    inList.add(insertMap.get("columnDescribe"));
                }
                insertParams.add(inList.toArray());
            }
            myDbHelper.updateByCondition(sql, insertParams);
        }

        // Returns the settings re-read after the changes rather than the lists built above.
        return myDbHelper.queryByParamsReturnList("select * from querytemplatecolumnset where serviceOutPutId=?", auth_id);

    }


    /**
     * @param params 自定义异常恢复数据查询参数，serviceId 与 dataObjectId 不能同时为空
     * @return 恢复情况
     */
    public Map<String, Object> abnormalDataRecovery(Map<String, Object> params) {

        // A missing serviceId stays null rather than becoming the text "null".
        String serviceId = Objects.isNull(params.get("serviceId")) ? null : params.get("serviceId").toString();
        Object dataObjectId = params.get("dataObjectId");

        // One filter is required so the log_error scan never covers every failed record at once.
        if (MapTools.isBlank(serviceId) && Objects.isNull(dataObjectId)) return processFail("serviceId与dataObjectId不能同时为空");

        List<Object> pmList = new ArrayList<>();
        // success = '-1' is the first placeholder; each optional filter appends its clause and
        // value in the same order.
        pmList.add("-1");
        String sql = "select * from log_error where success = ? ";
        // A blank but non-null serviceId still adds its filter, which then matches only rows whose
        // serviceId equals that blank value.
        if (Objects.nonNull(serviceId)) {
            sql = sql + " and serviceId = ?";
            pmList.add(serviceId);
        }

        if (Objects.nonNull(dataObjectId)) {
            sql = sql + " and dataObjectId = ?";
            pmList.add(dataObjectId);
        }


        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);


        if (Objects.nonNull(myDbHelper.getErrorMessage()))
            return processFail("异常数据恢复：获取远程数据库连接失败" + myDbHelper.getErrorMessage());

        try {
            Map<String, Object> queryByParamsReturnListMap = myDbHelper.queryByParamsReturnList(sql, pmList.toArray());
            if (!queryByParamsReturnListMap.get("code").equals("0"))
                return processFail("获远程日志错误： " + queryByParamsReturnListMap.get("message"));
            List<Map<String, Object>> queryByParamsList = MapTools.getMapList(queryByParamsReturnListMap);
            // Finding nothing to recover counts as success with null data.
            if (Objects.isNull(queryByParamsList) || queryByParamsList.isEmpty()) return processSuccess(null);
            // The processor is chosen from the first row's serviceId and then used for every row,
            // including rows matched only by dataObjectId.
            serviceId = queryByParamsList.get(0).get("serviceId").toString();
            //服务处理对象
            DataProcess dataProcessObj = ObjectMap.getordropInput(serviceId);
            // A null processor or one carrying an error message stops the replay before any row is
            // touched.
            if (null == dataProcessObj || !MapTools.isBlank(dataProcessObj.getErrorMessage())) {
                return processFail("服务不可用：" + (null == dataProcessObj ? "" : dataProcessObj.getErrorMessage()));
            }

            // Each row's dataObjectId is queued as a one-element parameter array for the batch
            // delete after the loop.
            List<Object[]> deleteIds = new ArrayList<>();
            for (Map<String, Object> queryMap : queryByParamsList) {
                //设置要删除的日志数据
                deleteIds.add(new ArrayList<String>() {{
                    add(queryMap.get("dataObjectId").toString());
                }}.toArray());
                // A row without iNDataContent is not replayed but is still deleted with the
                // others.
                Object iNDataContent = queryMap.get("iNDataContent");
                if (Objects.nonNull(iNDataContent)) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // iNDataContent holds the step results recorded so far as a JSON array of
                    // maps.
                    List<Map<String, Object>> list = objectMapper.readValue(iNDataContent.toString(), List.class);
                    //去掉失败步骤的结果，从失败的步骤（前件失败时为其步骤）重新执行
                    if (!list.isEmpty() && Objects.nonNull(list.get(list.size() - 1)) && "-1".equals(list.get(list.size() - 1).get("code"))) {
                        list.remove(list.size() - 1);
                    }
                    // Drops the "_N" marker from the stored location: "3_N" becomes "3", and a
                    // null location becomes "".
                    String calculationLocation = Objects.toString(queryMap.get("calculationLocation"), "").replace("_N", "");
                    dataProcessObj.execCalultion(list, calculationLocation, queryMap.get("dataObjectId").toString());
                }
            }
            // Runs only after every row has been replayed; an exception earlier skips it, so the
            // log rows stay in place for another attempt.
            myDbHelper.updateByCondition("delete  from log_error where dataObjectId = ?", deleteIds);
            return processSuccess(null);
        } catch (Exception e) {
            return processFail("异常数据恢复出现错误:" + LogUtils.getException(e));
        }
    }


    /**
     * One shared SecureRandom serves every token; it is static, so all instances use it.
     */
    private static final SecureRandom TOKEN_RANDOM = new SecureRandom();
    private static final int APP_TOKEN_LENGTH = 24;

    //应用token：与原有格式等长的随机数字串，首位不为0
    private String createAppToken() {
        StringBuilder token = new StringBuilder(APP_TOKEN_LENGTH);
        // nextInt(9)+1 yields 1 to 9, so the token never starts with 0 and always has exactly
        // APP_TOKEN_LENGTH digits, giving 9×10^23 possible values.
        token.append(TOKEN_RANDOM.nextInt(9) + 1);
        for (int i = 1; i < APP_TOKEN_LENGTH; i++) {
            token.append(TOKEN_RANDOM.nextInt(10));
        }
        return token.toString();
    }

    //当前支持的最高工作节点号
    private final String maxWorkerId = "4";
    //当前支持的最高服务号
    private final String maxServiceId = "4";
    //序列号上限
    private final Long maxSequence = 999L;

    /**
     * Shared state between calls; synchronized on createLifeCycleCol keeps both fields consistent
     * across threads.
     */
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    //单机生成方式：时间戳（毫秒）+序列号（超过上限归零）+workerId+serviceId
    public synchronized String createLifeCycleCol(Long workerId, Integer serviceId) {

        // The id's leading part is this millisecond reading, adjusted below only if the sequence
        // overflows.
        long timestamp = System.currentTimeMillis();

        // A second call in the same millisecond takes the next sequence number; after 1000 ids in
        // one millisecond (0 to 999) it wraps to 0.
        if (lastTimestamp == timestamp) {
            sequence = sequence + 1;
            if (sequence > maxSequence) {
                sequence = 0L;

                // Busy-waits until the clock moves past the exhausted millisecond, so a wrapped
                // sequence never repeats an id within it.
                while (lastTimestamp == System.currentTimeMillis()) {
                }
                timestamp = System.currentTimeMillis();
            }
        } else {
            // A new millisecond, or a clock that moved backwards, restarts the sequence at 0.
            sequence = 0;
        }

        lastTimestamp = timestamp;

        // The sequence is padded to the digit count of maxSequence, three for 999. Example:
        // timestamp T, sequence 7, workerId 2, serviceId 3 gives T + "007" + "0002" + "0003"; with
        // a 13-digit T that makes 24 digits.
        return timestamp + String.format("%0" + maxSequence.toString().length() + "d", sequence)/*timestamp 目前的位数是固定的13位*/ + String.format("%04d", workerId) + String.format("%04d", serviceId);
    }


}
