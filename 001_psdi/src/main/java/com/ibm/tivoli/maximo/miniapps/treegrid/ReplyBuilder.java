package com.ibm.tivoli.maximo.miniapps.treegrid;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The answer to a TreeGrid request: its result (IO: Result 0 or negative, Message, Reload) and
 * the changes to rows it makes (Changes).
 */
public class ReplyBuilder extends JSONObject {

    private static final long serialVersionUID = 1L;

    /** Done; the grid keeps its rows. */
    public static final ReplyBuilder OK_INSTANCE_READONLY = readOnly(false);

    /** Done; the grid reads its rows again. */
    public static final ReplyBuilder OK_RELOAD_MODEL_INSTANCE_READONLY = readOnly(true);

    /** A shared answer (Result 0, and Reload 1 when asked): values set on it later are ignored. */
    private static ReplyBuilder readOnly(boolean reload) {
        JSONObject io = new JSONObject();
        io.put("Result", Integer.valueOf(0));
        if (reload) {
            io.put("Reload", Integer.valueOf(1));
        }
        ReplyBuilder reply = new ReplyBuilder() {
            private static final long serialVersionUID = 1L;

            // The put at the end of readOnly goes through because IO isn't there yet; every later
            // put returns the present value and changes nothing.
            public Object put(Object key, Object value) {
                return containsKey("IO") ? get(key) : super.put(key, value);
            }

            // Returns a copy, so changes to it never reach the shared answer. Changes() here
            // likewise returns an array that the answer doesn't keep.
            public JSONObject IO() {
                JSONObject copy = new JSONObject();
                copy.putAll((JSONObject) get("IO"));
                return copy;
            }

            public Object clone() {
                // Gives an ordinary, writable reply to build on, with a copy of IO.
                ReplyBuilder copy = new ReplyBuilder();
                copy.put("IO", IO());
                return copy;
            }
        };
        reply.put("IO", io);
        return reply;
    }

    /** A failed answer with the message. */
    public static ReplyBuilder newErrorReply(String message) {
        ReplyBuilder reply = new ReplyBuilder();
        // IO() creates the IO object on first use.
        reply.IO().put("Result", Integer.valueOf(-1));
        reply.IO().put("Message", message);
        return reply;
    }

    /** A failed answer with the message and the failure's trace. */
    public static ReplyBuilder newErrorReply(String message, Throwable t) {
        // A throwable without a message gives "message: null".
        ReplyBuilder reply = newErrorReply(message + (t == null ? "" : ": " + t.getMessage()));
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            reply.IO().put("Trace", trace.toString());
        }
        return reply;
    }

    public JSONObject IO() {
        JSONObject io = (JSONObject) get("IO");
        if (io == null) {
            io = new JSONObject();
            put("IO", io);
        }
        return io;
    }

    public JSONArray Changes() {
        JSONArray changes = (JSONArray) get("Changes");
        if (changes == null) {
            changes = new JSONArray();
            put("Changes", changes);
        }
        return changes;
    }

    public ReplyBuilder setValue(String name, Object value) {
        put(name, value);
        return this;
    }

    /** A change of the row of the id (one change a row: a second one adds to the first). */
    public JSONObject addChange(String id) {
        // id must not be null.
        for (Object o : Changes()) {
            if (id.equals(((JSONObject) o).get("id"))) {
                return (JSONObject) o;
            }
        }
        JSONObject change = new JSONObject();
        change.put("id", id);
        Changes().add(change);
        return change;
    }

    /** A change of one value of the row of the id. */
    public JSONObject addChange(String id, String name, Object value) {
        JSONObject change = addChange(id);
        change.put(name, value);
        return change;
    }

    /** A change of the row of the id to the values of the object. */
    public JSONObject addChange(String id, JSONObject values) {
        JSONObject change = addChange(id);
        change.putAll(values);
        // Set again after the values, so an "id" among them cannot move the change to another row.
        change.put("id", id);
        return change;
    }

    /** The row of the id is deleted. */
    public JSONObject addDeleted(String id) {
        return addDeleted(id, true);
    }

    /** The row of the id is deleted (or no longer). */
    public JSONObject addDeleted(String id, boolean deleted) {
        return addChange(id, "Deleted", Integer.valueOf(deleted ? 1 : 0));
    }
}
