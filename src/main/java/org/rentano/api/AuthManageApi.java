/*
 * Exposes the authentication endpoints under foxlibc. Each one passes its JSON body to the shared
 * AuthApplicationImpl bean and returns that bean's result unchanged, except application-token.
 * Both token endpoints read the servlet session id, which creates a session if none exists, and
 * pass it to getToken along with the body. application-token reshapes getToken's map into code,
 * data and message keys for callers that expect that layout.
 */
package org.rentano.api;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.rentano.application.AuthApplicationImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("foxlibc")
public class AuthManageApi {
    @Autowired
    AuthApplicationImpl authApplication;
    @PostMapping("getToken")
    public Object getToken(@RequestBody Map<String,String> params, HttpServletRequest httpServletRequest){
        String sessionID = httpServletRequest.getSession().getId();
        return authApplication.getToken(params,sessionID);
    }
    @PostMapping("application-token")
    public Object application_token(@RequestBody Map<String,String> params, HttpServletRequest httpServletRequest){
        String sessionID = httpServletRequest.getSession().getId();
        // The result is cast to a raw Map, so getToken must return a map here. Its returnData
        // entry is expected to be a nested map holding app_effective and app_token.
        Map rsData = (Map) authApplication.getToken(params,sessionID);
        HashMap<String, Object> rsMap = new HashMap<>();
        // Code is stored before returnData is read. If returnData is missing or is not a map, the
        // expireTime cast throws, and the catch adds only the message, so the reply has code and
        // message but no data key.
        try {
            rsMap.put("code",rsData.get("code"));
            HashMap<String, Object> dataMap = new HashMap<>();
            dataMap.put("expireTime",((Map)rsData.get("returnData")).get("app_effective"));
            dataMap.put("appToken",((Map)rsData.get("returnData")).get("app_token"));
            rsMap.put("data",dataMap);
            rsMap.put("message",rsData.get("message"));
        } catch (Exception e) {
            rsMap.put("message",rsData.get("message"));
        }
        return rsMap;
    }
    @PostMapping("refreshToken")
    public Object refreshToken(@RequestBody Map<String,String> params){
        return authApplication.refreshToken(params);
    }

    @PostMapping("getVCode")
    public Object getVCode(@RequestBody Map<String,Object> params){
        return authApplication.getVCode(params);
    }
    @PostMapping("sign-in")
    public Map<String, Object> signIn(@RequestBody Map<String, String> data){
        return authApplication.signIn(data);
    }
    @PostMapping("loginOut")
    public Map<String, Object> loginOut(@RequestBody Map<String, String> params){
        return  authApplication.loginOut(params);
    }
    @PostMapping("getAuth")
    public Map<String,Object> getAuth(@RequestBody Map<String,String> params){
        return authApplication.getAuth(params);
    }

    @PostMapping("/initColumnSet")
    public Map<String,Object> initColumnSet(@RequestBody Map<String,Object> data) {
        return authApplication.initColumnSet(data);
    }
}
