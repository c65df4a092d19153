/*
 * Wraps one data source described by a JSON or Map-text connection string. The constructor parses
 * it, picks a handler from its type field and, for the default JDBC case, opens a connection that
 * later calls reopen when it is no longer valid. generalProcess is the main entry: it resolves an
 * event code for a step and routes to the kafka, rabbitmq, ftp or es handler, or to execSQL when
 * the step has SQL text or execTable when it has only a table name. Every public method that
 * touches the connection is synchronized on the instance, so one helper runs one statement at a
 * time. Construction errors are kept in errorMessage, not thrown.
 */
package org.rentano.utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.rentano.config.AppConfig;
import org.rentano.protocol.ElasticHandler;
import org.rentano.protocol.FtpHandler;
import org.rentano.protocol.MyKafKa;
import org.rentano.protocol.MyRabbitMQ;

/**
 * 按连接字符串（JSON）操作一个数据源：JDBC 数据库，或 type 为 kafka、rabbitmq、ftp、es 的消息与文件源
 */
public class MyDbHelper {
    /**
     * Matches 《name》 placeholders; group 1 is the name, which cannot contain 》.
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("《([^》]+)》");

    /**
     * Raw connection text, handed unchanged to the kafka, rabbitmq, ftp and es handlers on every
     * call.
     */
    private final String connectConfig;
    /**
     * Lowercased type from the connection map; stays "jdbc" when the field is absent or the text
     * cannot be parsed.
     */
    private String type = "jdbc";
    private Map<String, Object> connectMap;
    private Connection connection;
    /**
     * Only the handler matching type is created; the others stay null.
     */
    private MyKafKa myKafKa;
    private MyRabbitMQ myRabbitMQ;
    private FtpHandler ftpHandler;
    private ElasticHandler elasticHandler;
    /**
     * Set instead of throwing when parsing or connecting fails; stays null on success.
     */
    private String errorMessage = null;

    public MyDbHelper(String connectJson) {
        connectConfig = connectJson;
        try {
            // A list-shaped connection string fails this cast with ClassCastException and lands in
            // the catch.
            connectMap = (Map<String, Object>) MapTools.strToObj(connectJson);
            if (Objects.isNull(connectMap)) {
                errorMessage = "连接字符串格式错误：" + connectJson;
                return;
            }
            // Any other type, e.g. "mysql", falls to the default branch and is handled as JDBC.
            type = Objects.toString(connectMap.get("type"), "jdbc").toLowerCase();
            switch (type) {
                case "kafka" -> myKafKa = new MyKafKa();
                case "rabbitmq" -> myRabbitMQ = new MyRabbitMQ();
                case "ftp" -> ftpHandler = new FtpHandler();
                case "es" -> elasticHandler = new ElasticHandler();
                // Only the JDBC path connects at construction; the other handlers get the
                // connection string per call.
                default -> connect();
            }
        } catch (Exception e) {
            errorMessage = "连接数据源失败：" + LogUtils.getException(e);
        }
    }

    private void connect() throws Exception {
        Object driver = connectMap.get("driver-class-name");
        if (Objects.nonNull(driver)) {
            // Loading the class by name runs the driver's static registration with DriverManager.
            Class.forName(driver.toString());
        }
        // A missing url becomes the text "null", which no driver accepts; username and password
        // may be null.
        connection = DriverManager.getConnection(Objects.toString(connectMap.get("url")),
                Objects.toString(connectMap.get("username"), null), Objects.toString(connectMap.get("password"), null));
    }

