/*
 * Indexes a list of objects into an Elasticsearch index, one document per item, over a
 * RestHighLevelClient held in a static field that all instances share. On first use, sendData
 * builds the client from the connection config, adding basic-auth credentials when asked. It then
 * serializes each item to JSON and indexes it, using an id from createLifeCycleCol and an
 * immediate refresh. An IOException closes and discards the shared client after a six-second
 * pause, so the next call rebuilds it. The id generator's sequence and last-timestamp state belong
 * to each instance.
 */
package org.rentano.protocol;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.rentano.utils.LogUtils;
import org.rentano.utils.MapTools;
import org.elasticsearch.action.ShardOperationFailedException;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.support.replication.ReplicationResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;

/**
 * 将数据写入es
 */
public class ElasticHandler {
    /**
     * Null means the client has not been built yet or was discarded after an I/O failure; the next
     * sendData call then rebuilds it from its own connectConfig.
     */
    private static RestHighLevelClient restHighLevelClient;

    /**
     * 使用RestHighLevelClient 写入数据
     *
     * @param indexName         索引名
     * @param dataContent       索引写入的数据内容
     * @param connectConfig     连接配置
     * @param serviceId         任务id
     * @return true发送成功 false发送失败
     */
    public boolean sendData(String indexName, List<Object> dataContent, String connectConfig, String serviceId) {
        // A null index name is a failure and null data is a success with nothing sent; an empty
        // list also returns true further down without touching the client.
        if (Objects.isNull(indexName)) {
            MapTools.processFail("队列为空: " + dataContent);
            return false;
        }

        if (Objects.isNull(dataContent)) {
            MapTools.processSuccess(null);
            return true;
        }

        if (Objects.isNull(restHighLevelClient)) {
            try {
                // The keys scheme, hostname and port are required: a missing one throws a
                // NullPointerException, which the catch below turns into a false result.
                Map<String, Object> connectConfigMaps = (Map<String, Object>) MapTools.strToObj(connectConfig);
                String scheme = connectConfigMaps.get("scheme").toString();
                String hostname = connectConfigMaps.get("hostname").toString();
                int port = Integer.parseInt(connectConfigMaps.get("port").toString());

                Object account = connectConfigMaps.get("auth");
                // Only the exact text "true" under auth enables credentials; then username and
                // password become required keys.
                if (null != account && "true".equals(account.toString())) {
                    String username = connectConfigMaps.get("username").toString();
                    String password = connectConfigMaps.get("password").toString();
                    final CredentialsProvider credentialsProvider =
                            new BasicCredentialsProvider();
                    credentialsProvider.setCredentials(AuthScope.ANY,
                            new UsernamePasswordCredentials(username,
                                    password));
                    RestClientBuilder restClientBuilder = RestClient.builder(
                            new HttpHost(hostname, port, scheme)).setHttpClientConfigCallback(httpAsyncClientBuilder ->
                            httpAsyncClientBuilder.setDefaultCredentialsProvider(credentialsProvider));

                    restHighLevelClient = new RestHighLevelClient(restClientBuilder);
                } else {
                    restHighLevelClient = new RestHighLevelClient(
                            RestClient.builder(
                                    new HttpHost(hostname, port, scheme)));
                }
            } catch (Exception e) {
                MapTools.processFail("es发送参数异常：" + LogUtils.getException(e));
                return false;
            }
        }
        String dataJSON = "";
        try {
            if (dataContent.size() > 0) {
                // A single request object is reused for every item; id, timeout, source and
                // refresh policy are overwritten on each pass before it is sent.
                IndexRequest request = new IndexRequest(indexName);
                for (Object data : dataContent) {
                    //es端数据存储需要是json格式
                    dataJSON = MapTools.objToJSONStr(data);
                    // Worker id is fixed at 1 and a blank serviceId becomes 0; a non-numeric
                    // serviceId throws NumberFormatException, which the IOException handler does
                    // not catch, so it reaches the caller.
                    request.id(this.createLifeCycleCol(1L, Integer.valueOf(MapTools.isBlank(serviceId) ? "0" : serviceId)));
                    request.timeout("1s");
                    request.source(dataJSON, XContentType.JSON);
                    // IMMEDIATE makes the shard refresh after each write, so the document is
                    // searchable as soon as index() returns.
                    request.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
                    IndexResponse indexResponse = restHighLevelClient.index(request, RequestOptions.DEFAULT);
                    ReplicationResponse.ShardInfo shardInfo = indexResponse.getShardInfo();
                    // The first item with any failed shard copy stops the loop and returns false;
                    // items indexed before it stay indexed, and the failure reasons are joined
                    // with ";\n".
                    if (shardInfo.getFailed() > 0) {
                        String collect = Arrays.stream(shardInfo.getFailures())
                                .map(ShardOperationFailedException::reason)
                                .collect(Collectors.joining(";\n"));
                        MapTools.processSuccess(collect);
                        return false;
                    }
                }
            } else {
                return true;
            }
        } catch (IOException e) {
            // Errors while closing are only printed, and the text printed is the original send
            // exception.
            try {
                restHighLevelClient.close();
            } catch (IOException ioException) {
                System.out.println("es数据发送异常： " + LogUtils.getException(e));
            }

            try {
                Thread.sleep(6 * 1000);
            } catch (InterruptedException interruptedException) {
                System.out.println("es数据发送异常： " + LogUtils.getException(e));
                Thread.currentThread().interrupt();
            }
            // Clearing the static client makes the next call rebuild it from connectConfig instead
            // of reusing a closed one.
            restHighLevelClient = null;
            return false;
        }
        return true;
    }

    private long sequence = 0L;
    private long lastTimestamp = -1L;

    /**
     * The id is the millisecond timestamp, then the sequence padded to 3 digits, then workerId and
     * serviceId each padded to at least 4 digits; with timestamp T, sequence 2, worker 1 and
     * service 42 it returns T followed by 002, 0001 and 0042.
     */
    public String createLifeCycleCol(Long workerId, Integer serviceId){
        long timestamp = System.currentTimeMillis();
        if (lastTimestamp == timestamp) {
            sequence = sequence + 1;
            // Sequences 0 to 999 give 1000 ids per millisecond; the 1001st resets to 0 and spins
            // until the clock moves on.
            if (sequence > 999) {
                sequence = 0L;
                // 同一毫秒内序号用尽，等待下一毫秒
                while (lastTimestamp == System.currentTimeMillis()) {

                }
                timestamp = System.currentTimeMillis();
            }
        } else {
            // A different millisecond, earlier or later, restarts the sequence at 0.
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        return String.valueOf(timestamp).concat(String.format("%03d", sequence))
                .concat(String.format("%04d", workerId))
                .concat(String.format("%04d", serviceId));
    }
}
