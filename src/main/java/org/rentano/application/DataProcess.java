/*
 * Runs one service's configured chain of algorithms over each incoming record. The constructor
 * loads the service's ordered algorithm rows and its authorised app ids through the shared base
 * database helper. processData then checks authorisation and data permissions via authCheck, runs
 * the chain through execCalultion, and wraps the outcome with processSuccess or processFail. Each
 * algorithm is either a script run by execEngine or a database step run by execDB, and both read
 * their inputs from the growing list of earlier results through dataSubscription. Script engines
 * and business database helpers are cached per library id across calls and released by close,
 * while setServiceErrorCount tracks consecutive failures per library and can stop the service.
 */
package org.rentano.application;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.rentano.config.AppConfig;
import org.rentano.config.ObjectMap;
import org.rentano.utils.LogUtils;
import org.rentano.utils.MapTools;
import org.rentano.utils.MyDbHelper;
import org.rentano.utils.ScriptEnginePro;

public class DataProcess {

    /**
     * Set when construction fails; while it is non-blank, processData rejects every request with
     * this text instead of running anything.
     */
    private String errorMessage = null;
    private MyDbHelper baseDbHelper = null;
    private String serviceId;
    /**
     * Consecutive failure count per library id, including the "_N" precondition ids; a success
     * resets the entry to 0.
     */
    private Map<String, Integer> serviceErrorCount = new HashMap<>();
    /**
     * Algorithm rows sorted by library_sort, then library_id; execCalultion walks them in this
     * order, so a row's position decides which result index it fills.
     */
    private List<Map<String, Object>> calcList;
    /**
     * Script engines keyed by library id, created on first use and reused by later calls until
     * close runs or a creation error drops them.
     */
    private Map<String, ScriptEnginePro> ScriptEngineProMaps = new HashMap<>();
    /**
     * Business database helpers keyed by library id, built from each row's connectConfig on first
     * use.
     */
    private Map<String, MyDbHelper> calcDbHelperMaps = new HashMap<>();
    /**
     * App ids allowed to call this service; an empty list refuses every request that carries an
     * appid.
     */
    private List<String> serviceAuthMap = new ArrayList<>();
    /**
     * Epoch milliseconds of the last heartbeat; processData writes it to the database at most
     * about every two seconds.
     */
    private long lastActive;

