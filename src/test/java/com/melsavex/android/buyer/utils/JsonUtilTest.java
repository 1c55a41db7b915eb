/*
 * Fixes how JsonUtil must behave for the app's server replies. Nested replies must parse into the
 * response models, and those models must survive Java serialization the way Intent extras are
 * passed. The Class overload returns null for empty, null or malformed text, while the Type
 * overload throws on malformed text. toJson writes whole doubles without a decimal part and keeps
 * null fields. paramValue2String passes strings through unchanged and encodes anything else as
 * JSON without HTML escaping.
 */
package com.melsavex.android.buyer.utils;

import com.google.gson.JsonSyntaxException;
import com.melsavex.android.buyer.ui.model.GetGsMyInfo;
import com.melsavex.android.buyer.ui.model.SaveCodeResponse;
import com.melsavex.android.buyer.ui.model.SearchClipboardResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void parsesServerRepliesIntoTheResponseModels() throws Exception {
        // Nested objects and a string array map onto the models' public fields, which carry the
        // same names as the JSON keys.
        GetGsMyInfo info = JsonUtil.fromJson("{\"status\":\"1\",\"data\":{\"helpUrl\":\"https://help\","
                + "\"share\":{\"share_content\":\"新品\",\"share_imageurls\":[\"u1\",\"u2\"]},"
                + "\"customer_service\":{\"type\":\"wechat\",\"account\":\"kf01\"}}}", GetGsMyInfo.class);
        assertEquals("1", info.status);
        assertEquals("https://help", info.data.helpUrl);
        assertEquals("新品", info.data.share.share_content);
        assertEquals(Arrays.asList("u1", "u2"), info.data.share.share_imageurls);
        assertEquals("wechat", info.data.customer_service.type);
        assertEquals("kf01", info.data.customer_service.account);
        // The round trip shows the nested models are Serializable too; otherwise writeObject would
        // throw NotSerializableException.
        assertEquals("kf01", serializedAndBack(info).data.customer_service.account);

        SaveCodeResponse code = JsonUtil.fromJson("{\"status\":\"ok\",\"data\":{\"app_host\":\"h\","
                + "\"taoke_id\":\"77\",\"domain\":\"d\",\"username\":\"buyer\"}}", SaveCodeResponse.class);
        assertEquals("ok", code.status);
        assertEquals("h", code.data.app_host);
        assertEquals("77", code.data.taoke_id);
        assertEquals("d", code.data.domain);
        assertEquals("buyer", code.data.username);
        assertEquals("buyer", serializedAndBack(code).data.username);

        SearchClipboardResponse found = JsonUtil.fromJson("{\"status\":\"1\",\"data\":{\"title\":\"裙\",\"url\":\"u\","
                + "\"img\":\"i\",\"price\":\"99.00\",\"coupon_price\":\"30\"}}", (Type) SearchClipboardResponse.class);
        assertEquals("裙", found.data.title);
        assertEquals("u", found.data.url);
        assertEquals("i", found.data.img);
        assertEquals("99.00", found.data.price);
        assertEquals("30", found.data.coupon_price);
    }

    /** Writes a reply as an Intent's Serializable extra is written, and reads it back. */
    @SuppressWarnings("unchecked")
    static <T> T serializedAndBack(T reply) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(reply);
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void emptyNullOrMalformedGiveNullFromTheClassOverload() {
        // Three inputs give null: empty text, the JSON literal null, and text cut off mid-object.
        assertNull(JsonUtil.fromJson("", SaveCodeResponse.class));
        assertNull(JsonUtil.fromJson("null", SaveCodeResponse.class));
        assertNull(JsonUtil.fromJson("{\"status\":", SaveCodeResponse.class));
        // The Type overload also gives null for the literal null; only malformed input tells the
        // two overloads apart.
        assertNull(JsonUtil.fromJson("null", (Type) SaveCodeResponse.class));
    }

    @Test(expected = JsonSyntaxException.class)
    public void malformedThrowsFromTheTypeOverload() {
        // The same cut-off text that the Class overload turns into null; here the
        // JsonSyntaxException reaches the caller.
        JsonUtil.fromJson("{\"status\":", (Type) SaveCodeResponse.class);
    }

    @Test
    public void toJsonWritesWholeDoublesAsIntegersAndKeepsNulls() {
        // LinkedHashMap keeps insertion order, so the expected string can be matched exactly.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("count", 3.0);
        values.put("price", 2.5);
        values.put("note", null);
        // 3.0 comes out as 3 while 2.5 stays, and the null entry is written instead of dropped.
        assertEquals("{\"count\":3,\"price\":2.5,\"note\":null}", JsonUtil.toJson(values));
        // A missing data field stays null and is still written; the expected text also fixes the
        // field order as data, then status.
        assertEquals("{\"data\":null,\"status\":\"1\"}", JsonUtil.toJson(JsonUtil.fromJson("{\"status\":\"1\"}", SaveCodeResponse.class)));

        // Strings come back as they are: no added quotes and no escaping of < or '.
        assertEquals("<a href='x'>", JsonUtil.paramValue2String("<a href='x'>"));
        // Other values are encoded as JSON: the list gets brackets and quotes, 3.0 becomes 3, and
        // <b> keeps its angle brackets instead of Unicode escapes.
        assertEquals("[\"<b>\",3]", JsonUtil.paramValue2String(Arrays.asList("<b>", 3.0)));
    }
}
