/*
 * Pins the canonical signature base that SignableObject builds and checks that query canonization
 * matches map canonization. The expected strings show the format: fields sorted by name, strings
 * quoted in an encoded form, numbers and booleans bare, null as null, lists in brackets, and maps
 * and nested objects in braces.
 */
package io.getlime.app.statement.model.base;

import io.getlime.app.statement.security.RequestCanonizationUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SignableObjectTest {

    static class Inner {
        @ESSignable
        String text = "b";
    }

    static class Sample extends SignableObject {
        @ESSignable
        String nothing = null;
        @ESSignable
        String text = "a";
        @ESSignable
        Date date = new Date(1500);
        @ESSignable
        DateTime dateTime = new DateTime(2500L);
        @ESSignable
        Integer integer = 42;
        @ESSignable
        BigDecimal decimal = new BigDecimal("1.234567");
        @ESSignable
        Boolean bool = true;
        @ESSignable
        List<Object> list = Arrays.asList("a", 2);
        @ESSignable
        Map<String, Object> map = Collections.singletonMap("k", "v");
        @ESSignable
        Inner nested = new Inner();
        String skipped = "x";
    }

    @Test
    public void canonizesAnnotatedFieldsOfEachKind() {
        // Worked values: Date(1500) and DateTime(2500L) are expected as 1 and 2, so milliseconds
        // drop to whole seconds; 1.234567 is expected as 1.23457, five decimals with the last one
        // rounded up; the unannotated skipped field is absent.
        assertEquals("{bool:true,date:1,dateTime:2,decimal:1.23457,integer:42,list:[\"YQ==\",2],"
                + "map:{k:\"dg==\"},nested:{text:\"Yg==\"},nothing:null,text:\"YQ==\"}",
                new Sample().toSignatureBaseString());
    }

    @Test
    public void canonizesMapsAndQueriesInAnyOrder() {
        Map<String, String> map = new HashMap<>();
        map.put("b", "2");
        map.put("a", "1");
        assertEquals("{a:\"MQ==\",b:\"Mg==\"}", SignableObject.convertMap(map));
        // The map was filled b before a, yet both query orders must give its string, so parameter
        // order never changes what is signed.
        assertEquals(SignableObject.convertMap(map), RequestCanonizationUtils.canonizeGetParameters("b=2&a=1"));
        assertEquals(SignableObject.convertMap(map), RequestCanonizationUtils.canonizeGetParameters("a=1&b=2"));
    }

}
