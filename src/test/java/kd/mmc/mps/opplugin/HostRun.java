/*
 * Wraps the runner for the tests. run packs the plug-in class name, operation key, entity, and the
 * parsed data entities and store into one scenario object. The other helpers read errors and
 * stored records back out of the result.
 */
package kd.mmc.mps.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.Runner;

/** Runs a plug-in through the runner, the host's part, on a scenario written in short JSON. */
public class HostRun {
    public static JSONObject run(Class<?> plugin, String operation, String entity, String dataEntities, String store) throws Exception {
        JSONObject scenario = new JSONObject();
        scenario.put("plugin", plugin.getName());
        scenario.put("operation", operation);
        scenario.put("entity", entity);
        // OrderedField keeps parsed keys in the order they are written, so records keep the field
        // order that the expected strings depend on.
        scenario.put("dataEntities", JSON.parse(dataEntities, Feature.OrderedField));
        scenario.put("store", JSON.parse(store, Feature.OrderedField));
        return Runner.run(scenario);
    }

    public static String errors(JSONObject result) {
        return result.getJSONArray("errors").toJSONString();
    }

    /** The given field of each stored record of the entity, joined by commas. */
    public static String storedField(JSONObject result, String entity, String field) {
        StringBuilder values = new StringBuilder();
        for (Object record : stored(result, entity)) {
            // A comma goes in only once the builder holds text. So a first value of '' makes the
            // next value follow without a comma, and a missing field appends 'null'.
            values.append(values.length() == 0 ? "" : ",").append(((JSONObject) record).getString(field));
        }
        return values.toString();
    }

    public static JSONArray stored(JSONObject result, String entity) {
        JSONArray records = result.getJSONObject("store").getJSONArray(entity);
        // An entity absent from the store yields an empty array rather than null, so callers can
        // take its size or iterate directly.
        return records == null ? new JSONArray() : records;
    }
}
