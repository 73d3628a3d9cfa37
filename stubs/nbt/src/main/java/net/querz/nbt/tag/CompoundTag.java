// Stand-in for Querz NBT's CompoundTag: named string tags, in the order they were put.
package net.querz.nbt.tag;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class CompoundTag {
    private final Map<String, String> strings = new LinkedHashMap<>();

    public void putString(String key, String value) {
        strings.put(key, value);
    }

    public Map<String, String> getStrings() {
        return strings;
    }

    /** The tag as Querz NBT writes its value: {"key":{"type":"StringTag","value":"..."},...} */
    public String valueToString() {
        JSONObject value = new JSONObject();
        strings.forEach((key, string) -> value.put(key, new JSONObject().put("type", "StringTag").put("value", string)));
        return value.toString();
    }
}