    // 启动时进行相关初始化
    public DataProcess(String service_Id) {
        lastActive = System.currentTimeMillis();
        serviceId = service_Id;
        try {
            // 初始化基础数据库类
            baseDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);
            // Each early return leaves errorMessage set, so the object is still constructed but
            // unusable; callers can check getErrorMessage.
            if (Objects.nonNull(baseDbHelper.getErrorMessage())) {
                errorMessage = "获取底座myDbHelper对象异常: ".concat(baseDbHelper.getErrorMessage());
                return;
            }
            // 查询算法配置
            Map<String, Object> calculationMap = baseDbHelper.queryByParamsReturnList(
                    """
                            SELECT CL.*,DI.*  FROM calculation_library CL \s
                             left JOIN datasourceinfo DI ON DI.dataSourceID = CL.datasource_id\s
                             WHERE CL.service_id =?
                            and  CL.library_type is not null order by library_sort,library_id
                            """, service_Id);
            // returnData is taken as the list of rows; a value of any other type throws here and
            // lands in the catch below.
            calcList = Objects.isNull(calculationMap.get("returnData"))? null: (List<Map<String, Object>>)calculationMap.get("returnData");
            // An empty chain counts as an error, so a usable object always has at least one
            // algorithm.
            if (!calculationMap.get("code").equals("0") || calcList== null || calcList.isEmpty()) {
                errorMessage = "查询".concat(serviceId).concat("的算法失败：")
                        .concat(calculationMap.containsKey("message") ? calculationMap.get("message").toString() : "对应算法不存在");
                return;
            }
            // 查询服务授权
            Map<String, Object> serviceAuth = baseDbHelper.queryByParamsReturnList(
                    "SELECT app_id FROM appService WHERE serviceID = ?", service_Id);
            if (!serviceAuth.get("code").equals("0")) {
                errorMessage = "获取".concat(service_Id).concat("的应用安全等级出错：")
                .concat(serviceAuth.get("message").toString());
                return;
            }
            Object serviceAuthList = serviceAuth.get("returnData");
            // When returnData is missing, the empty list stays in place and every request naming
            // an appid is refused.
            if (!Objects.isNull(serviceAuthList)) {
                serviceAuthMap = ((List<Map<String, Object>>) serviceAuthList)
                        .stream().map(map -> {
                            return map.get("app_id").toString();
                        }).toList();
            }
        } catch (Exception e) {
            errorMessage = "数据处理对象初始化异常: ".concat(serviceId)
                    .concat(";异常信息：").concat(LogUtils.getException(e));
        }
    }

    /**
     * Releases every cached script engine and business helper and empties both caches, so a later
     * call would build them again from the rows.
     */
    public void close() {
        try {
            for (ScriptEnginePro scriptEnginePro : ScriptEngineProMaps.values()) {
                scriptEnginePro.close();
            }
            ScriptEngineProMaps.clear();
            for (MyDbHelper calcMyDbHelper : calcDbHelperMaps.values()) {
                calcMyDbHelper.close();
            }
            calcDbHelperMaps.clear();
        } catch (Exception e) {
            System.out.println("dataProcess 关闭异常： "+LogUtils.getException(e));
        }
    }

    /**
     * A map result is marked in place: the same map gets code "0" and is returned, so the caller
     * sees the algorithm's own keys at top level. Any other value is wrapped, e.g. a list becomes
     * {code=0, returnData=[...]}.
     */
    public Map<String, Object> processSuccess(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> resultMap = new HashMap<>();
            try {
                resultMap = (Map<String, Object>) returnData;
            } catch (Exception e) {
                resultMap.put("returnData", returnData);
            }
            resultMap.put("code", "0");
            return resultMap;
        }
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("code", "0");
        returnMap.put("returnData", returnData);
        return returnMap;
    }

    /**
     * Builds the failure map with code "-1"; library_id is added only when given, so callers can
     * tell which algorithm failed.
     */
    public Map<String, Object> processFail(String errorMessage, String libraryId) {
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("code", "-1");
        returnMap.put("message", errorMessage);
        if (!MapTools.isBlank(libraryId)) {
            returnMap.put("library_id", libraryId);
        }
        return returnMap;
    }

    /**
     * user_id is optional; when passed, its first element is the user whose data permissions
     * authCheck checks.
     */
    public Map<String, Object> processData(Map<String, Object> inputData, String... user_id) {
        try {
            if (!MapTools.isBlank(errorMessage)) {
                LogUtils.log("processData:1", "-1", null
                        , "服务不可用"
                                .concat(errorMessage), serviceId, inputData, null,
                        null, null);
                return processFail("服务不可用"
                        .concat(errorMessage), null);
            }
            // 定时更新服务运行状态与活跃时间
            if (System.currentTimeMillis() - this.lastActive > 2000) {
                // Heartbeat: at most one update per 2000 ms window marks the service as running
                // (runState 1) with the new lastActive time.
                this.lastActive = System.currentTimeMillis();
                baseDbHelper.updateByCondition("update serviceinfo set runState = ? ," +
                                "lastactive = ? where  serviceID =?",
                        null
                        , "1", new Date(lastActive), serviceId);
            }
            // 检查是否存在生命周期编号
            if (!inputData.containsKey("dataObjectId")) {
                // A caller-supplied dataObjectId is kept; generating one requires serviceId to
                // parse as an integer, otherwise the exception ends in the catch below.
                inputData.put("dataObjectId", createLifeCycleCol(Long.valueOf(AppConfig.WORK_ID),
                        Integer.parseInt(serviceId)));
            }
            String dataObjectId = inputData.get("dataObjectId").toString();
            // region 授权验证
            inputData = authCheck(inputData,user_id);
            // authCheck returns either the same input map with auth keys added or a separate
            // result map; the second clause catches a permission query that succeeded with code
            // "0" but found nothing.
            if ("-1".equals(inputData.get("code")) || (Objects.nonNull(inputData.get("message")) && inputData.get("message").toString().equals("服务未授任何数据权限"))) {
                return inputData;
            }
// endregion

            //region 注册算法运行环境
            List<Map<String, Object>> calcData = new ArrayList<>();
            // Index 0 of the result list is always the input record and each algorithm's result is
            // appended after it, so a rule like "Map.0.dataContent" reaches the input and
            // "List.1.returnData" the first algorithm's output.
            calcData.add(inputData);
            Map<String, Object> execResult = execCalultion(calcData,null,dataObjectId);
            // endregion
            String library_id = execResult.get("library_id").toString();
            List<Map<String, Object>> preListData =  (List<Map<String, Object>>)execResult.get("preData");
            calcData = (List<Map<String, Object>>)execResult.get("calcData");
            // A library_id ending in "N" means the chain stopped at a precondition, so its verdict
            // sits in preData rather than calcData; e.g. "12_N" takes the last preData entry.
            Map<String, Object> lastResult = library_id.endsWith("N")? preListData.get(preListData.size()-1): calcData.get(calcData.size() - 1);
            if (Objects.equals(lastResult.get("code"), "-1")) {
                Object message = lastResult.get("message");
                LogUtils.log("processData:3", "-1", library_id
                        , Objects.nonNull(message) ? message.toString() : null, serviceId, calcData, dataObjectId, preListData, inputData.get("event"));
                return processFail(library_id.concat("数据计算错误:").concat(Objects.toString(message, "")), library_id);
            } else {
                LogUtils.log("DataProcess:9999"
                        , "0", library_id
                        , "数据接收后处理成功", serviceId, calcData,
                        dataObjectId, preListData, inputData.get("event"));
                // Nulls are placeholders for libraries skipped by their precondition; dropping
                // them makes the reply the last result that actually ran.
                calcData = calcData.stream().filter(Objects::nonNull).collect(Collectors.toList());
                return processSuccess(calcData.get(calcData.size() - 1));
            }
        } catch (Exception e) {
            return processFail("processData 异常： "+LogUtils.getException(e), null);
        }
    }

    /**
     * A present appid must appear in serviceAuthMap. The data-permission query is skipped for
     * users "1" and "9999", for calls without a user and for inputs without authId.
     */
    public Map<String, Object> authCheck(Map<String, Object> inputData, String... user_id) {
        try {
            Object appid = inputData.get("appid");
            if (Objects.nonNull(appid) && !serviceAuthMap.contains(appid.toString())) {
                return processFail("服务未授权", null);
            }
            if (Objects.nonNull(user_id) && user_id.length > 0 && inputData.containsKey("authId") && !"1".equals(user_id[0]) && !"9999".equals(user_id[0])) {
                //数据权限验证
                Map<String, Object> userDataAuthMap = baseDbHelper.queryByParamsReturnList(
                        """
                            SELECT QCS.columnName,TUA.row_auth FROM t_user_group_auth  TUA
                               LEFT JOIN querytemplatecolumnset QCS on TUA.queryTemplateColumnSetID = QCS.queryTemplateColumnSetID
                               WHERE TUA.user_id = ?
                               AND TUA.auth_id = ?
                               AND QCS.columnName is not null AND TUA.queryTemplateColumnSetID IS NOT NULL
                        """, user_id[0], inputData.get("authId"));
                // A failed query returns its own code "-1" map; an empty successful one returns
                // code "0" tagged with the no-permission message that processData treats as a
                // refusal.
                if (userDataAuthMap.get("code").equals("-1") || Objects.isNull(userDataAuthMap.get("returnData"))
                        || ((List<?>) userDataAuthMap.get("returnData")).isEmpty()) {
                    if (userDataAuthMap.get("code").equals("0")) {
                        userDataAuthMap.put("message", "服务未授任何数据权限");
                    }
                    return userDataAuthMap;
                }
                List<Map<String, Object>> rowAuth = new ArrayList<>();
                List<String> authColumn = new ArrayList<>();
                List<Map<String, Object>> dataAuth = (List<Map<String, Object>>) userDataAuthMap.get("returnData");
                // Every permitted column goes into authColumn; only rows that carry row_auth also
                // produce row filters.
                dataAuth.forEach(dataAuthMap -> {
                    String columnName = dataAuthMap.get("columnName").toString();
                    authColumn.add(columnName);
                    Object rowAuthObj = dataAuthMap.get("row_auth");
                    if (Objects.nonNull(rowAuthObj)) {
                        //region 上下级关系查询
                        Map<String, Object> authExtendMapList = baseDbHelper.queryByParamsReturnList(
                                "select nextRule from belowSet where  auth_id =?", inputData.get("authId"));
                        // Throwing here lands in the outer catch, so the whole check fails rather
                        // than passing rows without a filter.
                        if ("-1".equals(authExtendMapList.get("code"))) {
                            System.out.println("权限集成执行异常".concat(authExtendMapList.get("message").toString()));
                            //行权限无法确定时不放行，由外层返回失败
                            throw new IllegalStateException("权限集成执行异常".concat(authExtendMapList.get("message").toString()));
                        }
                        // nextRule is taken from the first belowSet row only and stays null when
                        // there is none.
                        Object nextRule = (authExtendMapList.get("returnData") instanceof List tempList) && (!tempList.isEmpty()) && tempList.get(0) instanceof Map tempMap ? tempMap.get("nextRule") : null;
                        //endregion
                        String tempRowAuth = rowAuthObj.toString();
                        // A leading "!" turns the value list into exclusions: "!A,B" gives col !=
                        // A and col != B, while "A,B" gives col = A or col = B.
                        String connect = tempRowAuth.startsWith("!") ? "!=" : "=";
                        tempRowAuth = tempRowAuth.startsWith("!") ? tempRowAuth.substring(1) : tempRowAuth;
                        // Limit -1 keeps empty pieces, which the blank check below skips, so
                        // "A,,B" yields only A and B.
                        String[] row_auths = tempRowAuth.split(",", -1);
                        for (String row_auth : row_auths) {
                            if (!MapTools.isBlank(row_auth)) {
                                Map<String, Object> signRowAuth = new HashMap<>();
                                signRowAuth.put(columnName, row_auth);
                                rowAuth.addAll(
                                        baseDbHelper.changeSignFilter(signRowAuth, connect, connect.equals("!=") ? "and" : "or")
                                );
                                // With a hierarchy rule, every descendant value found by
                                // extendNextAuth is filtered with the same operator as its parent
                                // value.
                                if (Objects.nonNull(nextRule)) {
                                    List<Object> childAuthList = extendNextAuth(columnName, row_auth, nextRule);
                                    if (!childAuthList.isEmpty()) {
                                        childAuthList.forEach(authid -> {
                                            Map<String, Object> tpSignRowAuth = new HashMap<>();
                                            tpSignRowAuth.put(columnName, authid);
                                            rowAuth.addAll(
                                                    baseDbHelper.changeSignFilter(tpSignRowAuth, connect, connect.equals("!=") ? "and" : "or")
                                            );
                                        });
                                    }
                                }
                            }
                        }
                    }
                });
                // The conditions are grouped: "(" is prefixed to the first left part, ")" is
                // appended to the last right part, and the last connector becomes " and " so the
                // group joins whatever follows with and. With no conditions, no rowAuth key is
                // set.
                if(rowAuth.size()>0){
                    rowAuth.get(0).put("left","(".concat(rowAuth.get(0).get("left").toString()));
                    rowAuth.get(rowAuth.size()-1).put("connector","  and ");
                    rowAuth.get(rowAuth.size()-1).put("right"," ) ".concat(rowAuth.get(rowAuth.size()-1).get("right").toString()));
                    inputData.put("rowAuth", rowAuth);
                }
                inputData.put("authColumn", authColumn);
            }
            // Stored as the whole varargs array, which may be empty.
            inputData.put("currentUser", user_id);
        } catch (Exception e) {
            System.out.println("authCheck 异常：" + LogUtils.getException(e));
            return processFail("authCheck 异常：" + LogUtils.getException(e), null);
        }
        return inputData;
    }

    /**
     * Expands a value into all its descendants. nextRule has the form "table.column" and is
     * queried as select columnName from table where column = value; each value found is added and
     * then expanded the same way, depth first. E.g. "dept.parent_id" with "10" returns the
     * children of 10, then their children, until a query returns no rows.
     */
    private List<Object> extendNextAuth(String columnName, String row_auth, Object nextRule) {
        List<Object> returnData = new ArrayList<>();
        // A rule without a dot makes rule[1] throw, and authCheck's outer catch turns that into a
        // failure.
        String[] rule = nextRule.toString().split("\\.", -1);
        Map<String, Object> queryAuthReturnList = baseDbHelper.queryByParamsReturnList("select "
                .concat(columnName).concat(" from ").concat(rule[0]).concat(" where ")
                .concat(rule[1]).concat(" = ?"), row_auth);
        if ("-1".equals(queryAuthReturnList.get("code")) || ((List<?>) queryAuthReturnList.get("returnData")).isEmpty()) {
            return returnData;
        }
        ((List<Map<String, Object>>) queryAuthReturnList.get("returnData")).stream().filter(Objects::nonNull).forEach(authvalue -> {
            returnData.add(authvalue.get(columnName));
            returnData.addAll(extendNextAuth(columnName, authvalue.get(columnName).toString(), nextRule));
        });
        return returnData;
    }

    /**
     * Runs calcList in order and appends each result to the same list (inData itself when it is
     * non-empty), so later algorithms can read earlier ones. A set beginLibraryId skips rows until
     * that id matches. Returns the last step's library_id, the precondition results in preData and
     * the main results in calcData.
     */
    public Map<String, Object> execCalultion(List<Map<String, Object>> inData,String beginLibraryId,String dataObjectId) {
            Map<String, Object> returnData = new HashMap<>();
            List<Map<String, Object>> preData = new ArrayList<>();
            String lastLibraryId = "";
            List<Map<String, Object>> calcData = (Objects.isNull(inData) || inData.isEmpty()) ? new ArrayList<>() : inData;
        try {
            Map<String, Object> preCalMap = new HashMap<>();
            long beginTime = System.currentTimeMillis();
            for (Map<String, Object> calculationLibrary : calcList) {
                // 执行所有算法
                lastLibraryId = calculationLibrary.get("library_id").toString();
                if(MapTools.isNotBlank(beginLibraryId) && !beginLibraryId.equals(lastLibraryId)){
                    continue;
                }
                // Clearing the start id makes every following row run.
                beginLibraryId = null;

                // region 是否执行前件
                Object is_exec = calculationLibrary.get("is_exec");
                // A non-blank is_exec is a precondition. It runs as a custom-code script (type 2)
                // under the id with "_N" appended, so its engine and error count stay separate
                // from the main algorithm's.
                if (Objects.nonNull(is_exec) && !MapTools.isBlank(is_exec.toString())) {
                    lastLibraryId = lastLibraryId.concat("_N");
                    preCalMap.put("library_id",lastLibraryId);
                    preCalMap.put("library_type",2);
                    preCalMap.put("computing_expression",is_exec);
                    Map<String, Object> preEnginResult = execEngine(lastLibraryId,preCalMap,calcData);
                    preEnginResult.put("preExecTime",System.currentTimeMillis()-beginTime);
                    beginTime = System.currentTimeMillis();
                    preData.add(preEnginResult);
                    setServiceErrorCount(lastLibraryId, preEnginResult.get("code").toString());
                    // A failed precondition ends the chain, and so does the verdict "2"; "1" skips
                    // only this library, and any other verdict runs it.
                    if ("-1".equals(preEnginResult.get("code"))) {
                        break;
                    }
                    //[0,1,2]
                    if (Objects.equals("2", preEnginResult.get("returnData"))) {
                        break;
                    }
                    if (Objects.equals("1", preEnginResult.get("returnData"))) {
                        // The null keeps result positions aligned with the configured order, so
                        // the index-based rules of later libraries still point at the right entry.
                        calcData.add(null);
                        continue;
                    }
                    // Restores the plain id so the main step's engine, helper and error count use
                    // it.
                    lastLibraryId = calculationLibrary.get("library_id").toString();
                }
                //endregion

                Map<String, Object> currentResult = calculationLibrary.get("library_type").toString().equals("3") ? execDB(lastLibraryId, calculationLibrary, inData,dataObjectId) : execEngine(lastLibraryId, calculationLibrary, inData);
                // Elapsed time since the previous step ended; library_type "3" above selects a
                // database step and any other type a script.
                currentResult.put("execTime",System.currentTimeMillis()-beginTime);
                beginTime = System.currentTimeMillis();
                setServiceErrorCount(lastLibraryId, Objects.nonNull(currentResult) && currentResult.containsKey("code") ? currentResult.get("code").toString() : "0");
                calcData.add(currentResult);
                // Any code other than "0" ends the chain and leaves the failing result last for
                // processData.
                if (Objects.nonNull(currentResult) && !currentResult.get("code").equals("0")) {
                    break;
                }
            }
        } catch (Exception e) {
            // The exception is recorded as a failure in whichever list the current step belongs
            // to, so processData still finds it as the last entry.
            System.out.println("execCalultion: 算法执行异常： "+LogUtils.getException(e));
            (lastLibraryId.endsWith("N") ? preData : calcData).add(processFail("execCalultion: 算法执行异常： "+LogUtils.getException(e), lastLibraryId));
        }
        returnData.put("library_id",lastLibraryId);
        returnData.put("preData",preData);
        returnData.put("calcData",calcData);
        return returnData;
    }

    /**
     * Runs one script step. The engine is built from the row on first use; an engine that reports
     * an error is closed and removed, so the next call tries to create it again.
     */
    private Map<String, Object> execEngine(String library_id, Map<String, Object> currentCalMap, List<Map<String, Object>> calcAllData) {
        try {
            if (!ScriptEngineProMaps.containsKey(library_id)) {
                ScriptEngineProMaps.put(library_id, new ScriptEnginePro(currentCalMap));
            }
            ScriptEnginePro currentEngin = ScriptEngineProMaps.get(library_id);
            String errMessage = "";
            if (Objects.nonNull(currentEngin) && Objects.nonNull(currentEngin.getErrorMessage())) {
                errMessage = currentEngin.getErrorMessage();
                currentEngin.close();
                currentEngin = null;
            }
            if (Objects.isNull(currentEngin)) {
                ScriptEngineProMaps.remove(library_id);
                return processFail("创建引擎失败".concat(errMessage), library_id);
            }
            Map<String, String> parmaNames = currentEngin.getParmaNames();
            Map<String, Object> paramValue = new HashMap<>();
            // Each parameter key is a data rule resolved by dataSubscription. Custom code (type 2)
            // receives the value under the mapped variable name, other types under the rule
            // itself.
            for (String key : parmaNames.keySet()) {
                Object currentData = dataSubscription(calcAllData, key, currentCalMap);
                // 自定义代码需要得到变量名（parmaNames.get(key)），服务，及算法需要得到引用规则（key）
                paramValue.put(currentCalMap.get("library_type").toString().equals("2") ? parmaNames.get(key) : key, currentData);
            }
            // 引擎调用
            Map<String, Object> stringObjectMap = currentEngin.execScript(paramValue);
            return stringObjectMap;
        } catch (Exception e) {
            return processFail("创建引擎失败".concat(LogUtils.getException(e)), library_id);
        }
    }

    /**
     * Runs one database step with a helper built from the row's connectConfig; the helper is
     * cached, and dropped on error, the same way execEngine handles engines.
     */
    private Map<String, Object> execDB(String library_id, Map<String, Object> calculationLibrary, List<Map<String, Object>> calcData,String dataObjectId) {
        try {
            Object connectConfigObj = calculationLibrary.get("connectConfig");
            if (Objects.isNull(connectConfigObj)) {
                return processFail("连接信息未配置 ", library_id);
            }
            if (!calcDbHelperMaps.containsKey(library_id)) {
                calcDbHelperMaps.put(library_id, new MyDbHelper(connectConfigObj.toString()));
            }
            MyDbHelper myDbHelper = calcDbHelperMaps.get(library_id);
            String errMessage = "";
            if (Objects.nonNull(myDbHelper) && MapTools.isNotBlank(myDbHelper.getErrorMessage())) {
                errMessage = myDbHelper.getErrorMessage();
                myDbHelper.close();
                myDbHelper = null;
            }
            if (Objects.isNull(myDbHelper)) {
                calcDbHelperMaps.remove(library_id);
                return processFail("获取业务数据库对象失败".concat(errMessage), library_id);
            }
            // Without parmIndex the input comes from the latest entry: "0.dataContent" when only
            // the input record exists, otherwise the last result's returnData; e.g. three entries
            // give "List.2.returnData".
            String paramIndex = Objects.isNull(calculationLibrary.get("parmIndex"))?String.valueOf(calcData.size()-1).concat(calcData.size()==1?".dataContent":".returnData"):calculationLibrary.get("parmIndex").toString();
            Object tempDBPrams = dataSubscription(calcData, "List.".concat(paramIndex), calculationLibrary);
            // 写数据库时增加记录先查询
            if("7".equals(calculationLibrary.get("event")) && !Objects.isNull(calculationLibrary.get("sourceObjectName")) && !Objects.isNull(calculationLibrary.get("computing_expression"))){
                // Event "7" makes two calls on a copy of the row. The first runs with the table
                // name blanked, and its result becomes the parameters of a second call with event
                // "6", the table name restored and the expression blanked. The copy leaves the
                // cached row unchanged.
                Map<String,Object> tempCalcInfo = new HashMap<>(calculationLibrary);
                String tableName = tempCalcInfo.get("sourceObjectName").toString();
                tempCalcInfo.put("sourceObjectName","");
                //先查询
                tempDBPrams = myDbHelper.generalProcess(tempCalcInfo,tempDBPrams,dataObjectId,calcData.get(0));
                tempCalcInfo.put("sourceObjectName",tableName);
                tempCalcInfo.put("computing_expression","");
                tempCalcInfo.put("event","6");
                return myDbHelper.generalProcess(tempCalcInfo,tempDBPrams,dataObjectId,calcData.get(0));
            }
            return myDbHelper.generalProcess(calculationLibrary, tempDBPrams,dataObjectId,calcData.get(0));
        } catch (Exception e) {
            return processFail("数据库执行失败".concat(LogUtils.getException(e)), library_id);
        }
    }

    /**
     * Resolves a rule "Type.location.path..." to a value. Type is the first part without any
     * "[...]" suffix. Location "T" makes the rest a literal, "L" starts from the algorithm row,
     * and a number starts from that entry of the result list. Each further part indexes a list
     * when it is numeric and reads a map key otherwise, and the value is then coerced to Type.
     */
    private Object dataSubscription(List<Map<String, Object>> calcAllData, String paramRule,Map<String, Object> calculationLibrary) {
        try {
            String[] itemRule = paramRule.split("\\.", -1);
            String dataType = itemRule.length > 0 ? itemRule[0] : "List";
            dataType = dataType.endsWith("]")?dataType.substring(0,dataType.indexOf("[")):dataType;
            String dataLocation = itemRule.length > 1 ? itemRule[1] : "";
            // region T 表示是一个自定参数
            if (dataLocation.equals("T")) {
                // Literal constants: "String.T.abc" gives "abc"; an empty literal gives an empty
                // list for List, an empty map for JSON or Map, and null otherwise; a rule with no
                // third part gives null.
                Object tempObj = itemRule.length > 2 ? MapTools.isBlank(itemRule[2]) ? "List".equals(dataType) ? new ArrayList<>() : (("JSON,Map".contains(dataType)) ? new HashMap<>() : null) : itemRule[2] : null;
                if ("Boolean".equals(dataType)) {
                    tempObj = itemRule[2].equals("true");
                }
                return tempObj;
            }
            // endregion
            Object returnData = dataLocation.equals("L") ? calculationLibrary : MapTools.isNumber(dataLocation) ? calcAllData.get(Integer.parseInt(dataLocation)) : null;
            // A non-numeric location other than L starts from null, so the result is null; e.g.
            // "Map.0.dataContent" starts at the input record and reads its dataContent.
            for (int index = 2; index < itemRule.length; index++) {
                if(Objects.isNull(returnData)){
                  return null;
                }
                // 若为Json字符串改为处理Map
                if (returnData instanceof String) {
                    // JSON strings met along the path are parsed so the walk can continue into
                    // them.
                    returnData = MapTools.strToObj(returnData.toString());
                }
                if (MapTools.isNumber(itemRule[index])) {
                    int tempIndex = Integer.parseInt(itemRule[index]);
                    // An index beyond the list size leaves the value unchanged rather than
                    // failing.
                    returnData = returnData instanceof List tempList && tempList.size() > tempIndex ? tempList.get(tempIndex) : returnData;
                } else {
                    if(returnData instanceof  Map){
                        // Asking for returnData falls back to dataContent when it is absent, so
                        // the same rule shape reads both the input record and algorithm results; a
                        // list of maps is read through its first element.
                        returnData =  itemRule[index].equals("returnData") && Objects.isNull(((Map<?, ?>) returnData).get("returnData")) ?((Map<?, ?>) returnData).get("dataContent"):((Map<?, ?>) returnData).get(itemRule[index]);
                    }else if(returnData instanceof  List && ((List<?>) returnData).size()>0 && ((List<?>) returnData).get(0) instanceof Map){
                        returnData = ((Map<?, ?>)((List<?>) returnData).get(0)).get(itemRule[index]);
                    }
                }
            }
            if(Objects.nonNull(returnData)){
                // Final coercion: List wraps a single value in a list; Array turns maps, and
                // strings that look like printed maps, into JSON strings; Map discards non-maps;
                // String and JSONStr stringify; Boolean compares with "true".
                if("List,Map".contains(dataType) && returnData instanceof String ){
                    returnData = MapTools.strToObj(returnData.toString());
                }
                if("List".equals(dataType) && !(returnData instanceof List)){
                    List<Object> tempList = new ArrayList<>();
                    tempList.add(returnData);
                    returnData = tempList;

                }
                if("Array".contains(dataType)){
                    if(returnData instanceof List<?> tempList && !tempList.isEmpty()){
                        List<Object> tpList = new ArrayList<>();
                        for(Object o: tempList) {
                            if(o instanceof Map){
                                tpList.add(MapTools.objToJSONStr(o));
                            }else if(o instanceof String tpStr && (tpStr.contains("=") && tpStr.contains("{") && tpStr.contains("}"))){
                                tpList.add(MapTools.objToJSONStr(MapTools.strToObj(tpStr)));
                            }else{
                                tpList.add(o);
                           }
                        }
                        returnData = tpList;
                    }
                    if(returnData instanceof Map<?,?> tpMap){
                        returnData = MapTools.objToJSONStr(tpMap);
                    }
                    if(returnData instanceof String tpStr && (tpStr.contains("=") && tpStr.contains("{") && tpStr.contains("}"))){
                        returnData = MapTools.objToJSONStr(MapTools.strToObj(tpStr));
                    }
                }
                returnData =  "Map".equals(dataType) && !(returnData instanceof Map)?null:"String".equals(dataType)?returnData.toString():"Boolean".equals(dataType)?returnData.toString().equals("true"):"JSONStr".equals(dataType)?MapTools.objToJSONStr(returnData):returnData;
           }
            return returnData;
        } catch (Exception e) {
            // Any failure yields null, so the engine or database step receives a null parameter
            // instead of an exception.
            System.out.println("数据订阅异常: ".concat(LogUtils.getException(e)));
            return null;
        }
    }

    /**
     * Counts consecutive failures per library, and any success resets the count. When the count
     * exceeds AppConfig.SERVICE_ERR_MAX, the whole service is stopped; e.g. with a limit of 3, the
     * fourth failure in a row stops it.
     */
    public void setServiceErrorCount(String library_id, String success) {
        if (!success.equals("0")) {
            Integer errCount = Objects.isNull(serviceErrorCount.get(library_id)) ? 1 : serviceErrorCount.get(library_id) + 1;
            serviceErrorCount.put(library_id, errCount);
            if (errCount > AppConfig.SERVICE_ERR_MAX) {
                ServiceInputControl.stop(serviceId);
            }
        } else {
            serviceErrorCount.put(library_id, 0);
        }
    }

    /*生命周期编号==========================================================================*/
    // 用于毫秒内的序列,最大999
    private long sequence = 0L;
    // 上次生产id的时间戳，毫秒数
    private long lastTimestamp = -1L;

    /**
     * Concatenates the millisecond timestamp, a 3-digit sequence, the 4-digit worker id and the
     * 4-digit service id; e.g. sequence 5, worker 12 and service 301 append "005", "0012" and
     * "0301". Within one millisecond the sequence counts up, and past 999 it resets while the
     * method spins until the clock moves on, so at most 1000 ids share a millisecond.
     */
    public String createLifeCycleCol(Long workerId, Integer serviceId) {
        long timestamp = System.currentTimeMillis();
        if (lastTimestamp == timestamp) {
            sequence = sequence + 1;
            if (sequence > 999) {
                sequence = 0;
                while (lastTimestamp == System.currentTimeMillis()) {
                }
                timestamp = System.currentTimeMillis();
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        return String.valueOf(timestamp).concat(String.format("%03d", sequence))
                .concat(String.format("%04d", workerId)).concat(String.format("%04d", serviceId));
    }
    /* end =========================================================================================*/

    // region getset
    public String getServiceId() {
        return this.serviceId;
    }

    /**
     * Null after a successful construction; callers can check it before calling processData.
     */
    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Changed only by the constructor and by the heartbeat in processData.
     */
    public long getLastActive() {
        return this.lastActive;
    }
    //endregion
}
