/*
 * Converts a JSON:API document string into a JSONApiObject by reflection. The constructor maps
 * each class's Type value to the class. fromJson collects the objects of "data" and then
 * "included", and builds a resource with its id and attributes for each registered type. Only
 * after all are built does it fill the relationship fields from a type-and-id lookup, so links can
 * point forward, backward or in cycles. Only objects from "data" reach the result's data list;
 * included resources are reachable only through relationships, and each "errors" entry becomes an
 * ErrorModel.
 */
package com.lantaren.jsonapi;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantaren.jsonapi.Annotations.SerialName;
import com.lantaren.jsonapi.Annotations.Type;
import com.lantaren.jsonapi.Models.ErrorModel;
import com.lantaren.jsonapi.Models.JSONApiObject;
import com.lantaren.jsonapi.Models.JSONList;
import com.lantaren.jsonapi.Models.Resource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns JSON:API documents into instances of the registered {@link Resource} classes. Attributes
 * and relationships go into the fields named by {@link SerialName} (or the field's own name);
 * relationships are resolved against the document's "data" and "included" resources.
 */
public class JSONApiConverter {
    /**
     * Resource type name to class; classes without a Type annotation are left out, and if two
     * classes share a type name the later argument wins.
     */
    private final Map<String, Class<? extends Resource>> mTypes = new HashMap<>();
    private final Gson mGson = new Gson();

    @SafeVarargs
    public JSONApiConverter(Class<? extends Resource>... classes) {
        for (Class<? extends Resource> c : classes) {
            Type type = c.getAnnotation(Type.class);
            if (type != null) mTypes.put(type.value(), c);
        }
    }

    public JSONApiObject fromJson(String json) {
        List<Resource> data = new ArrayList<>();
        List<ErrorModel> errors = new ArrayList<>();
        JsonObject doc = JsonParser.parseString(json).getAsJsonObject();

        // Build every known resource first, keyed by type and id, then link the relationships.
        List<JsonObject> objects = new ArrayList<>();
        JsonElement primary = doc.get("data");
        if (primary != null && primary.isJsonArray()) {
            for (JsonElement e : primary.getAsJsonArray()) objects.add(e.getAsJsonObject());
        } else if (primary != null && primary.isJsonObject()) {
            objects.add(primary.getAsJsonObject());
        }
        // Objects at an index below this count came from "data"; those at or above it came from
        // "included".
        int primaryCount = objects.size();
        if (doc.has("included")) {
            for (JsonElement e : doc.getAsJsonArray("included")) objects.add(e.getAsJsonObject());
        }

        Map<String, Resource> byKey = new HashMap<>();
        Map<JsonObject, Resource> built = new LinkedHashMap<>();
        // An unregistered object is skipped but still advances i, so the primaryCount comparison
        // stays correct.
        for (int i = 0; i < objects.size(); i++) {
            JsonObject o = objects.get(i);
            Resource r = build(o);
            if (r == null) continue;
            // A later object with the same type and id replaces the earlier one here, so
            // relationships resolve to the later one.
            byKey.put(key(o), r);
            built.put(o, r);
            if (i < primaryCount) data.add(r);
        }
        for (Map.Entry<JsonObject, Resource> entry : built.entrySet()) {
            link(entry.getKey(), entry.getValue(), byKey);
        }

        if (doc.has("errors")) {
            for (JsonElement e : doc.getAsJsonArray("errors")) {
                JsonObject o = e.getAsJsonObject();
                errors.add(new ErrorModel(string(o, "status"), string(o, "title"), string(o, "detail")));
            }
        }
        return new JSONApiObject(data, errors);
    }

    /** Creates the resource and fills its id and attributes; null for an unregistered type. */
    private Resource build(JsonObject o) {
        // Missing or unregistered "type" finds no class, and the object is skipped by the caller.
        Class<? extends Resource> c = mTypes.get(string(o, "type"));
        if (c == null) return null;
        try {
            // Needs a no-argument constructor; without one the failure surfaces as the
            // IllegalStateException below.
            Resource r = c.getDeclaredConstructor().newInstance();
            r.setId(string(o, "id"));
            JsonObject attributes = o.getAsJsonObject("attributes");
            if (attributes != null) {
                Map<String, Field> fields = fields(c);
                for (Map.Entry<String, JsonElement> a : attributes.entrySet()) {
                    // Attributes with no matching field are ignored.
                    Field f = fields.get(a.getKey());
                    if (f == null) continue;
                    // Gson converts using the field's generic type, so a field such as
                    // List<String> gets typed elements.
                    Object value = mGson.fromJson(a.getValue(), f.getGenericType());
                    // A JSON null on a primitive field is skipped, since null cannot be set into,
                    // for example, an int; the field keeps its default.
                    if (value != null || !f.getType().isPrimitive()) f.set(r, value);
                }
            }
            return r;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + c.getName(), e);
        }
    }

    /** Sets the relationship fields of r to the resources they point at. */
    private void link(JsonObject o, Resource r, Map<String, Resource> byKey) {
        JsonObject relationships = o.getAsJsonObject("relationships");
        if (relationships == null) return;
        Map<String, Field> fields = fields(r.getClass());
        for (Map.Entry<String, JsonElement> rel : relationships.entrySet()) {
            Field f = fields.get(rel.getKey());
            // A relationship that is not an object or has no "data" leaves its field untouched;
            // "data": null arrives as JsonNull, which is neither array nor object, so the field is
            // set to null.
            JsonElement linkage = rel.getValue().isJsonObject() ? rel.getValue().getAsJsonObject().get("data") : null;
            if (f == null || linkage == null) continue;
            Object value = null;
            if (linkage.isJsonArray()) {
                JSONList<Resource> list = new JSONList<>();
                for (JsonElement e : linkage.getAsJsonArray()) {
                    // Linkage to a resource absent from the document or of an unregistered type is
                    // dropped, so a single unknown entry yields an empty list, and an unknown
                    // to-one target yields null.
                    Resource target = byKey.get(key(e.getAsJsonObject()));
                    if (target != null) list.add(target);
                }
                value = list;
            } else if (linkage.isJsonObject()) {
                value = byKey.get(key(linkage.getAsJsonObject()));
            }
            try {
                f.set(r, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The non-static fields of c and its superclasses below Resource, by their JSON key. */
    private static Map<String, Field> fields(Class<?> c) {
        Map<String, Field> fields = new HashMap<>();
        // Walks from the concrete class upward; putIfAbsent lets a subclass field win over a
        // superclass field with the same key, and stopping at Resource keeps its id field out of
        // the map.
        for (; c != Resource.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                SerialName name = f.getAnnotation(SerialName.class);
                // Lets private fields be set by build and link.
                f.setAccessible(true);
                fields.putIfAbsent(name != null ? name.value() : f.getName(), f);
            }
        }
        return fields;
    }

    private static String key(JsonObject o) {
        // For type "people" and id "9" this gives "people:9"; a missing id gives "people:null".
        return string(o, "type") + ":" + string(o, "id");
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // A missing member and a JSON null both give null.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
