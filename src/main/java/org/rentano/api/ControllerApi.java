/*
 * Starts and stops services on request after checking a user token in the headers. Both endpoints
 * run the same check, where a blank result from verificationUserToken means success. They then
 * pass the body to the static ServiceInputControl.startOrStop with 1 for start or 0 for stop.
 * Application tokens are not accepted here.
 */
package org.rentano.api;

import java.util.HashMap;
import java.util.Map;

import org.rentano.application.AuthApplicationImpl;
import org.rentano.application.ServiceInputControl;
import org.rentano.utils.MapTools;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("controlApi")
public class ControllerApi {
    @Autowired
    AuthApplicationImpl authApplication;
    @PostMapping("start")
    @ResponseBody
    public Map<String,Object> start(@RequestHeader Map<String,String> token, @RequestBody Map<String, Object> params){
        // A non-blank result is the reason the token was rejected. It is returned in a code -1
        // map, and startOrStop is not called.
        String verificationToke = authApplication.verificationUserToken(token);
        if (!MapTools.isBlank(verificationToke)){
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("code","-1");
            errMap.put("message","用户令牌验证失败："+verificationToke);
            return errMap;
        }
        return ServiceInputControl.startOrStop(params,"1");
    }
    @PostMapping("stop")
    @ResponseBody
    public Map<String,Object> stop(@RequestHeader Map<String,String> token, @RequestBody Map<String, Object> params){
        // Same check as start; only the flag passed to startOrStop differs.
        String verificationToke = authApplication.verificationUserToken(token);
        if (!MapTools.isBlank(verificationToke)){
            HashMap<String, Object> errMap = new HashMap<>();
            errMap.put("code","-1");
            errMap.put("message","用户令牌验证失败："+verificationToke);
            return errMap;
        }
        return ServiceInputControl.startOrStop(params,"0");
    }

}
