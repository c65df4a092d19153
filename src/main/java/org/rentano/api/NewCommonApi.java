/*
 * Serves searches under newOpenApi through a variant of the data gate in CommonApi. search always
 * uses event 0. When the body has id but no serviceId, search passes that id as queryId, and
 * commonInterface turns it into a service number instead of reading serviceId from the body. The
 * remaining steps match: authenticate by app token or user token, fill in and check the event,
 * confirm the service exists with serviceType 1, look up its DataProcess and call processData.
 */
package org.rentano.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.rentano.application.AuthApplicationImpl;
import org.rentano.application.DataProcess;
import org.rentano.config.AppConfig;
import org.rentano.config.ObjectMap;
import org.rentano.utils.MapTools;
import org.rentano.utils.MyDbHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("newOpenApi")
public class NewCommonApi {
    @Autowired
    private AuthApplicationImpl authApplication;
    @PostMapping("search")
    @ResponseBody
    public Object search( @RequestHeader Map<String,String> token, @RequestBody Map<String, Object> params){
        // The conditional has type String, so queryId always arrives as a one-element array. Its
        // element is null when the id rule does not apply.
        return commonInterface(token, params, "0",params.containsKey("id") && !params.containsKey("serviceId") ? Objects.toString(params.get("id")):null);
    }

    /**
     * Each check returns a code -1 map on failure, in order, so processData runs only after all of
     * them pass.
     */
    private Map<String,Object> commonInterface( Map<String,String> token, Map<String,Object> params,String defaultEvent,String... queryId){


        // Unlike the openApi version, a valid app token leaves id in params, so the body reaches
        // processData with its id.
        if (token.containsKey("token")){
            String appToken = token.get("token");
            String verificationToke = authApplication.verificationToken(appToken);
            if (!MapTools.isNumber(verificationToke)){
                HashMap<String, Object> errMap = new HashMap<>();
                errMap.put("code","-1");
                errMap.put("message","应用token验证失败："+verificationToke);
                return errMap;
            }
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
        // A missing event takes the default and is stored in params. A present event must match
        // the default as text, or the request is rejected.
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
        Object serviceId ;
        // a query by id is served by the service numbered id + 10000
        if (Objects.nonNull(queryId) && Objects.nonNull(queryId[0])){
            serviceId = MapTools.isNumber(queryId[0]) ? Integer.parseInt(queryId[0]) + 10000 : null;
        } else {
            serviceId = params.get("serviceId");
        }
        if (Objects.isNull(serviceId) || !params.containsKey("event")){
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("code","-1");
            errMap.put("message","缺失必要的参数：服务编号serviceId或事件标识event" + params);
            return errMap;
        }
        MyDbHelper myDbHelper = ObjectMap.getordropMyDbHelper(AppConfig.REMOTE_DB_CONNECT);
        if (Objects.nonNull(myDbHelper.getErrorMessage())){
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("code","-1");
            errMap.put("message","服务："+ serviceId +" 获取数据库对象失败，异常信息 " + myDbHelper.getErrorMessage());
            return errMap;
        }
        // The service must have at least one serviceinfo row with serviceType 1. A query failure
        // (code -1) and an empty or zero count are each rejected.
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
        // A null DataProcess, or one with an error message, yields an unavailable-service reply.
        DataProcess dataProcessObj = ObjectMap.getordropInput(serviceId.toString(),true);
        if (null == dataProcessObj || !MapTools.isBlank(dataProcessObj.getErrorMessage()))
        {
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("code","-1");
            errMap.put("message","服务不可用："+(null==dataProcessObj? "": dataProcessObj.getErrorMessage()));
            return errMap;
        }
        // In the id case, params still holds id and has no serviceId key. The user_id header is
        // passed as the acting user, or null if it is absent.
        return dataProcessObj.processData(params, token.get("user_id"));
    }
}
