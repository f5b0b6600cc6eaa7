// Stand-in for the platform JSON helper, written for this project from its call sites.
package kd.bos.login.utils;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj);
    }
}
