/*
 * Reads from and writes to a Kafka topic, keeping one consumer and one producer per instance, each
 * created on first use. readMethod builds and subscribes the consumer on its first call, then each
 * call does a one-second poll and returns the non-empty string values. sendMethod sends each item
 * as a string, turning non-strings into JSON with a shared Jackson mapper. The volatile isPolling
 * flag lets close(), called from another thread, wait for a running poll before it closes both
 * clients.
 */
package org.rentano.protocol;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.rentano.utils.MapTools;

public class MyKafKa {

    private KafkaConsumer<String, Object> consumer;
    private KafkaProducer<String, Object> producer;
    /**
     * True only while readMethod is polling; close() waits on it so the consumer is not closed
     * mid-poll.
     */
    private volatile boolean isPolling = false;

    /**
     * Shared by all instances; the JavaTimeModule and the disabled timestamp feature make
     * java.time values serialize as ISO-style strings rather than numbers.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.registerModule(new JavaTimeModule());
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    }

    /**
     * 用于读取Kafka数据
     */
    public Map<String, Object> readMethod(String sourceObjectName, String library_id, String connectConfig, String pollNumber, String fetch) {
        // Config, pollNumber and fetch are used only when the consumer is built; later calls reuse
        // the subscription, though sourceObjectName still selects records and must match the
        // subscribed topic.
        if (Objects.isNull(consumer)) {
            if (Objects.isNull(sourceObjectName)) {
                return MapTools.processFail("队列为空");
            }
            Map<String, Object> connectConfigMaps = (Map<String, Object>) MapTools.strToObj(connectConfig);
            if (!connectConfigMaps.containsKey("group.id")) {
                // Without an explicit group.id the group is "groupid" plus library_id, so a null
                // library_id gives "groupidnull".
                connectConfigMaps.put("group.id", "groupid" + String.format("%s", library_id));
            }
            // Caps records per poll, defaulting to 1; a non-numeric pollNumber throws
            // NumberFormatException.
            connectConfigMaps.put("max.poll.records", pollNumber == null ? 1 : Integer.parseInt(pollNumber));
            connectConfigMaps.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
            connectConfigMaps.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
            // Any non-blank fetch value enables the larger limit of 11534336 bytes, which is 11 ×
            // 1024 × 1024; the value itself is ignored.
            if (MapTools.isNotBlank(fetch)) {
                // 增加缓存大小
                connectConfigMaps.put("max.partition.fetch.bytes", 11534336);
            }
            consumer = new KafkaConsumer<>(connectConfigMaps);
            consumer.subscribe(Collections.singleton(sourceObjectName));
        }
        isPolling = true;
        List<String> messageList = new ArrayList<>();
        try {
            // Poll errors propagate to the caller; the finally block still clears isPolling so
            // close() is not blocked.
            ConsumerRecords<String, Object> records = consumer.poll(Duration.ofSeconds(1));
            if (records.count() > 0) {
                for (ConsumerRecord<String, Object> record : records.records(sourceObjectName)) {
                    String readValue = Objects.toString(record.value(), "").trim();
                    // Blank, null (tombstone) and "{}" values are dropped.
                    if (!MapTools.isBlank(readValue) && !readValue.equals("{}")) {
                        messageList.add(readValue);
                    }
                }
            }
        } finally {
            isPolling = false;
        }
        return MapTools.processSuccess(messageList);
    }

    /**
     * 用于发送数据至Kafka
     */
    public Map<String, Object> sendMethod(String sourceObjectName, List<Object> dataContent, String connectConfig) {
        if (Objects.isNull(sourceObjectName)) {
            return MapTools.processFail("队列为空: " + dataContent);
        }
        if (Objects.isNull(dataContent)) {
            return MapTools.processSuccess(null);
        }
        Map<String, Object> connectConfigMaps = (Map<String, Object>) MapTools.strToObj(connectConfig);
        // The config is parsed and amended on every call, but it only takes effect when the
        // producer is first created.
        connectConfigMaps.put("request.timeout.ms", 60000);
        connectConfigMaps.put("max.request.size", 10240000);
        // 设置压缩
        connectConfigMaps.put("compression.type", "gzip");
        connectConfigMaps.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        connectConfigMaps.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        if (Objects.isNull(producer)) {
            producer = new KafkaProducer<>(connectConfigMaps);
        }

        List<Object> sendResult = new ArrayList<>();
        for (Object item : dataContent) {
            try {
                // Jackson writes non-Strings as JSON; Strings are sent as they are.
                if (!(item instanceof String)) {
                    // send is asynchronous, so the list holds pending futures; a success result
                    // means the records were handed to the producer, not that the broker
                    // acknowledged them.
                    sendResult.add(producer.send(new ProducerRecord<>(sourceObjectName, mapper.writeValueAsString(item))));
                } else {
                    // 防止空字符串
                    if (!MapTools.isBlank(item.toString().trim())) {
                        // Blank strings are skipped; other strings are sent untrimmed.
                        sendResult.add(producer.send(new ProducerRecord<>(sourceObjectName, item)));
                    }
                }
            } catch (Exception e) {
                // If JSON serialization or send throws, the item is sent again as its toString
                // text.
                sendResult.add(producer.send(new ProducerRecord<>(sourceObjectName, item.toString())));
            }
        }
        return MapTools.processSuccess(sendResult);
    }

    public void close() {
        // Busy-waits while a poll is running; an interrupt keeps its flag and leaves the clients open.
        while (isPolling) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (Objects.nonNull(consumer)) {
            // Both clients are set to null, so the next readMethod or sendMethod builds and
            // subscribes fresh ones.
            consumer.close();
            consumer = null;
            System.out.println("consumer关闭");
        }
        if (Objects.nonNull(producer)) {
            producer.close();
            producer = null;
            System.out.println("consumer关闭");
        }
    }

}
