/*
 * Tests data-source steps against real services: an embedded Kafka broker, a RabbitMQ server
 * expected on the local machine, an in-process FTP server, and a helper Java program under stubs
 * serving an index search over HTTP. Sources are datasourceinfo rows holding a JSON connectConfig.
 * Steps are library_type 3 rows; in these tests event 0 reads from sourceObjectName and event 1
 * writes to it.
 */
package org.rentano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.rentano.utils.MapTools;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

class DataSourceTest {
    static String jdbc;
    static Map<String, String> user;

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        jdbc = TestApp.jdbcSource();
        user = TestApp.signIn();
    }

    static String source(Map<String, Object> connectConfig) {
        // Serialises connectConfig to JSON and returns the new datasource id.
        return TestApp.insert("insert into datasourceinfo(connectConfig) values(?)", MapTools.objToJSONStr(connectConfig));
    }

    /** Adds a data-source step: source, event, sourceObjectName and optional routingKey, exchangeName. */
    static void step(String service, int sort, String source, String event, String name, String... routing) {
        // routing holds routingKey and then exchangeName, and an absent entry is stored as null.
        TestApp.insert("insert into calculation_library(service_id, library_type, library_sort, datasource_id, event, sourceObjectName, routingKey, exchangeName) values(?, 3, ?, ?, ?, ?, ?, ?)",
                service, sort, source, event, name, routing.length > 0 ? routing[0] : null, routing.length > 1 ? routing[1] : null);
    }

    static String service(int type) {
        // Type 4 services are started through /controlApi and type 1 services are called through
        // sendData.
        return TestApp.insert("insert into serviceinfo(serviceName, serviceType, frequencyCount, frequencyUnit) values('source', ?, 1, 1)", type);
    }

    static Map<String, Object> send(String service, Object dataContent) {
        Map<String, Object> body = new HashMap<>();
        body.put("serviceId", service);
        body.put("dataContent", dataContent);
        return TestApp.post("/externalApi/openApi/sendData", user, body);
    }

    static int freePort() throws Exception {
        // Port 0 asks the system for a free port, which is read out and released when the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void kafkaTopicsAreReadIntoTablesAndWrittenFromThem() throws Exception {
        // One broker with one partition per topic, creating k_in and k_out.
        EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1, "k_in", "k_out");
        broker.afterPropertiesSet();
        try {
            // earliest lets the collector read messages that were sent before it started.
            Map<String, Object> config = Map.of("type", "kafka", "bootstrap.servers", broker.getBrokersAsString(), "auto.offset.reset", "earliest");
            String kafka = source(config);
            TestApp.db().execute("create table k_dst (id int primary key, name varchar(20))");
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", broker.getBrokersAsString(),
                    "key.serializer", "org.apache.kafka.common.serialization.StringSerializer", "value.serializer", "org.apache.kafka.common.serialization.StringSerializer"))) {
                // A record with a null value is sent before the two JSON rows, and k_dst ends up
                // with only the two rows.
                producer.send(new ProducerRecord<>("k_in", (String) null));
                producer.send(new ProducerRecord<>("k_in", "{\"id\":1,\"name\":\"a\"}"));
                producer.send(new ProducerRecord<>("k_in", "{\"id\":2,\"name\":\"b\"}"));
            }
            String collect = service(4);
            step(collect, 1, kafka, "0", "k_in");
            step(collect, 2, jdbc, "1", "k_dst");
            // Sets pollNumber 10 on every step of the collection service.
            TestApp.db().updateByCondition("update calculation_library set pollNumber = 10 where service_id = ?", null, collect);
            assertEquals("启动成功", TestApp.post("/controlApi/start", user, Map.of("serviceId", collect)).get("returnData"));
            TestApp.await(() -> "2".equals(TestApp.value("select count(1) from k_dst")), 60);
            TestApp.post("/controlApi/stop", user, Map.of("serviceId", collect));

            // Reads k_dst and writes each row to k_out as a JSON message.
            String write = service(1);
            step(write, 1, jdbc, "0", "k_dst");
            step(write, 2, kafka, "1", "k_out");
            assertEquals("0", send(write, null).get("code"));
            String text = TestApp.insert("insert into serviceinfo(serviceName, serviceType) values('text', 1)");
            // A code step whose result is a one-string array. That string reaches k_out as plain
            // text, without JSON quotes.
            TestApp.insert("insert into calculation_library(service_id, library_type, library_sort, computing_expression) values(?, 2, 1, '[\"plain text\"]')", text);
            step(text, 2, kafka, "1", "k_out");
            assertEquals("0", send(text, null).get("code"));

            List<String> messages = new ArrayList<>();
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", broker.getBrokersAsString(), "group.id", "check",
                    "auto.offset.reset", "earliest", "key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer",
                    "value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer"))) {
                consumer.subscribe(List.of("k_out"));
                // Polls in 500 ms slices until three messages arrive. With a single partition they
                // keep their send order: the two rows by id, then the text.
                TestApp.await(() -> {
                    consumer.poll(Duration.ofMillis(500)).forEach(record -> messages.add(record.value()));
                    return messages.size() >= 3;
                }, 30);
            }
            assertEquals(List.of("{\"id\":1,\"name\":\"a\"}", "{\"id\":2,\"name\":\"b\"}", "plain text"), messages);
        } finally {
            broker.destroy();
        }
    }

    @Test
    void rabbitQueuesAreWrittenAndRead() throws Exception {
        // A time-based queue name keeps separate runs from sharing a queue.
        String queue = "r_q_" + System.currentTimeMillis();
        String rabbit = source(Map.of("type", "rabbitmq", "host", "127.0.0.1", "port", 5672, "username", "guest", "password", "guest"));
        String read = service(1);
        step(read, 1, rabbit, "0", queue);
        // Reading before anything is written still returns code 0.
        assertEquals("0", send(read, null).get("code"));

        String write = service(1);
        step(write, 1, rabbit, "1", queue);
        assertEquals("0", send(write, List.of(Map.of("a", 1))).get("code"));
        // A one-row list is written as one JSON message and read back as that text.
        assertEquals("{\"a\":1}", send(read, null).get("returnData"));

        ConnectionFactory factory = new ConnectionFactory();
        // A default ConnectionFactory reaches the local broker to bind the queue to amq.direct
        // under queue_key.
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            channel.queueBind(queue, "amq.direct", queue + "_key");
            String routed = service(1);
            // The write names amq.direct and the bound key, so the message arrives in the queue
            // through the binding and the first reader picks it up.
            step(routed, 1, rabbit, "1", "unused", queue + "_key", "amq.direct");
            assertEquals("0", send(routed, List.of("routed")).get("code"));
            assertEquals("routed", send(read, null).get("returnData"));
            // Deletes the queue so nothing is left on the broker.
            channel.queueDelete(queue);
        }
    }

    @Test
    void ftpFilesAreDownloadedAndUnzipped() throws Exception {
        // The FTP home holds an empty folder and a gzip file whose content is hello ftp.
        File home = Files.createTempDirectory("ftp").toFile();
        new File(home, "empty").mkdir();
        try (GZIPOutputStream gzip = new GZIPOutputStream(new FileOutputStream(new File(home, "a.gz")))) {
            gzip.write("hello ftp".getBytes(StandardCharsets.UTF_8));
        }
        int port = freePort();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(port);
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser ftpUser = new BaseUser();
        ftpUser.setName("u");
        ftpUser.setPassword("p");
        ftpUser.setHomeDirectory(home.getAbsolutePath());
        // A user manager without a properties file, with the one test user saved into it.
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(ftpUser);
        FtpServer server = serverFactory.createServer();
        server.start();
        try {
            Map<String, Object> config = new HashMap<>(Map.of("type", "ftp", "host", "127.0.0.1", "port", port, "username", "u", "password", "p"));
            String found = service(1);
            step(found, 1, source(config), "0", "a.gz");
            // Reading a.gz returns its unzipped text as a one-element list and leaves a copy at
            // ftp/a.gz under the working directory.
            assertEquals(List.of("hello ftp"), send(found, null).get("returnData"));
            assertTrue(new File("ftp/a.gz").exists());
            String folder = service(1);
            // Two comma-separated names, the second of them a folder, make the read fail.
            step(folder, 1, source(config), "0", "a.gz,empty");
            assertEquals("-1", send(folder, null).get("code"));

            // With basePath set to the empty folder, a.gz is not found and the message reports
            // that no file was found.
            config.put("basePath", "empty");
            String missing = service(1);
            step(missing, 1, source(config), "0", "a.gz");
            assertTrue(send(missing, null).get("message").toString().contains("没有找到文件"));
        } finally {
            server.stop();
        }
    }

    @Test
    void elasticWritesReachTheStandIn() throws Exception {
        int port = freePort();
        // Runs the single-file Java program on the chosen port, with its output sent to the test's
        // console.
        Process standIn = new ProcessBuilder("java", "stubs/ElasticStandIn.java", String.valueOf(port)).inheritIO().start();
        try {
            String bad = service(1);
            // A config with only type and port makes the write fail.
            step(bad, 1, source(Map.of("type", "es", "port", port)), "1", "idx");
            assertEquals("-1", send(bad, List.of(Map.of("a", 0))).get("code"));

            HttpClient client = HttpClient.newHttpClient();
            HttpRequest search = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/idx/_search")).build();
            // Waits up to 30 seconds for the helper's search endpoint to answer 200 before
            // writing.
            TestApp.await(() -> {
                try {
                    return client.send(search, HttpResponse.BodyHandlers.ofString()).statusCode() == 200;
                } catch (Exception e) {
                    return false;
                }
            }, 30);
            String good = service(1);
            // With scheme, hostname and port the write succeeds, and the two rows come back as the
            // _source of the hits, in order.
            step(good, 1, source(Map.of("type", "es", "scheme", "http", "hostname", "127.0.0.1", "port", port)), "1", "idx");
            assertEquals("0", send(good, List.of(Map.of("a", 1), Map.of("a", 2))).get("code"));
            Map<?, ?> hits = (Map<?, ?>) ((Map<?, ?>) MapTools.strToObj(client.send(search, HttpResponse.BodyHandlers.ofString()).body())).get("hits");
            assertEquals(List.of(Map.of("a", 1), Map.of("a", 2)), ((List<?>) hits.get("hits")).stream().map(hit -> ((Map<?, ?>) hit).get("_source")).toList());
        } finally {
            standIn.destroy();
        }
    }
}
