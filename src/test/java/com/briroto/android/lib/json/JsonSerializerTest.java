package com.briroto.android.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.CoreTools;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.Primitive;

import org.junit.Test;

public class JsonSerializerTest
{
    /**
     * Writes every event it gets, with its depth, and can push or pop on given events.
     */
    private static class Recorder extends JsonHandlerBasic
    {
        Recorder(GJsonHandlerStack stack, String name)
        {
            _stack = stack;
            _name = name;
        }

        @Override
        public boolean startObject(int depth)
        {
            return log("{" + depth);
        }

        @Override
        public boolean endObject(int depth)
        {
            return log("}" + depth);
        }

        @Override
        public boolean startArray(int depth)
        {
            return log("[" + depth);
        }

        @Override
        public boolean endArray(int depth)
        {
            return log("]" + depth);
        }

        @Override
        public boolean startPair(int depth, String key)
        {
            return log(key + depth);
        }

        @Override
        public boolean endPair(int depth)
        {
            return log("/" + depth);
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            return log(value.getType() + ":" + value.getString(false) + "@" + depth);
        }

        private boolean log(String event)
        {
            _log.append(_name).append(event).append(' ');
            if (event.equals(_popOn))
            {
                _stack.popHandler();
            }
            if (event.equals(_pushOn))
            {
                if (_pushDepth < 0)
                {
                    _stack.pushHandler(_pushed);
                }
                else
                {
                    _stack.pushHandler(_pushed, _pushDepth);
                }
            }
            return !event.equals(_stopOn);
        }

        static StringBuilder _log = new StringBuilder();
        final GJsonHandlerStack _stack;
        final String _name;
        String _popOn;
        String _pushOn;
        String _stopOn;
        JsonHandlerBasic _pushed;
        int _pushDepth = -1;
    }

    @Test
    public void parsesAndWritesBackNestedValues()
    {
        String text = "{\"z\":1,\"a\":[true,false,null,\"s\",[],{}],\"o\":{\"k\":{\"n\":-2.5}}}";
        GPrimitive p = JsonSerializer.toPrimitive(text);

        assertEquals(2, p.type());
        assertEquals(3, p.size());
        assertEquals("z", p.getKeys().nextElement());
        GPrimitive a = p.get("a");
        assertEquals(1, a.type());
        assertEquals(6, a.getArray().length());
        assertTrue(a.get(0).getBool());
        assertEquals(16, a.get(1).type());
        assertEquals(64, a.get(2).type());
        assertEquals("s", a.get(3).getString());
        assertEquals(-2.5, p.get("o").get("k").getDouble("n"), 0);
        assertEquals(text, JsonSerializer.toString(p));
        assertEquals(text, JsonSerializer.toString(p, 128));
        assertEquals(text, JsonSerializer.toString(JsonSerializer.toPrimitive(" \n\t" + text.replace(",", " , ") + "\r\n")));
    }

    @Test
    public void decodesAndEncodesStringEscapes()
    {
        GPrimitive p = JsonSerializer.toPrimitive("[\"q\\\"b\\\\s\\/\\b\\f\\n\\r\\t\\u00e9\\u20AC\\ud83d\\ude00\"]");
        assertEquals("q\"b\\s/\b\f\n\r\t\u00e9\u20ac\ud83d\ude00", p.get(0).getString());

        GPrimitive w = CoreFactory.createPrimitive(2);
        w.put("k\"", "a\u0001\n\"\\/\u00e9");
        assertEquals("{\"k\\\"\":\"a\\u0001\\n\\\"\\\\/\u00e9\"}", JsonSerializer.toString(w));
        assertEquals("a\u0001\n\"\\/\u00e9", JsonSerializer.toPrimitive(JsonSerializer.toString(w)).getString("k\""));
    }

    @Test
    public void readsNumbersAsLongOrDouble()
    {
        GPrimitive p = JsonSerializer.toPrimitive("[0,-17,9007199254740993,1.5,-0.25,2e3,1E-2,4.0]");
        assertEquals(4, p.get(0).type());
        assertEquals(-17, p.get(1).getLong());
        assertEquals(9007199254740993L, p.get(2).getLong());
        assertEquals(8, p.get(3).type());
        assertEquals(-0.25, p.get(4).getDouble(), 0);
        assertEquals(8, p.get(5).type());
        assertEquals(2000, p.get(5).getLong());
        assertEquals(0.01, p.get(6).getDouble(), 0);
        assertEquals("[0,-17,9007199254740993,1.5,-0.25,2000.0,0.01,4.0]", JsonSerializer.toString(p));
        assertEquals(1.5, p.get(3).getDouble(), 0);
        assertEquals(1, p.get(3).getLong());
        assertEquals(-17.0, p.get(1).getDouble(), 0);
    }

