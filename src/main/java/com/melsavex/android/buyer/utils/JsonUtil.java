/*
 * Wraps one shared Gson instance that writes nulls, leaves HTML characters unescaped, and writes
 * whole-valued Doubles as integers. Both fromJson overloads return null for empty input or the
 * text null.
 */
package com.melsavex.android.buyer.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class JsonUtil {
	private static final Gson G = new GsonBuilder()
			.registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
				public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
					// For example, 3.0 rounds to 3 and matches, so it is written as 3; 2.5 rounds
					// to 3, differs, and stays 2.5.
					Integer value = (int) Math.round(src);
					if (value.intValue() == src.doubleValue()) return new JsonPrimitive(value);
					return new JsonPrimitive(src);
				}
			})
			.disableHtmlEscaping()
			.serializeNulls()
            .create();

	private JsonUtil() {}

	public static <T> T fromJson(String json, Class<T> classOfT) {
		if (TextUtils.isEmpty(json) || TextUtils.equals("null", json)) return null;
		T object = null;
		try {
			// Malformed JSON yields null here, while the Type overload lets JsonSyntaxException
			// propagate.
			object = G.fromJson(json, classOfT);
		} catch (JsonSyntaxException e) {
		}
		return object;
	}

	public static <T> T fromJson(String json, Type type) {
		if (TextUtils.isEmpty(json) || TextUtils.equals("null", json)) return null;
		return G.fromJson(json, type);
	}

	public static <T> String toJson(T t) {
		return G.toJson(t);
	}

	public static String paramValue2String(Object jsonParam) {
		// A String is returned unchanged rather than quoted, so abc stays abc; any other value
		// goes through toJson.
		return jsonParam instanceof String ? (String) jsonParam : toJson(jsonParam);
	}
}
