/*
 * Stand-in for an Elasticsearch 7.15 server, for runs and tests where none can be had. It is not
 * Elasticsearch: it answers only what the 7.15 RestHighLevelClient sends for an index request (the
 * product check on GET /, then PUT or POST /{index}/_doc/{id}), keeps each document in memory, and
 * lists an index's documents at GET /{index}/_search so that a run can see them.
 *
 * Start: java stubs/ElasticStandIn.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ElasticStandIn {
    private static final Map<String, Map<String, String>> indices = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ElasticStandIn::handle);
        server.start();
        System.out.println("Elasticsearch stand-in on port " + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path[0].isEmpty()) {
            reply(exchange, 200, "{\"name\":\"stand-in\",\"cluster_name\":\"stand-in\",\"cluster_uuid\":\"stand-in\","
                    + "\"version\":{\"number\":\"7.15.2\",\"build_flavor\":\"default\",\"build_type\":\"tar\",\"build_hash\":\"stand-in\","
                    + "\"build_date\":\"2021-11-04T14:04:42.515624022Z\",\"build_snapshot\":false,\"lucene_version\":\"8.9.0\","
                    + "\"minimum_wire_compatibility_version\":\"6.8.0\",\"minimum_index_compatibility_version\":\"6.0.0-beta1\"},"
                    + "\"tagline\":\"You Know, for Search\"}");
        } else if (path.length == 3 && path[1].equals("_doc") && (method.equals("PUT") || method.equals("POST"))) {
            Map<String, String> documents = indices.computeIfAbsent(path[0], name -> new LinkedHashMap<>());
            int seqNo;
            boolean created;
            synchronized (documents) {
                created = documents.put(path[2], body) == null;
                // seqNo is the document count minus one, so updating an existing id repeats an
                // earlier number, whereas Elasticsearch raises _seq_no on every write.
                seqNo = documents.size() - 1;
            }
            // _version is always 1, even for an update, where Elasticsearch returns the
            // incremented version.
            reply(exchange, created ? 201 : 200, "{\"_index\":" + quote(path[0]) + ",\"_type\":\"_doc\",\"_id\":" + quote(path[2])
                    + ",\"_version\":1,\"result\":\"" + (created ? "created" : "updated") + "\",\"forced_refresh\":true,"
                    + "\"_shards\":{\"total\":1,\"successful\":1,\"failed\":0},\"_seq_no\":" + seqNo + ",\"_primary_term\":1}");
        } else if (path.length == 2 && path[1].equals("_search")) {
            // An unknown index gives an empty 200 result here, where Elasticsearch answers 404
            // with index_not_found_exception; all stored documents are listed, not only the first
            // ten.
            Map<String, String> documents = indices.getOrDefault(path[0], Map.of());
            String hits;
            synchronized (documents) {
                hits = documents.entrySet().stream().map(document -> "{\"_index\":" + quote(path[0]) + ",\"_type\":\"_doc\",\"_id\":"
                        + quote(document.getKey()) + ",\"_score\":1.0,\"_source\":" + document.getValue() + "}").collect(Collectors.joining(","));
            }
            reply(exchange, 200, "{\"took\":0,\"timed_out\":false,\"hits\":{\"total\":{\"value\":" + documents.size()
                    + ",\"relation\":\"eq\"},\"hits\":[" + hits + "]}}");
        } else {
            reply(exchange, 404, "{\"error\":{\"type\":\"stand_in_unsupported\",\"reason\":" + quote(method + " " + exchange.getRequestURI()) + "},\"status\":404}");
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