    @Test
    public void rejectsMalformedText()
    {
        String[] bad = { null, "", "  ", "{", "[1,2", "{\"a\":1,}", "[1,]", "{\"a\" 1}", "{a:1}", "'a'",
                "\"abc", "\"a\\x\"", "\"\\u12g4\"", "\"tab\there\"", "01", "1.", "-", ".5", "1e", "+1",
                "tru", "nul", "{} {}", "[1] x", "{\"a\":1}}" };
        for (String text : bad)
        {
            assertNull(text, JsonSerializer.toPrimitive(text));
            assertFalse(text, new JsonParser().parse(text));
        }
        assertEquals(64, JsonSerializer.toPrimitive(" null ").type());
        assertEquals("x", JsonSerializer.toPrimitive("\"x\"").getString());
    }

    @Test
    public void gettersGiveDefaultsOnMissingKeysAndOtherTypes()
    {
        GPrimitive p = JsonSerializer.toPrimitive("{\"s\":\"v\",\"n\":7,\"d\":2.75,\"b\":true,\"z\":null,\"o\":{}}");
        assertNull(p.getString("missing"));
        assertEquals(0, p.getLong("missing"));
        assertEquals(0, p.getDouble("missing"), 0);
        assertFalse(p.getBool("missing"));
        assertNull(p.get("missing"));
        assertFalse(p.hasKey("missing"));
        assertTrue(p.hasKey("z"));
        assertNull(p.getString("z"));
        assertNull(p.getString("o"));
        assertEquals("7", p.getString("n"));
        assertEquals(2, p.getLong("d"));
        assertEquals(0, p.getLong("s"));
        assertFalse(p.getBool("n"));
        assertNull(p.get(0));
        assertNull(p.getArray());
        assertFalse(p.get("s").getKeys().hasMoreElements());
        assertNull(JsonSerializer.toPrimitive("[1]").get(1));
        assertEquals(0, p.get("s").size());
    }

    @Test
    public void primitivesKeepOrderReplaceAndMerge()
    {
        Primitive p = new Primitive(2);
        p.put("b", 1);
        p.put("a", (String) null);
        p.put("c", new Primitive(1));
        p.get("c").put("x");
        p.get("c").put((GPrimitive) null);
        p.put("b", 2.5);
        p.remove("a");
        assertEquals("{\"b\":2.5,\"c\":[\"x\",null]}", JsonSerializer.toString(p));

        GPrimitive target = JsonSerializer.toPrimitive("{\"o\":{\"x\":1,\"y\":2},\"k\":true}");
        GPrimitive other = JsonSerializer.toPrimitive("{\"o\":{\"y\":3,\"z\":4},\"n\":\"new\"}");
        GPrimitive shallow = JsonSerializer.toPrimitive(JsonSerializer.toString(target));
        target.merge(other, true);
        shallow.merge(other, false);
        assertEquals("{\"o\":{\"x\":1,\"y\":3,\"z\":4},\"k\":true,\"n\":\"new\"}", JsonSerializer.toString(target));
        assertEquals("{\"o\":{\"y\":3,\"z\":4},\"k\":true,\"n\":\"new\"}", JsonSerializer.toString(shallow));
    }

    @Test
    public void reportsDepthsAndScalarsToTheHandler()
    {
        JsonParser parser = new JsonParser();
        Recorder._log.setLength(0);
        parser.pushHandler(new Recorder(parser, ""));
        assertTrue(parser.parse("{\"a\":{\"b\":[1,\"x\",null,true]}}"));
        assertEquals("{1 a1 {2 b2 [3 2:1@3 1:x@3 4:null@3 3:true@3 ]3 /2 }2 /1 }1 ",
                Recorder._log.toString());
    }

