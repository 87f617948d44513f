// The host's part, which the host platform does for real: reads a scenario file, runs the plug-in's events as the host does and prints what came of it.
package host;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Runner {
    private static final List<String> SAVING_OPERATIONS = Arrays.asList("save", "submit", "audit", "unaudit");

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        JSONObject result = run(JSON.parseObject(text, Feature.OrderedField));
        System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect));
    }

    public static JSONObject run(JSONObject scenario) throws ReflectiveOperationException {
        Store.clear();
        JSONObject stored = scenario.getJSONObject("store");
        if (stored != null) {
            for (String entity : stored.keySet()) {
                for (Object record : stored.getJSONArray(entity)) {
                    Store.save(toObject(entity, (JSONObject) record));
                }
            }
        }
        String entity = scenario.getString("entity");
        String operation = scenario.getString("operation");
        JSONArray rows = scenario.getJSONArray("dataEntities");
        ExtendedDataEntity[] entities = new ExtendedDataEntity[rows.size()];
        Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();
        for (int i = 0; i < entities.length; i++) {
            entities[i] = new ExtendedDataEntity(toObject(entity, rows.getJSONObject(i)));
            errors.put(entities[i], new ArrayList<>());
        }
        Object plugin = Class.forName(scenario.getString("plugin")).getDeclaredConstructor().newInstance();
        JSONObject result = new JSONObject(true);
        // Only afterBuildQueryParemeter and afterFieldMapping are raised for a conversion plug-in
        // here, and the target rows come straight from the scenario rather than being mapped from
        // source bills. The platform's conversion also raises further events, such as
        // afterCreateTarget and afterConvert, which no plug-in receives in this runner.
        if (plugin instanceof AbstractConvertPlugIn) {
            AbstractConvertPlugIn convert = (AbstractConvertPlugIn) plugin;
            convert.setTgtMainType(EntityMetadataCache.getDataEntityType(entity));
            AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs();
            convert.afterBuildQueryParemeter(queryArgs);
            result.put("srcFields", queryArgs.getSrcFields());
            ExtendedDataEntitySet entitySet = new ExtendedDataEntitySet();
            entitySet.AddExtendedDataEntities(entity, entities);
            convert.afterFieldMapping(new AfterFieldMappingEventArgs(entitySet));
        } else {
            AbstractOperationServicePlugIn op = (AbstractOperationServicePlugIn) plugin;
            op.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            op.onAddValidators(validatorArgs);
            for (AbstractValidator validator : validatorArgs.getValidators()) {
                validator.setOperateKey(operation);
                validator.setDataEntities(entities);
                validator.validate();
                validator.getErrors().forEach((e, messages) -> errors.get(e).addAll(messages));
            }
            List<DynamicObject> passed = new ArrayList<>();
            errors.forEach((e, messages) -> {
                if (messages.isEmpty()) {
                    passed.add(e.getDataEntity());
                }
            });
            DynamicObject[] passedEntities = passed.toArray(new DynamicObject[0]);
            // Only onPreparePropertys, onAddValidators and beforeExecuteOperationTransaction are
            // raised here, followed by a plain save for the saving operations. The platform's
            // operation pipeline also raises beginOperationTransaction, endOperationTransaction
            // and afterExecuteOperationTransaction, which no plug-in gets in this stub.
            op.beforeExecuteOperationTransaction(new BeforeOperationArgs(operation, passedEntities));
            if (SAVING_OPERATIONS.contains(operation)) {
                SaveServiceHelper.save(passedEntities);
            }
        }
        result.put("errors", new ArrayList<>(errors.values()));
        JSONArray dataEntities = new JSONArray();
        for (ExtendedDataEntity e : entities) {
            dataEntities.add(toJson(e.getDataEntity()));
        }
        result.put("dataEntities", dataEntities);
        JSONObject store = new JSONObject(true);
        Store.all().forEach((name, records) -> {
            JSONArray list = new JSONArray();
            records.values().forEach(record -> list.add(toJson(record)));
            store.put(name, list);
        });
        result.put("store", store);
        return result;
    }

    private static DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(entity);
        json.forEach((key, value) -> obj.set(key, toValue(key, value)));
        return obj;
    }

    private static Object toValue(String key, Object value) {
        if (value instanceof JSONObject) {
            return toObject(null, (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            boolean mulBasedata = array.isEmpty() || array.getJSONObject(0).containsKey("fbasedataid");
            DynamicObjectCollection rows = mulBasedata ? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection();
            for (int i = 0; i < array.size(); i++) {
                rows.add(toObject(null, array.getJSONObject(i)));
            }
            return rows;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof BigInteger) {
            long number = ((Number) value).longValue();
            // The type of a whole number is guessed from its key: a key ending in id gives a long,
            // and any other key gives an int. For example, 3 under seq becomes int 3. The platform
            // instead takes each property's type from the entity's metadata.
            return key.endsWith("id") ? (Object) number : (Object) (int) number;
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(((String) value).length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse((String) value);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return value;
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        obj.getValues().forEach((key, value) -> {
            if (value instanceof DynamicObject) {
                value = toJson((DynamicObject) value);
            } else if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
                value = rows;
            } else if (value instanceof Date) {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
                value = time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
            }
            json.put(key, value);
        });
        return json;
    }
}
