/*
 * Parses a JSON string into an instance of the given class with fastjson.
 */
package kd.macc.sca.algox.utils;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    public static <T> T jsonToObj(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
