/*
 * Holds the connection settings shared by each data-source config: JDBC URL, user name, password
 * and driver class. Spring fills them through these setters when a subclass is bound to its own
 * configuration prefix.
 */
package org.rentano.config;

/**
 * 数据库连接配置，序列化为连接字符串（JSON）
 */
public abstract class DbConnect {
    private String url;
    private String username;
    private String password;
    private String driverClassName;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }
}
