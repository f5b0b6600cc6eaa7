package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.List;

public class CadListUtils {

    /**
     * Splits the list into consecutive parts of at most size elements (one part when size is
     * below 1; none for an empty list).
     */
    public static <T> List<List<T>> splitLists(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        int step = size < 1 ? Math.max(1, list.size()) : size;
        for (int i = 0; i < list.size(); i += step) {
            // Each part is a copy, so it stays usable if the source list changes later.
            parts.add(new ArrayList<>(list.subList(i, Math.min(i + step, list.size()))));
        }
        return parts;
    }
}
