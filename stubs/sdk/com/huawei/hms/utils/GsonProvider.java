// Stand-in for the HMS Core SDK (not served): JSON to and from HMS Core entities.
package com.huawei.hms.utils;

import com.google.gson.Gson;

import java.lang.reflect.Field;

public final class GsonProvider {
    private static final Gson GSON = new Gson();

    private GsonProvider() {
    }

    public static String toJson(Object entity) {
        return GSON.toJson(entity);
    }

    public static void fromJson(String json, Object entity) {
        try {
            Object parsed = GSON.fromJson(json, entity.getClass());
            for (Field field : entity.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                field.set(entity, field.get(parsed));
            }
        } catch (RuntimeException | IllegalAccessException ignored) {
        }
    }
}
