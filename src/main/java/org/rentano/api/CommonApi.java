/*
 * Receives data operations from outside callers under openApi and routes each one to a per-service
 * DataProcess object. query, newdata, modifydata and movedata all go through commonInterface with
 * a fixed event code of 0, 1, 2 or 3. commonInterface authenticates the caller, fills in or checks
 * the event, confirms in the remote database that the service exists with serviceType 1, and only
 * then calls processData. upload checks the headers, turns an Excel file into records through
 * ImportExcelUtils and feeds them to the named service. Rejections come back as maps with code -1
 * and a message.
 */
package org.rentano.api;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.rentano.application.AuthApplicationImpl;
import org.rentano.application.DataProcess;
import org.rentano.config.AppConfig;
import org.rentano.config.ObjectMap;
import org.rentano.utils.ImportExcelUtils;
import org.rentano.utils.MapTools;
import org.rentano.utils.MyDbHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("openApi")
public class CommonApi {
    @Autowired
    private AuthApplicationImpl authApplication;
    @Autowired
    private ImportExcelUtils importExcelUtils;
    @RequestMapping("abnormalDataRecovery")
    public Map<String,Object> abnormalDataRecovery( @RequestHeader Map<String,String> token,@RequestBody Map<String, Object> params){
        // Only a user token in the headers is accepted here. A blank result from
        // verificationUserToken means success; any other text is the reason for rejection and is
        // echoed in the reply.
        String verificationToke = authApplication.verificationUserToken(token);
        if (!MapTools.isBlank(verificationToke)){
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("code","-1");
            errMap.put("message","用户令牌验证失败："+verificationToke);
            return errMap;
        }
        return authApplication.abnormalDataRecovery(params);
    }
    @PostMapping("query")
    @ResponseBody
    public Object queryApi( @RequestHeader Map<String,String> token,@RequestBody Map<String, Object> params){
        Map<String, Object> stringObjectMap;
        // A body with id but no serviceId is treated as a lookup by id and wrapped as the
        // dataContent of a request to service 200241 with event 0. For example, {id: 7} becomes
        // {serviceId: 200241, dataContent: {id: 7}, event: 0}. The id now sits inside dataContent,
        // so the app-token branch's removal of a top-level id leaves it in place.
        if (params.containsKey("id") && !params.containsKey("serviceId") ){
            Map<String, Object> callBack = new HashMap<>();
            callBack.put("serviceId","200241");
            callBack.put("dataContent",params);
            callBack.put("event","0");
            stringObjectMap = commonInterface(token, callBack, "0");
        } else {
            stringObjectMap = commonInterface(token, params, "0");
        }
        return stringObjectMap;
    }

    @PostMapping("newdata")
    @ResponseBody
    public Object newDataApi( @RequestHeader Map<String,String> token,@RequestBody Map<String, Object> params){
        return commonInterface(token, params, "1");
    }

    @PostMapping("modifydata")
    @ResponseBody
    public Object modifyDataApi( @RequestHeader Map<String,String> token,@RequestBody Map<String, Object> params){
        return commonInterface(token, params, "2");
    }

