// Stand-in for the platform's start, written for this project: it loads a data file into the store, calls
// one entry the way the platform would, prints the result and then the rows the run wrote.
//
//   java standin.Launcher <datafile.json> method <Class> <methodName> [json args...]
//   java standin.Launcher <datafile.json> task <TaskClass> [json map of params]
//        (a Runnable task class with a String constructor is given the json text)
//   java standin.Launcher <datafile.json> report <PluginClass> [json map of filter items]
//   java standin.Launcher <datafile.json>      (the entry is read from the file's "call": ["method", ...])
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;

public class Launcher {
    public static void main(String[] args) {
        try {
            run(args);
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            System.exit(1);
        }
    }

    /**
     * Loads the data file args[0], calls the entry given by the other args (or by the file's "call"), prints
     * the result and the rows written, and returns the result (a returned DataSet as a list of rows).
     */
    public static Object run(String... args) throws Throwable {
        String[] entry = Arrays.copyOfRange(args, 1, args.length);
        if (entry.length == 0) {
            JSONArray call = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8")).getJSONArray("call");
            entry = new String[call.size()];
            for (int i = 0; i < entry.length; i++) {
                Object v = call.get(i);
                entry[i] = v instanceof String && i < 3 ? (String) v : JSON.toJSONString(v);
            }
        }
        Store.reset();
        Store.loadFile(args[0]);
        Object result;
        try {
            result = call(entry);
            System.out.println("== result");
            // a list (the rows of a returned DataSet) prints one element a line, decimals in plain notation
            for (Object line : result instanceof List ? (List<?>) result : Arrays.asList(result)) {
                System.out.println(JSON.toJSONString(line, SerializerFeature.WriteBigDecimalAsPlain));
            }
        } finally {
            ThreadPools.awaitExecuteOnce();
            System.out.println("== rows written");
            Store.printWrites(System.out);
        }
        return result;
    }

    private static Object call(String[] entry) throws Throwable {
        Class<?> type = Class.forName(entry[1]);
        try {
            switch (entry[0]) {
                case "method":
                    return callMethod(type, entry[2], Arrays.copyOfRange(entry, 3, entry.length));
                case "task":
                    if (!AbstractTask.class.isAssignableFrom(type)) {
                        // a background task made from its JSON parameter text, run on the platform's pool
                        ThreadPools.executeOnce(type.getSimpleName(),
                                (Runnable) type.getConstructor(String.class).newInstance(entry.length > 2 ? entry[2] : "{}"));
                        return null;
                    }
                    Map<String, Object> params = entry.length > 2 ? convert(JSON.parseObject(entry[2])) : new LinkedHashMap<>();
                    ((AbstractTask) newInstance(type)).execute(RequestContext.get(), params);
                    return null;
                case "report":
                    FilterInfo filter = new FilterInfo();
                    if (entry.length > 2) {
                        convert(JSON.parseObject(entry[2])).forEach(filter::addFilterItem);
                    }
                    ReportQueryParam param = new ReportQueryParam();
                    param.setFilter(filter);
                    AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) newInstance(type);
                    plugin.setQueryParam(param);
                    return rows(plugin.query(param, null));
                default:
                    throw new IllegalArgumentException("entry must be method, task or report: " + entry[0]);
            }
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Calls the first method of that name and argument count whose parameter types the JSON args convert to. */
    private static Object callMethod(Class<?> type, String name, String[] jsonArgs) throws Exception {
        RuntimeException notConverted = null;
        for (Method m : type.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != jsonArgs.length) {
                continue;
            }
            Type[] types = m.getGenericParameterTypes();
            Object[] values = new Object[jsonArgs.length];
            try {
                for (int i = 0; i < values.length; i++) {
                    boolean rawText = types[i] == String.class && !jsonArgs[i].startsWith("\"");
                    values[i] = rawText ? jsonArgs[i] : JSON.parseObject(jsonArgs[i], types[i]);
                }
            } catch (RuntimeException e) {
                notConverted = e;
                continue;
            }
            m.setAccessible(true);
            Object result = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : newInstance(type), values);
            return result instanceof DataSet ? rows((DataSet) result) : result;
        }
        if (notConverted != null) {
            throw notConverted;
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + jsonArgs.length + " arguments");
    }

    private static Object newInstance(Class<?> type) throws Exception {
        java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /** Whole numbers become Long (ids are longs); {"entity": e, "id": n} becomes the stored object. */
    private static Map<String, Object> convert(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        json.forEach((k, v) -> map.put(k, convertValue(v)));
        return map;
    }

    private static Object convertValue(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("entity")) {
            JSONObject ref = (JSONObject) v;
            return BusinessDataServiceHelper.loadSingle(ref.getLong("id"), ref.getString("entity"));
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) v).forEach(e -> list.add(convertValue(e)));
            return list;
        }
        return v;
    }

    private static List<Map<String, Object>> rows(DataSet ds) {
        String[] names = ds.getRowMeta().getFieldNames();
        List<Map<String, Object>> rows = new ArrayList<>();
        while (ds.hasNext()) {
            Row row = ds.next();
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                map.put(names[i], row.get(i));
            }
            rows.add(map);
        }
        return rows;
    }
}
