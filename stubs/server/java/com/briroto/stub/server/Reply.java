package com.briroto.stub.server;

import java.util.Map;

/**
 * A handler's answer, and builders for the SDK's response envelope:
 * {"result": "ok", "response": payload, "meta": {"time": ms, "error": code, "error_detail": text}}.
 */
public class Reply
{
    /**
     * Success with the payload under "response".
     */
    public static Reply ok(Object payload)
    {
        Map<String, Object> envelope = envelope("ok");
        envelope.put("response", payload);
        return new Reply(200, Json.write(envelope));
    }

    /**
     * Success without a payload.
     */
    public static Reply ok()
    {
        return new Reply(200, Json.write(envelope("ok")));
    }

    /**
     * Another result word with no payload, such as "retry" for account/create.
     */
    public static Reply result(String result)
    {
        return new Reply(200, Json.write(envelope(result)));
    }

    /**
     * A failure the client reads from the meta: result "failure", error code and detail, HTTP 200.
     */
    public static Reply error(String code, String detail)
    {
        return error(200, code, detail);
    }

    public static Reply error(int status, String code, String detail)
    {
        Map<String, Object> envelope = envelope("failure");
        @SuppressWarnings("unchecked")
        Map<String, Object> meta = (Map<String, Object>)envelope.get("meta");
        meta.put("error", code);
        meta.put("error_detail", detail);
        return new Reply(status, Json.write(envelope));
    }

    /**
     * Any JSON value as the whole body, for answers outside the envelope.
     */
    public static Reply json(int status, Object body)
    {
        return new Reply(status, Json.write(body));
    }

    /**
     * Raw bytes of the given content type (an image), HTTP 200.
     */
    public static Reply bytes(String contentType, byte[] data)
    {
        return new Reply(200, "", contentType, data);
    }

    /**
     * A bare HTTP status with no body.
     */
    public static Reply status(int status)
    {
        return new Reply(status, "");
    }

    private static Map<String, Object> envelope(String result)
    {
        return Json.obj("result", result, "meta", Json.obj("time", System.currentTimeMillis()));
    }

    Reply(int status, String body)
    {
        this(status, body, null, null);
    }

    private Reply(int status, String body, String contentType, byte[] data)
    {
        this.status = status;
        this.body = body;
        this.contentType = contentType;
        this.data = data;
    }

    final int status;
    final String body;
    // Set for a bytes() reply only
    final String contentType;
    final byte[] data;
}
