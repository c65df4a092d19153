/*
 * Accepts data pushed by external callers under externalApi/openApi and hands it to the
 * DataProcess of the service named in the body. Headers are checked by verificationHeaders, and
 * the request then needs only a serviceId. Unlike the openApi data gate, no event is filled in or
 * checked and serviceinfo is not consulted.
 */
package org.rentano.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.rentano.application.AuthApplicationImpl;
import org.rentano.application.DataProcess;
import org.rentano.config.ObjectMap;
import org.rentano.utils.MapTools;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("externalApi/openApi")
public class TransferData {
    @Autowired
    private AuthApplicationImpl authApplication;
    @PostMapping("sendData")
    @ResponseBody
    public Object sendData( @RequestHeader Map<String,String> token, @RequestBody Map<String, Object> params){
        // The full body is written to standard output on every call, before authentication.
        System.out.println("params" + params);
        //与其它数据接口一样验证应用token或用户令牌
        String verificationToke = authApplication.verificationHeaders(token);
        // verificationHeaders returns null on success; any other value is the failure text.
        if (Objects.nonNull(verificationToke)) {
            return MapTools.processFail("令牌验证失败：" + verificationToke);
        }
        Object serviceId = params.get("serviceId");
        if (Objects.isNull(serviceId)){
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("code","-1");
            errMap.put("message","缺失必要的参数：serviceId" + params);
            return errMap;
        }
        // A null DataProcess, or one with an error message, yields a code -1 unavailable reply.
        // Otherwise the body, with serviceId still in it, goes to processData along with the
        // user_id header.
        DataProcess dataProcessObj = ObjectMap.getordropInput(serviceId.toString(),true);
        if (null == dataProcessObj || !MapTools.isBlank(dataProcessObj.getErrorMessage()))
        {
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("code","-1");
            errMap.put("message","服务不可用："+(null==dataProcessObj? "": dataProcessObj.getErrorMessage()));
            return errMap;
        }
        return dataProcessObj.processData(params,  token.get("user_id"));
    }
}
