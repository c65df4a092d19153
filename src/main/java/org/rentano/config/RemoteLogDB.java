package org.rentano.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 日志数据库连接配置，来自 application.yml 的 remote-log-db
 */
@Component
@ConfigurationProperties(prefix = "remote-log-db")
public class RemoteLogDB extends DbConnect {
}