    @PostMapping("movedata")
    @ResponseBody
    public Object moveDataApi( @RequestHeader Map<String,String> token,@RequestBody Map<String, Object> params){
        return commonInterface(token, params, "3");
    }
    /**
     * Shared gate for the four data endpoints. The checks run in a fixed order and the first
     * failure returns its error map, so processData is reached only when all of them pass.
     * defaultEvent names the one event the endpoint allows.
     */
    private Map<String,Object> commonInterface( Map<String,String> token, Map<String,Object> params,String defaultEvent){
        // A token header selects application authentication: a numeric result from
        // verificationToken counts as success, and anything else is reported as the failure text.
        // Without that header, the headers are checked as a user token, where a blank result means
        // success.
        if (token.containsKey("token")){
            String appToken = token.get("token");
            String verificationToke = authApplication.verificationToken(appToken);
            if (!MapTools.isNumber(verificationToke)){
                HashMap<String, Object> errMap = new HashMap<>();
                errMap.put("code","-1");
                errMap.put("message","应用token验证失败："+verificationToke);
                return errMap;
            }
            //token验证通过，删除id
            params.remove("id");
        }else {
            //验证令牌
            String verificationToke = authApplication.verificationUserToken(token);
            if (!MapTools.isBlank(verificationToke)){
                HashMap<String, Object> errMap = new HashMap<>();
                errMap.put("code","-1");
                errMap.put("message","用户令牌验证失败："+verificationToke);
                return errMap;
            }
        }
        // A missing event is filled with the endpoint's default and written back into params so
        // processData sees it. An event that is present must equal the default as text, so posting
        // event 2 to newdata, for example, is rejected.
        Object event = params.get("event");
        if (Objects.isNull(event) && !MapTools.isBlank(defaultEvent)) {
            event = defaultEvent;
            params.put("event",defaultEvent);
        }
        if (!MapTools.isBlank(defaultEvent) && !event.toString().equals(defaultEvent)) {
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("code","-1");
            errMap.put("message","当前接口只支持event为"+ defaultEvent +"，当前接收参数为："+ params);
            return errMap;
        }
        // serviceId must be present in the body.
        Object serviceId = params.get("serviceId");
        if (Objects.isNull(serviceId) || !params.containsKey("event")){
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("code","-1");
            errMap.put("message","缺失必要的参数：服务编号serviceId或事件标识event" + params);
            return errMap;
        }
        // The helper for the remote connection comes from ObjectMap; a non-null error message on
        // it means it could not be obtained.
        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);
        if (Objects.nonNull(myDbHelper.getErrorMessage())){
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("code","-1");
            errMap.put("message","服务："+ serviceId +" 获取数据库对象失败，异常信息 " + myDbHelper.getErrorMessage());
            return errMap;
        }
        // Counts serviceinfo rows with this id and serviceType 1. The helper signals failure with
        // code -1 and returns the count as a string in returnData. An empty or zero count rejects
        // the request, so services of any other type cannot be driven through these endpoints.
        Map<String, String> hasServiceMap = myDbHelper.queryForObject("select count(1) count from serviceinfo  where serviceID=? and serviceType = 1",serviceId);
        if (hasServiceMap.get("code").equals("-1")){
            System.out.println("数据接受获取服务信息，查询失败： "+hasServiceMap.get("message"));
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("code","-1");
            errMap.put("message","数据接受获取服务信息，查询失败： "+hasServiceMap.get("message"));
            return errMap;
        }
        String count = hasServiceMap.get("returnData");
        if ("".equals(count) || "0".equals(count)){
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("code","-1");
            errMap.put("message","服务："+serviceId +"是采集服务不支持操作");
            return errMap;
        }
        // The DataProcess for the service is looked up in ObjectMap. A null object, or one with a
        // non-blank error message, is reported as an unavailable service.
        DataProcess dataProcessObj = ObjectMap.getordropInput(serviceId.toString(),true);
        if (null == dataProcessObj || !MapTools.isBlank(dataProcessObj.getErrorMessage()))
        {
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("code","-1");
            errMap.put("message","服务不可用："+(null==dataProcessObj? "": dataProcessObj.getErrorMessage()));
            return errMap;
        }
        // The user_id header is passed as the acting user; it is null when the header is absent.
        return dataProcessObj.processData(params, token.get("user_id"));
    }
    @PostMapping("/upload")
    public Object upload( @RequestParam("file") MultipartFile excelFile, @RequestParam("serviceId")String serviceID, @RequestHeader Map<String,String> requestHeader) throws Exception {
        //与其它数据接口一样验证应用token或用户令牌
        String verificationToke = authApplication.verificationHeaders(requestHeader);
        // verificationHeaders returns null on success, so any non-null value is the failure text.
        if (Objects.nonNull(verificationToke)) {
            return MapTools.processFail("令牌验证失败：" + verificationToke);
        }
        if (excelFile.isEmpty()) {
            return MapTools.processFail("文件夹为空，重新上传");
        }else {
            String userName = "";
            // The uploader's name is looked up only when a user_id header is present. It stays
            // empty if the query returns no list, no rows or a first row that is not a map, and it
            // becomes the text null if user_name itself is null.
            if (requestHeader.containsKey("user_id")){
                MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);
                Map<String,Object> userId = myDbHelper.queryByParamsReturnList("SELECT user_name FROM t_user  WHERE user_id = ?", Objects.toString(requestHeader.get("user_id")));
                Object o = userId.get("returnData");
                if (o instanceof List<?>){
                    List<?> tpList = (List<?>) o;
                    if (!tpList.isEmpty()){
                        if (tpList.get(0) instanceof  Map ){
                            Map currentMap = (Map) tpList.get(0);
                            userName = Objects.toString(currentMap.get("user_name")) ;
                        }
                    }
                }
            }

            String fileName =  excelFile.getOriginalFilename();
            InputStream is =  excelFile.getInputStream();
            // ImportExcelUtils parses the stream. A code -1 result goes straight back to the
            // caller; otherwise its returnData becomes the dataContent of a request to the chosen
            // service. Unlike commonInterface, no event is set and the serviceinfo type check is
            // not made.
            Map<String, Object> uploadFile = importExcelUtils.upload(fileName, is,userName);
            if ("-1".equals(uploadFile.get("code"))){
                return uploadFile;
            }
            Map<String,Object> sendData = new HashMap<>();
            sendData.put("serviceId",serviceID);
            sendData.put("dataContent",uploadFile.get("returnData"));
            DataProcess dataProcessObj = ObjectMap.getordropInput(serviceID,true);
            if (null == dataProcessObj || !MapTools.isBlank(dataProcessObj.getErrorMessage()))
            {
                HashMap<String, Object> errMap = new HashMap<>();
                errMap.put("code","-1");
                errMap.put("message","服务不可用："+(null==dataProcessObj? "": dataProcessObj.getErrorMessage()));
                return errMap;
            }
            // processData is called without a user and its result is not examined, so once the
            // service is available the reply is the fixed success message.
            dataProcessObj.processData(sendData);
            return MapTools.processSuccess("上传成功");
        }
    }

}
