/*
 * Reads one message from, or publishes one message to, RabbitMQ, opening a new connection and
 * channel for each call and closing both with try-with-resources. Both methods get a
 * ConnectionFactory from createConnectFactory, which caches it in a field. Both then clear that
 * field in finally, so each call builds a fresh factory from the config it was given.
 */
package org.rentano.protocol;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import org.rentano.utils.LogUtils;
import org.rentano.utils.MapTools;

public class MyRabbitMQ {
    private ConnectionFactory connectionFactory;

    public Map<String, Object> readMethod(String sourceObjectName, String connectConfig) {
        if (Objects.isNull(sourceObjectName) || Objects.isNull(connectConfig)) {
            return MapTools.processFail(Objects.isNull(sourceObjectName) ? "队列为空" : "连接字符串为空");
        }
        Map<String, Object> connectConfigMaps = (Map<String, Object>) MapTools.strToObj(connectConfig);
        try (Connection connection = createConnectFactory(connectConfigMaps).newConnection();
             Channel currentChannel = connection.createChannel()){
            // The queue is declared durable, non-exclusive and not auto-deleted; if it already
            // exists with other attributes, the broker rejects the declare with an IOException.
            currentChannel.queueDeclare(sourceObjectName, true, false, false, null);
            currentChannel.basicQos(1);
            // With auto-ack on, the message is removed from the queue as soon as it is fetched; an
            // empty queue gives a null response and a success with a null body.
            GetResponse getResponse = currentChannel.basicGet(sourceObjectName, true);

            String repBody = null;
            if (null != getResponse) {
                repBody = new String(getResponse.getBody(), StandardCharsets.UTF_8);
            }
            return MapTools.processSuccess(repBody);
        } catch (IOException | TimeoutException e) {
            return MapTools.processFail(LogUtils.getException(e));
        } finally {
            connectionFactory = null;
        }


    }

    /**
     * host, username, password and port are required (a missing one throws NullPointerException)
     * and virtualHost is optional; while a factory is cached, the config argument is ignored.
     */
    public ConnectionFactory createConnectFactory(Map<String, Object> connectConfig) {
        if (null == connectionFactory) {
            connectionFactory = new ConnectionFactory();
            connectionFactory.setHost(connectConfig.get("host").toString());
            connectionFactory.setUsername(connectConfig.get("username").toString());
            connectionFactory.setPassword(connectConfig.get("password").toString());
            connectionFactory.setPort(Integer.parseInt(connectConfig.get("port").toString()));
            Object virtualHost = connectConfig.get("virtualHost");
            if (Objects.nonNull(virtualHost)) {
                connectionFactory.setVirtualHost(virtualHost.toString());
            }
            // 3秒超时
            connectionFactory.setConnectionTimeout(3000);
        }
        return connectionFactory;
    }



    public Map<String, Object> sendMethod(String sourceObjectName, String routingKey,  String data, String connectConfig, String exchangeName) {
        if (Objects.isNull(sourceObjectName) || Objects.isNull(data)) {
            return MapTools.processFail(Objects.isNull(sourceObjectName) ? "队列为空 " + data : "数据内容为空 " + data);
        }

        Map<String, Object> connectConfigMaps = (Map<String, Object>) MapTools.strToObj(connectConfig);
        ConnectionFactory connectFactory = createConnectFactory(connectConfigMaps);
        try (Connection connection = connectFactory.newConnection()){
            try (Channel channel = connection.createChannel()) {
                // With the default "" exchange and the queue name as routing key, the message goes
                // straight to that queue; it is sent as UTF-8 bytes with no properties.
                routingKey = routingKey == null ? sourceObjectName : routingKey;
                exchangeName = null == exchangeName ? "" : exchangeName;
                channel.basicPublish(
                        exchangeName,
                        routingKey,
                        null,
                        data.getBytes(StandardCharsets.UTF_8)
                );
            } catch (Exception e) {
                return MapTools.processFail(LogUtils.getException(e));
            }
        } catch (IOException | TimeoutException e) {
            return MapTools.processFail(LogUtils.getException(e));
        } finally {
            // Clearing the cache makes the next call build its factory from that call's config.
            connectionFactory = null;
        }

        return MapTools.processSuccess(null);
    }

    /**
     * No connection or channel outlives a call, so closing only drops the cached factory.
     */
    public void close() {
        if (Objects.nonNull(connectionFactory)) {
            connectionFactory = null;
        }
    }
}