    // 连接失效时重新连接
    private Connection getConnection() throws Exception {
        // Reconnects when there is no connection or isValid fails within 3 seconds, so a dropped
        // connection recovers without rebuilding the helper.
        if (Objects.isNull(connection) || !connection.isValid(3)) {
            connect();
        }
        return connection;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Nulling the connection lets getConnection open a new one if the helper is used again; close
     * errors are printed, not thrown.
     */
    public synchronized void close() {
        try {
            if (Objects.nonNull(connection)) {
                connection.close();
                connection = null;
            }
            if (Objects.nonNull(myKafKa)) myKafKa.close();
            if (Objects.nonNull(myRabbitMQ)) myRabbitMQ.close();
        } catch (Exception e) {
            System.out.println("关闭数据源异常：" + LogUtils.getException(e));
        }
    }

    /**
     * Binds values to placeholders 1..n in order; a null array binds nothing.
     */
    private static void bind(PreparedStatement ps, Object... params) throws Exception {
        for (int i = 0; Objects.nonNull(params) && i < params.length; i++) {
            Object value = params[i];
            // java.util.Date becomes a Timestamp so the time of day is kept; java.sql.Date passes
            // unchanged.
            if (value instanceof Date date && !(value instanceof java.sql.Date)) {
                value = new Timestamp(date.getTime());
            } else if (value instanceof Map || value instanceof List) {
                value = MapTools.objToJSONStr(value);
            }
            ps.setObject(i + 1, value);
        }
    }

    private static List<Map<String, Object>> readRows(ResultSet rs) throws Exception {
        ResultSetMetaData metaData = rs.getMetaData();
        List<Map<String, Object>> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // Keys are column labels, so an AS alias wins over the column name; a repeated
                // label keeps the later column's value.
                row.put(metaData.getColumnLabel(i), rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * returnData 为第一行第一列的文本，无数据时为 ""
     */
    public synchronized Map<String, String> queryForObject(String sql, Object... params) {
        Map<String, String> returnMap = new HashMap<>();
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                // A SQL NULL in the first cell also gives "", so no row and a null value look the
                // same.
                returnMap.put("returnData", rs.next() ? Objects.toString(rs.getObject(1), "") : "");
            }
            returnMap.put("code", "0");
        } catch (Exception e) {
            returnMap.put("code", "-1");
            returnMap.put("message", e.getMessage());
        }
        return returnMap;
    }

    /**
     * returnData is every row as a label-keyed map; an empty result is an empty list, not a
     * failure.
     */
    public synchronized Map<String, Object> queryByParamsReturnList(String sql, Object... params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return MapTools.processSuccess(readRows(rs));
            }
        } catch (Exception e) {
            return MapTools.processFail(e.getMessage());
        }
    }

    public synchronized Map<String, String> insertReturnKeyValues(String sql, Object... params) {
        Map<String, String> returnMap = new HashMap<>();
        try (PreparedStatement ps = getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, params);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // Gives the first generated key of the insert as text, or "" when the driver
                // returns none.
                returnMap.put("returnData", rs.next() ? rs.getString(1) : "");
            }
            returnMap.put("code", "0");
        } catch (Exception e) {
            returnMap.put("code", "-1");
            returnMap.put("message", e.getMessage());
        }
        return returnMap;
    }

    /**
     * 执行任意 SQL，不抛出异常（例如再次启动时建已存在的表）
     */
    public synchronized boolean execute(String sql) {
        // Plain Statement with no parameters; only success is reported, and the failing SQL is
        // printed to stdout.
        try (Statement statement = getConnection().createStatement()) {
            statement.execute(sql);
            return true;
        } catch (Exception e) {
            System.out.println("执行SQL失败：" + sql + " " + e.getMessage());
            return false;
        }
    }

    /**
     * 有 batch 时按批执行，否则以 params 执行一次；returnData 为影响行数
     */
    public synchronized Map<String, Object> updateByCondition(String sql, List<Object[]> batch, Object... params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            // A non-null batch, even an empty one, is used and params are ignored.
            if (Objects.nonNull(batch)) {
                for (Object[] batchParams : batch) {
                    bind(ps, batchParams);
                    ps.addBatch();
                }
                int count = 0;
                for (int rows : ps.executeBatch()) {
                    // Negative entries such as Statement.SUCCESS_NO_INFO (-2) count as 0, so the
                    // total covers only rows the driver reported.
                    count += Math.max(rows, 0);
                }
                return MapTools.processSuccess(count);
            }
            bind(ps, params);
            return MapTools.processSuccess(ps.executeUpdate());
        } catch (Exception e) {
            return MapTools.processFail(e.getMessage());
        }
    }

    /**
     * 日志批量入库，每条记录为按 SQL 列顺序的值列表；batchSize 为空时一次提交
     */
    public synchronized void JDBCBatch(String sql, List<Object> records, Integer batchSize) throws Exception {
        // Unlike the other methods this one throws, so the caller sees a failed batch; each record
        // must be a List or the cast fails.
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            int count = 0;
            for (Object record : records) {
                bind(ps, ((List<?>) record).toArray());
                ps.addBatch();
                // With batchSize 500 and 1200 records, batches run after 500 and 1000 and the
                // final call sends the last 200; batchSize must be positive, as 0 throws
                // ArithmeticException.
                if (Objects.nonNull(batchSize) && ++count % batchSize == 0) {
                    ps.executeBatch();
                }
            }
            // Sends the remainder, or the whole list when batchSize is null.
            ps.executeBatch();
        }
    }

    /**
     * 每个键值生成一个条件项：left 列 connect ? right connector
     */
    public List<Map<String, Object>> changeSignFilter(Map<String, Object> map, String connect, String connector) {
        // Builds filter maps with the keys execTable reads from request rowAuth; left and right
        // are text placed before the column and after the placeholder, and connector joins to the
        // next clause.
        List<Map<String, Object>> filterList = new ArrayList<>();
        map.forEach((column, value) -> {
            Map<String, Object> filter = new HashMap<>();
            filter.put("left", "");
            filter.put("column", column);
            filter.put("connect", connect);
            filter.put("value", value);
            filter.put("right", "");
            filter.put("connector", connector);
            filterList.add(filter);
        });
        return filterList;
    }

    /**
     * 查询 SQL 返回的列（《参数》已替换）
     */
    public synchronized Map<String, Object> getAllColumnForSet(String sql) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            // The query runs only for its metadata; at most one row is fetched and none is read.
            ps.setMaxRows(1);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData metaData = rs.getMetaData();
                List<Map<String, Object>> columnList = new ArrayList<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    Map<String, Object> column = new HashMap<>();
                    column.put("columnName", metaData.getColumnLabel(i));
                    // Both keys hold the label, so callers reading either get the same value.
                    column.put("columnLable", metaData.getColumnLabel(i));
                    columnList.add(column);
                }
                return MapTools.processSuccess(columnList);
            }
        } catch (Exception e) {
            return MapTools.processFail(e.getMessage());
        }
    }

    /**
     * 表的列，columnDescribe 为列注释
     */
    public synchronized Map<String, Object> getAllColumnTableSet(String tableName) {
        try {
            Connection conn = getConnection();
            // tableName is a getColumns pattern, so _ and % act as wildcards; the schema is
            // unrestricted within the current catalog.
            try (ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), null, tableName, null)) {
                List<Map<String, Object>> columnList = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> column = new HashMap<>();
                    column.put("columnName", rs.getString("COLUMN_NAME"));
                    column.put("columnLable", rs.getString("COLUMN_NAME"));
                    column.put("columnDescribe", rs.getString("REMARKS"));
                    columnList.add(column);
                }
                return MapTools.processSuccess(columnList);
            }
        } catch (Exception e) {
            return MapTools.processFail(e.getMessage());
        }
    }

    // 表的主键，缓存于 AppConfig.event6Map
    private HashSet<Object> primaryKeys(String tableName) throws Exception {
        // The url is part of the key so same-named tables on different databases stay apart.
        String cacheKey = Objects.toString(connectMap.get("url")) + "." + tableName;
        HashSet<Object> keys = AppConfig.event6Map.get(cacheKey);
        if (Objects.isNull(keys)) {
            keys = new HashSet<>();
            Connection conn = getConnection();
            try (ResultSet rs = conn.getMetaData().getPrimaryKeys(conn.getCatalog(), null, tableName)) {
                while (rs.next()) {
                    keys.add(rs.getString("COLUMN_NAME"));
                }
            }
            // An empty set is cached too; this method never refreshes an entry once stored.
            AppConfig.event6Map.put(cacheKey, keys);
        }
        return keys;
    }

    // 数据可为记录、记录列表、结果（取 returnData）或它们的 JSON 文本
    private static List<Object> toList(Object data) {
        if (data instanceof String str) {
            Object obj = MapTools.strToObj(str);
            // Text that is neither map nor list stays one text item; parsed text recurses, so
            // "[{...}]" becomes its elements.
            return Objects.isNull(obj) ? new ArrayList<>(List.of(str)) : toList(obj);
        }
        if (data instanceof Map<?, ?> map) {
            // A result map is unwrapped to its returnData, so an earlier step's output feeds
            // straight in; any other map is one record.
            return map.containsKey("returnData") ? toList(map.get("returnData")) : new ArrayList<>(List.of(map));
        }
        if (data instanceof List<?> list) {
            // Every branch returns a new ArrayList, so callers may add to it without touching the
            // input.
            return new ArrayList<>(list);
        }
        return Objects.isNull(data) ? new ArrayList<>() : new ArrayList<>(List.of(data));
    }

    private static List<Map<String, Object>> toRecords(Object data) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (Object item : toList(data)) {
            // String items are parsed again; items that are still not maps, such as numbers or
            // plain text, are dropped.
            Object record = item instanceof String str ? MapTools.strToObj(str) : item;
            if (record instanceof Map) {
                records.add((Map<String, Object>) record);
            }
        }
        return records;
    }

    /**
     * 数据源步骤：event 取步骤的，其次请求的，再次 SQL 首个单词；0 查询 1 新增 2 修改 3 删除 6 保存 7 查询（后保存由 DataProcess 调用）
     */
    public synchronized Map<String, Object> generalProcess(Map<String, Object> calculationLibrary, Object data, String dataObjectId, Map<String, Object> request) {
        try {
            String sql = Objects.toString(calculationLibrary.get("computing_expression"), "");
            String tableName = Objects.toString(calculationLibrary.get("sourceObjectName"), "");
            String event = Objects.toString(calculationLibrary.get("event"), "");
            if (MapTools.isBlank(event)) {
                event = Objects.isNull(request) ? "" : Objects.toString(request.get("event"), "");
            }
            if (MapTools.isBlank(event)) {
                // Last fallback takes the SQL's first word, lowercased: "SELECT * from t" looks up
                // "select" in AppConfig.staticEvent; an unknown word or empty SQL gives "0".
                event = AppConfig.staticEvent.getOrDefault(sql.trim().split("\\s+")[0].toLowerCase(), "0");
            }
            // Only events 0 and 7 read; every other code, unknown ones included, takes the
            // handler's write path.
            boolean isRead = "0".equals(event) || "7".equals(event);
            switch (type) {
                case "kafka":
                    // Kafka reads pass the step's library_id, pollNumber and fetch as text; writes
                    // send the whole item list.
                    return isRead ? myKafKa.readMethod(tableName, Objects.toString(calculationLibrary.get("library_id"), null), connectConfig,
                            Objects.toString(calculationLibrary.get("pollNumber"), null), Objects.toString(calculationLibrary.get("fetch"), null))
                            : myKafKa.sendMethod(tableName, toList(data), connectConfig);
                case "rabbitmq":
                    if (isRead) return myRabbitMQ.readMethod(tableName, connectConfig);
                    // Each item is its own message, text as is and others as JSON; the first
                    // failed send returns its result at once, and earlier sends stay sent.
                    for (Object item : toList(data)) {
                        Map<String, Object> sendResult = myRabbitMQ.sendMethod(tableName, Objects.toString(calculationLibrary.get("routingKey"), null),
                                item instanceof String str ? str : MapTools.objToJSONStr(item), connectConfig, Objects.toString(calculationLibrary.get("exchangeName"), null));
                        if (!"0".equals(sendResult.get("code"))) return sendResult;
                    }
                    return MapTools.processSuccess(null);
                case "ftp":
                    return isRead ? ftpHandler.readData(tableName, connectConfig) : MapTools.processFail("ftp数据源只支持读取");
                case "es":
                    if (isRead) return MapTools.processFail("es数据源只支持写入");
                    // The handler's boolean becomes a result map; the step's service_id is passed
                    // along.
                    return elasticHandler.sendData(tableName, toList(data), connectConfig, Objects.toString(calculationLibrary.get("service_id"), null))
                            ? MapTools.processSuccess(null) : MapTools.processFail("es数据写入失败");
                default:
                    // A configured SQL takes precedence over the table name.
                    if (MapTools.isNotBlank(sql)) {
                        return execSQL(sql, isRead, toRecords(data));
                    }
                    if (MapTools.isBlank(tableName)) {
                        return MapTools.processFail("步骤未配置SQL或表名");
                    }
                    return execTable(tableName, event, isRead, toRecords(data), request);
            }
        } catch (Exception e) {
            // Any exception becomes a fail map whose message holds the full stack trace.
            return MapTools.processFail("数据源执行异常：" + LogUtils.getException(e));
        }
    }

    // 《name》 替换为 ?，参数取自记录的同名字段；查询返回行，其它 SQL 每条记录执行一次
    private Map<String, Object> execSQL(String sql, boolean isRead, List<Map<String, Object>> records) throws Exception {
        // Names are kept in order of appearance, so one used twice binds twice: "a=《id》 or b=《id》"
        // binds id to both placeholders.
        List<String> paramNames = new ArrayList<>();
        Matcher matcher = PARAM_PATTERN.matcher(sql);
        while (matcher.find()) {
            paramNames.add(matcher.group(1));
        }
        // Every placeholder becomes ?, so positions in the prepared SQL line up with paramNames.
        String execSql = matcher.replaceAll("?");
        // With no records the statement still runs once, every placeholder bound to null.
        if (records.isEmpty()) {
            records.add(new HashMap<>());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        int count = 0;
        try (PreparedStatement ps = getConnection().prepareStatement(execSql)) {
            for (Map<String, Object> record : records) {
                // Missing fields bind as null; fields with no placeholder are ignored.
                bind(ps, paramNames.stream().map(record::get).toArray());
                if (isRead) {
                    try (ResultSet rs = ps.executeQuery()) {
                        rows.addAll(readRows(rs));
                    }
                } else {
                    count += ps.executeUpdate();
                }
            }
        }
        // Reads concatenate the rows from every record's query; writes return the summed update
        // count.
        return MapTools.processSuccess(isRead ? rows : count);
    }

    // 按表名与 AppConfig.eventSQL 模板生成 SQL
    private Map<String, Object> execTable(String tableName, String event, boolean isRead, List<Map<String, Object>> records, Map<String, Object> request) throws Exception {
        // Reads build one SELECT per record from the template under key "0", replacing 字段 with the
        // column list and 表名 with the table.
        if (isRead) {
            Object authColumn = Objects.isNull(request) ? null : request.get("authColumn");
            // Request authColumn limits the selected columns; absent or empty means *.
            String fields = authColumn instanceof List<?> columns && !columns.isEmpty()
                    ? columns.stream().map(Object::toString).collect(Collectors.joining(",")) : "*";
            Object rowAuth = Objects.isNull(request) ? null : request.get("rowAuth");
            if (records.isEmpty()) {
                records.add(new HashMap<>());
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> record : records) {
                StringBuilder where = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // Filter {column dept, connect =, value 5, connector and} plus record {name: x}
                // gives "where dept = ? and name = ?" with params [5, x]; the last connector joins
                // onto the record terms or 1=1.
                if (rowAuth instanceof List<?> filters) {
                    for (Object item : filters) {
                        Map<String, Object> filter = (Map<String, Object>) item;
                        where.append(filter.get("left")).append(filter.get("column")).append(' ').append(filter.get("connect"))
                                .append(" ?").append(filter.get("right")).append(' ').append(filter.get("connector")).append(' ');
                        params.add(filter.get("value"));
                    }
                }
                where.append(record.isEmpty() ? "1=1" : String.join(" = ? and ", record.keySet()) + " = ?");
                // Record values bind after the filter values, in the same order as their keys in
                // the WHERE text.
                params.addAll(record.values());
                String selectSql = AppConfig.eventSQL.get("0").replace("字段", fields).replace("表名", tableName) + " where " + where;
                try (PreparedStatement ps = getConnection().prepareStatement(selectSql)) {
                    bind(ps, params.toArray());
                    try (ResultSet rs = ps.executeQuery()) {
                        rows.addAll(readRows(rs));
                    }
                }
            }
            return MapTools.processSuccess(rows);
        }
        // Inserts skip the key lookup; every other write needs the table's primary key columns.
        HashSet<Object> keys = "1".equals(event) ? new HashSet<>() : primaryKeys(tableName);
        int count = 0;
        for (Map<String, Object> record : records) {
            // Key columns present in this record; keyWhere and keyValues both come from this one
            // list, so they stay aligned.
            List<String> keyColumns = keys.stream().map(Object::toString).filter(record::containsKey).toList();
            // Update and delete need every key column in the record, and a keyless table fails
            // them; a failure returns at once, after earlier records were already written.
            if (!"1".equals(event) && !"6".equals(event) && (keys.isEmpty() || keyColumns.size() < keys.size())) {
                return MapTools.processFail(tableName + " 缺少主键，无法执行：" + record);
            }
            // With key columns id and ver this gives " where id = ? and ver = ?".
            String keyWhere = " where " + String.join(" = ? and ", keyColumns) + " = ?";
            List<Object> keyValues = keyColumns.stream().map(record::get).toList();
            int rows = 0;
            // Save updates first only when the record carries the full key; otherwise it goes
            // straight to insert.
            if ("2".equals(event) || ("6".equals(event) && !keyColumns.isEmpty() && keyColumns.size() == keys.size())) {
                // Every non-key field becomes a SET column; a record holding only keys updates
                // nothing, leaving rows 0 so save then inserts.
                List<String> setColumns = record.keySet().stream().filter(column -> !keyColumns.contains(column)).toList();
                List<Object> params = new ArrayList<>(setColumns.stream().map(record::get).toList());
                params.addAll(keyValues);
                rows = setColumns.isEmpty() ? 0 : update(AppConfig.eventSQL.get("2").replace("表名", tableName)
                        .replace("值", String.join(" = ?, ", setColumns) + " = ?") + keyWhere, params.toArray());
            } else if ("3".equals(event)) {
                rows = update(AppConfig.eventSQL.get("3").replace("表名", tableName) + keyWhere, keyValues.toArray());
            }
            // Save falls back to insert when the update hit no row: {id: 7, name: x} with no row 7
            // updates 0 rows, then inserts.
            if ("1".equals(event) || ("6".equals(event) && rows == 0)) {
                rows = update(AppConfig.eventSQL.get("1").replace("表名", tableName).replace("字段", String.join(",", record.keySet()))
                        .replace("值", String.join(",", record.keySet().stream().map(column -> "?").toList())), record.values().toArray());
            }
            count += rows;
        }
        return MapTools.processSuccess(count);
    }

    /**
     * Runs one prepared write and returns its update count; exceptions pass up to generalProcess.
     */
    private int update(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }
}
