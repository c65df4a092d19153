/*
 * Static helpers used across the utilities: turning text into maps and lists, writing JSON, blank
 * and number checks, date conversion, MD5 hex digests, and the result maps returned by the other
 * classes. Date parsing and formatting share AppConfig.sdf and lock on it, so no two calls use
 * that formatter at once.
 */
package org.rentano.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.rentano.config.AppConfig;

public class MapTools {

    /**
     * JSON 文本，或 Map.toString() 形式的 {k=v, ...} 文本，转为 Map 或 List；都不是时返回 null
     */
    public static Object strToObj(String str) {
        if (isBlank(str)) {
            return null;
        }
        try {
            // Only a Map or List counts; JSON scalar text such as "42" or "true" gives null.
            Object obj = AppConfig.mapper.readValue(str, Object.class);
            return obj instanceof Map || obj instanceof List ? obj : null;
        } catch (Exception e) {
            // Fallback for Map.toString() text, which is not JSON; only text opening with a brace
            // or bracket is tried.
            String text = str.trim();
            if (!text.startsWith("{") && !text.startsWith("[")) {
                return null;
            }
            try {
                // A one-element array lets the recursive parser share and advance one cursor.
                int[] pos = {0};
                Object obj = parseToString(text, pos);
                // Leftover text makes the whole parse null: "{a=1}x" ends with the cursor at 5 of
                // 6.
                return pos[0] == text.length() ? obj : null;
            } catch (Exception ex) {
                return null;
            }
        }
    }

    // 解析 {k=v, k2={..}, k3=[..]} 与 [a, b] 形式，值均为文本
    private static Object parseToString(String text, int[] pos) {
        // The cursor must be on the opening bracket.
        char open = text.charAt(pos[0]++);
        char close = open == '{' ? '}' : ']';
        Map<String, Object> map = new LinkedHashMap<>();
        List<Object> list = new ArrayList<>();
        while (pos[0] < text.length() && text.charAt(pos[0]) != close) {
            while (text.charAt(pos[0]) == ' ' || text.charAt(pos[0]) == ',') pos[0]++;
            String key = null;
            if (open == '{') {
                // The key runs up to the next '=', so keys cannot contain '='; with no '=' left,
                // substring throws and strToObj returns null.
                int eq = text.indexOf('=', pos[0]);
                key = text.substring(pos[0], eq).trim();
                pos[0] = eq + 1;
            }
            Object value;
            char first = text.charAt(pos[0]);
            if (first == '{' || first == '[') {
                value = parseToString(text, pos);
            } else {
                // A plain value runs to the next comma or closing bracket, so values cannot
                // contain either; reaching the end of the text throws and gives null.
                int end = pos[0];
                while (text.charAt(end) != ',' && text.charAt(end) != close) end++;
                String tpValue = text.substring(pos[0], end).trim();
                // Literal null becomes a Java null; other values stay strings, so {n=5} yields
                // "5".
                value = "null".equals(tpValue) ? null : tpValue;
                pos[0] = end;
            }
            if (open == '{') map.put(key, value);
            else list.add(value);
        }
        // Steps past the closing bracket; if the text ended without one, the cursor passes the
        // length and strToObj rejects the result.
        pos[0]++;
        return open == '{' ? map : list;
    }

    public static String objToJSONStr(Object obj) {
        try {
            return AppConfig.mapper.writeValueAsString(obj);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNumber(String str) {
        // Optional minus and digits only; "+5", "1.0" and "" fail, and there is no range limit.
        return Objects.nonNull(str) && str.matches("-?\\d+");
    }

    public static boolean isBlank(String str) {
        return Objects.isNull(str) || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * 结果中的 returnData 为 Map 列表时返回该列表，否则返回 null
     */
    public static List<Map<String, Object>> getMapList(Map<String, ?> result) {
        Object returnData = Objects.isNull(result) ? null : result.get("returnData");
        // Every element must be a Map; an empty list passes, and the same list object is returned.
        if (returnData instanceof List<?> tpList && tpList.stream().allMatch(item -> item instanceof Map)) {
            return (List<Map<String, Object>>) returnData;
        }
        return null;
    }

    public static Date strObjToDate(Object obj) {
        // Date-time types convert in the system zone, LocalDate at midnight; any other value is
        // parsed from its text, and unparseable text gives null.
        if (obj instanceof Date date) return date;
        if (obj instanceof LocalDateTime dateTime) return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
        if (obj instanceof LocalDate localDate) return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
        if (Objects.isNull(obj) || isBlank(obj.toString())) return null;
        try {
            synchronized (AppConfig.sdf) {
                return AppConfig.sdf.parse(obj.toString().replace('T', ' '));
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static String dateTostr(Date date) {
        synchronized (AppConfig.sdf) {
            return AppConfig.sdf.format(date);
        }
    }

    public static String getMD5Str(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive and %032x pads leading zeros, so the result is
            // always 32 hex characters; a null input throws inside the try and returns null.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Success maps carry code "0" and returnData; fail maps carry code "-1" and message, so
     * getMapList on a fail map returns null.
     */
    public static Map<String, Object> processSuccess(Object returnData) {
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("code", "0");
        returnMap.put("returnData", returnData);
        return returnMap;
    }

    public static Map<String, Object> processFail(String errorMessage) {
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("code", "-1");
        returnMap.put("message", errorMessage);
        return returnMap;
    }
}
