/*
 * Compiles a step's computing_expression as Nashorn JavaScript once, then runs it with fresh
 * bindings on each call. Each distinct 《rule》 becomes a generated variable in order of first
 * appearance, and execScript binds incoming values under those names. A compile error is stored in
 * errorMessage instead of thrown, and it leaves compiledScript null, so a later execScript ends as
 * a failure result.
 */
package org.rentano.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * 以 JavaScript 执行步骤的 computing_expression；代码中的《引用规则》替换为变量，执行时绑定对应的值
 */
public class ScriptEnginePro {
    /**
     * Captures the text between 《 and 》, which must be at least one character long.
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("《([^》]+)》");

    // 引用规则 -> 变量名
    private final Map<String, String> parmaNames = new LinkedHashMap<>();
    private ScriptEngine engine;
    private CompiledScript compiledScript;
    private String errorMessage = null;

    public ScriptEnginePro(Map<String, Object> calculationLibrary) {
        try {
            String code = Objects.toString(calculationLibrary.get("computing_expression"), "");
            Matcher matcher = PARAM_PATTERN.matcher(code);
            StringBuilder script = new StringBuilder();
            while (matcher.find()) {
                // A repeated rule reuses its variable, because the name comes from the map size at
                // its first sight. For example, 《a》+《b》+《a》 becomes param0+param1+param0.
                String variable = parmaNames.computeIfAbsent(matcher.group(1), rule -> "param" + parmaNames.size());
                matcher.appendReplacement(script, variable);
            }
            matcher.appendTail(script);
            engine = new NashornScriptEngineFactory().getScriptEngine();
            compiledScript = ((Compilable) engine).compile(script.toString());
        } catch (Exception e) {
            errorMessage = "脚本编译失败：" + e.getMessage();
        }
    }

    public Map<String, String> getParmaNames() {
        return parmaNames;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * values 以变量名（自定义代码）或引用规则为键
     */
    public Map<String, Object> execScript(Map<String, Object> values) {
        try {
            Bindings bindings = engine.createBindings();
            // A key that is a known rule is bound under its generated variable. Any other key,
            // such as a variable that custom code reads directly, is bound as it is.
            values.forEach((key, value) -> bindings.put(parmaNames.getOrDefault(key, key), value));
            // The script's last value becomes returnData, with JavaScript arrays and objects
            // converted to List and Map.
            return MapTools.processSuccess(toJava(compiledScript.eval(bindings)));
        } catch (Exception e) {
            return MapTools.processFail("脚本执行失败：" + e.getMessage());
        }
    }

    // 脚本对象转为 Java 的 Map / List
    private static Object toJava(Object value) {
        // Converts recursively, so arrays nested in objects also become lists. Other values, null
        // included, pass through unchanged.
        if (value instanceof ScriptObjectMirror mirror) {
            if (mirror.isArray()) {
                List<Object> list = new ArrayList<>();
                mirror.values().forEach(item -> list.add(toJava(item)));
                return list;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            mirror.forEach((key, item) -> map.put(key, toJava(item)));
            return map;
        }
        return value;
    }

    /**
     * After close, execScript hits a null engine, and that is caught and reported as a script
     * failure.
     */
    public void close() {
        compiledScript = null;
        engine = null;
    }
}