    @Test
    public void capturesPushedOnPairsAndPopThemselves()
    {
        // As a response parser does: capture "response" and "meta", read "result" itself
        JsonParser parser = new JsonParser();
        Recorder._log.setLength(0);
        Recorder outer = new Recorder(parser, "");
        JsonSerializer.PrimitiveCapture response = new JsonSerializer.PrimitiveCapture(parser, 1);
        outer._pushOn = "response1";
        outer._pushed = response;
        parser.pushHandler(outer);
        assertTrue(parser.parse("{\"response\":{\"list\":[{\"id\":\"a\"},2]},\"result\":\"ok\"}"));
        parser.clearStack();
        assertEquals("{1 response1 /1 result1 1:ok@1 /1 }1 ", Recorder._log.toString());
        assertEquals("{\"list\":[{\"id\":\"a\"},2]}", JsonSerializer.toString(response.getPrimitive()));

        // The other name, on a scalar value deeper down
        parser = new JsonParser();
        Recorder._log.setLength(0);
        outer = new Recorder(parser, "");
        JsonSerializer.PrimitiveHandler scalar = new JsonSerializer.PrimitiveHandler(parser, 2);
        outer._pushOn = "v2";
        outer._pushed = scalar;
        parser.pushHandler(outer);
        assertTrue(parser.parse("{\"m\":{\"v\":12,\"w\":3}}"));
        assertEquals("{1 m1 {2 v2 /2 w2 2:3@2 /2 }2 /1 }1 ", Recorder._log.toString());
        assertEquals(12, scalar.getPrimitive().getLong());
        assertEquals(4, scalar.getPrimitive().type());
    }

    @Test
    public void handlersPushedWithDepthNumberFromThere()
    {
        // Pushed when an object starts, it sees that object at depth 1 (a destination handler)
        JsonParser parser = new JsonParser();
        Recorder._log.setLength(0);
        Recorder outer = new Recorder(parser, "");
        Recorder inner = new Recorder(parser, "i");
        outer._pushOn = "{3";
        outer._pushDepth = 1;
        outer._pushed = inner;
        inner._popOn = "}1";
        parser.pushHandler(outer);
        assertTrue(parser.parse("{\"t\":{\"d\":{\"lat\":1.5},\"e\":0}}"));
        assertEquals("{1 t1 {2 d2 {3 ilat1 i2:1.5@1 i/1 i}1 /2 e2 2:0@2 /2 }2 /1 }1 ", Recorder._log.toString());

        // Pushed when a pair starts, with the holding object at depth 1 (an invites handler)
        parser = new JsonParser();
        Recorder._log.setLength(0);
        outer = new Recorder(parser, "");
        inner = new Recorder(parser, "i");
        outer._pushOn = "inv2";
        outer._pushDepth = 1;
        outer._pushed = inner;
        inner._popOn = "]2";
        parser.pushHandler(outer);
        assertTrue(parser.parse("{\"r\":{\"inv\":[{\"n\":\"x\"}]}}"));
        assertEquals("{1 r1 {2 inv2 i[2 i{3 in3 i1:x@3 i/3 i}3 i]2 /2 }2 /1 }1 ", Recorder._log.toString());
    }

    @Test
    public void handlerReturningFalseStopsTheParse()
    {
        JsonParser parser = new JsonParser();
        Recorder._log.setLength(0);
        Recorder r = new Recorder(parser, "");
        r._stopOn = "b1";
        parser.pushHandler(r);
        assertFalse(parser.parse("{\"a\":1,\"b\":2,\"c\":3}"));
        assertEquals("{1 a1 2:1@1 /1 b1 ", Recorder._log.toString());
    }

    @Test
    public void scalarStringsOnNull()
    {
        final String[] seen = new String[2];
        JsonParser parser = new JsonParser();
        parser.pushHandler(new JsonHandlerBasic()
        {
            @Override
            public boolean primitive(int depth, GJsonPrimitive value)
            {
                seen[0] = value.ownString(true);
                seen[1] = value.getString(false);
                return true;
            }
        });
        assertTrue(parser.parse("[null]"));
        assertEquals("", seen[0]);
        assertNull(seen[1]);
    }

    @Test
    public void httpMethodCodesAsTheConnectionSendsThem()
    {
        assertEquals("GET", CoreTools.httpMethodEnumToString(1));
        assertEquals("POST", CoreTools.httpMethodEnumToString(2));
        assertEquals("PUT", CoreTools.httpMethodEnumToString(3));
        assertEquals("DELETE", CoreTools.httpMethodEnumToString(4));
    }
}
