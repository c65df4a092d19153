/*
 * Binds the remote-db configuration onto the inherited connection fields and adds serviceURL, as a
 * Spring component other beans can inject.
 */
package org.rentano.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 底座数据库连接配置，来自 application.yml 的 remote-db
 */
@Component
@ConfigurationProperties(prefix = "remote-db")
public class RemoteDB extends DbConnect {
    //本机服务地址与端口
    private String serviceURL;

    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }
}
