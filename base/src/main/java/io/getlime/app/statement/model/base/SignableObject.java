/*
 * Builds a deterministic text form of an object for signing: public callers start at
 * toSignatureBaseString, which recursively canonizes the object itself, or at convertMap for a
 * plain string map. Objects and maps become brace-wrapped key:value lists sorted by key, lists
 * become bracketed values, strings become quoted Base64 of their UTF-8 bytes, and dates, numbers
 * and booleans get fixed formats. The result does not depend on field or map iteration order.
 */
package io.getlime.app.statement.model.base;

import com.google.common.base.Joiner;
import com.google.common.io.BaseEncoding;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class SignableObject {

    /**
     * Create signature base string by canonicalizing all object properties annotated with @ESSignable
     * @return Return canonical string of the object
     */
    public String toSignatureBaseString() {
        return canonize(this);
    }

    private Map<String, Object> getMap(Object object) {

        Map<String, Object> result = new HashMap<>();

        Field[] fields = object.getClass().getDeclaredFields();

        for (Field field : fields) {
            // Needed so private fields can be read reflectively.
            field.setAccessible(true);
            try {
                if (field.isAnnotationPresent(ESSignable.class)) {
                    result.put(field.getName(), field.get(object));
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return result;

    }

    /**
     * Canonize the object so it can be used as signature
     * @param object Object to be canonized
     * @return Canonical string representing the object
     */
    private String canonize(Object object) {

        // Null anywhere, including as a field or list element, becomes the bare word null.
        if (object == null) {
            return "null";
        }

        // Base64 keeps quotes, commas and colons inside values from being confused with
        // separators.
        if (String.class.isInstance(object)) {
            try {
                return "\"" + BaseEncoding.base64().encode(((String) object).getBytes("UTF-8")) + "\"";
            } catch (UnsupportedEncodingException e) {
                // pass, never occurs
            }
        }

        // Truncates to whole seconds, so 1500 ms gives "1".
        if (Date.class.isInstance(object)) {
            return String.valueOf(((Date) object).getTime() / 1000);
        }

        if (DateTime.class.isInstance(object)) {
            return String.valueOf(((DateTime) object).getMillis() / 1000);
        }

        if (Integer.class.isInstance(object) || Long.class.isInstance(object)) {
            return object.toString();
        }

        // Fixed five decimals with a '.' separator regardless of locale, so 12.5 gives "12.50000".
        if (BigDecimal.class.isInstance(object) || Float.class.isInstance(object) || Double.class.isInstance(object)) {
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator('.');
            DecimalFormat formatter = new DecimalFormat("0.00000", otherSymbols);
            formatter.setGroupingUsed(false);
            return formatter.format(object);
        }

        if (Boolean.class.isInstance(object)) {
            return ((boolean)object) ? "true" : "false";
        }

        // List order is kept, unlike map keys.
        if (List.class.isInstance(object)) {
            List<String> tmp = new ArrayList<>();

            for (Object o : (List) object) {
                tmp.add(canonize(o));
            }

            return "[" + Joiner.on(",").join(tmp) + "]";

        }

        Map<String, Object> objectMap = null;

        // Map keys are collected into a String array, so they must be Strings.
        if (Map.class.isInstance(object)) {
            objectMap = (Map) object;
        } else {
            objectMap = getMap(object);
        }

        // Sorting by natural String order fixes the output, e.g. {b=1, a=true} gives
        // "{a:true,b:1}".
        String[] sortedKeys = objectMap.keySet().toArray(new String[0]);
        Arrays.sort(sortedKeys);

        List<String> result = new ArrayList<>();

        for (String key : sortedKeys) {

            Object o = objectMap.get(key);
            result.add(key + ":" + canonize(o));

        }

        return "{" + Joiner.on(",").join(result) + "}";

    }

    /**
     * Canonize a map of strings
     * @param objectMap Map of string
     * @return Canonical string
     */
    public static String convertMap(Map<String, String> objectMap) {

        // Produces the same form canonize gives a map of strings; each value must be non-null for
        // getBytes to succeed.
        String[] sortedKeys = objectMap.keySet().toArray(new String[0]);
        Arrays.sort(sortedKeys);

        List<String> result = new ArrayList<>();

        for (String key : sortedKeys) {

            String o = objectMap.get(key);
            try {
                result.add(key + ":" + "\"" + BaseEncoding.base64().encode(o.getBytes("UTF-8")) + "\"");
            } catch (UnsupportedEncodingException e) {
                // pass, never occurs
            }

        }

        return "{" + Joiner.on(",").join(result) + "}";

    }

}
