// Stand-in platform internals, written for this project: loads entity metadata from the
// classpath resources metadata/<entity>.json (format in the project's stand-in notes).
package standin;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static volatile List<String> names;

    private Meta() {
    }

    /** The entity's type; fails when no metadata file names it. */
    public static MainEntityType type(String entity) {
        MainEntityType t = find(entity);
        if (t == null)
            throw new IllegalArgumentException("no metadata for entity " + entity);
        return t;
    }

    /** The entity's type, or null when there is no metadata file for it. */
    public static MainEntityType find(String entity) {
        MainEntityType t = TYPES.get(entity);
        if (t != null)
            return t;
        String json;
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null)
                return null;
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        JSONObject o = JSON.parseObject(json);
        t = new MainEntityType(entity);
        t.table = o.getString("table");
        t.keyColumn = "fid";
        fill(t, o, 0);
        TYPES.put(entity, t);
        return t;
    }

    private static final String[] KEYS = {"fid", "fentryid", "fdetailid"};

    private static void fill(DynamicObjectType t, JSONObject o, int level) {
        t.addProp(new Prop(t, "id", "long", null, KEYS[Math.min(level, 2)], null));
        if (level > 0)
            t.addProp(new Prop(t, "seq", "int", null, "fseq", null));
        JSONArray fields = o.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String name = f.getString("name"), type = f.getString("type"), col = f.getString("column");
            Prop p;
            if ("basedata".equals(type)) {
                p = new BasedataProp(t, name, f.getString("ref"), col == null ? "f" + name.toLowerCase() + "id" : col,
                    f.getString("table"));
            } else if ("mulbasedata".equals(type)) {
                p = new MulBasedataProp(t, name, f.getString("ref"));
                p.itemType = new DynamicObjectType(name);
                p.itemType.parent = t;
                p.itemType.addProp(new Prop(p.itemType, "id", "long", null, "fpkid", null));
                p.itemType.addProp(new BasedataProp(p.itemType, "fbasedataid", p.ref, "fbasedataid", null));
            } else {
                p = new Prop(t, name, type, null, col == null ? "f" + name.toLowerCase() : col, f.getString("table"));
            }
            t.addProp(p);
        }
        JSONArray entries = o.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            EntryType et = new EntryType(e.getString("name"));
            et.parent = t;
            et.table = e.getString("table");
            et.keyColumn = KEYS[Math.min(level + 1, 2)];
            et.parentColumn = KEYS[Math.min(level, 2)];
            fill(et, e, level + 1);
            Prop p = new Prop(t, et.getName(), "entry", null, null, null);
            p.itemType = et;
            t.addProp(p);
        }
    }

    /** Names of all entities that have a metadata file on the classpath. */
    public static List<String> all() {
        if (names != null)
            return names;
        TreeSet<String> set = new TreeSet<>();
        try {
            Enumeration<URL> urls = Meta.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    for (File f : files == null ? new File[0] : files)
                        add(set, f.getName());
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                        String n = en.nextElement().getName();
                        if (n.startsWith("metadata/"))
                            add(set, n.substring(9));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return names = new ArrayList<>(set);
    }

    private static void add(TreeSet<String> set, String file) {
        if (file.endsWith(".json"))
            set.add(file.substring(0, file.length() - 5));
    }
}
