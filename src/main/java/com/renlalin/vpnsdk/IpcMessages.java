/*
 * Defines Gson-serialized message shapes. A Request carries an integer command under "cmd" and a
 * string-keyed map under "data". A Response is immutable and holds an integer "result" and
 * optional "data". MessageHandler maps a command code and an argument array to a Response, and the
 * one-argument constructor leaves data null.
 */
package com.renlalin.vpnsdk;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Command and result message objects.
 */
public class IpcMessages {
    public interface MessageHandler {
        Response handle(int cmd, Object[] objects);
    }

    public static class Request {
        @SerializedName("cmd")
        int cmd;
        @SerializedName("data")
        Map<String, Object> data;
    }

    public static class Response {
        @SerializedName("result")
        private final int result;
        @SerializedName("data")
        private final Object data;

        public Response(int result, Object data) {
            this.result = result;
            this.data = data;
        }

        public Response(int result) {
            this.result = result;
            this.data = null;
        }

        public Object getData() {
            return data;
        }

        public int getResult() {
            return result;
        }
    }
}
