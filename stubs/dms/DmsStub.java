/*
 * Stands for the document-management server (DMS) that a DMSConfig points at. It speaks the JSON-over-HTTP
 * protocol of the project's DMS client (core.services.dms.DMSClient) with all state in memory: types with their
 * metadata, folders and documents, users, comments, workflow tasks and lists.
 * Every call needs HTTP Basic credentials of a DMS user (seeded: admin/admin, alice/alice, bob/bob).
 * Run: java -Ddms.port=9100 dms.DmsStub (loopback only). Tests call DmsStub.start(0) and DmsStub.stop().
 */
package dms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DmsStub {

    private static final ObjectMapper M = new ObjectMapper();
    private static HttpServer server;

    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    private final Map<String, ObjectNode> types = new LinkedHashMap<>();
    private final Map<String, ObjectNode> items = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new LinkedHashMap<>();
    private final Map<String, ObjectNode> comments = new LinkedHashMap<>();
    private final Map<String, ObjectNode> workflows = new LinkedHashMap<>();
    private final Map<String, ObjectNode> tasks = new LinkedHashMap<>();
    private final Map<String, ObjectNode> lists = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(100);

    public static void main(String[] args) throws IOException {
        int port = start(Integer.getInteger("dms.port", 9100));
        System.out.println("DMS stand-in listening on http://127.0.0.1:" + port + " (login admin/admin)");
    }

    public static synchronized int start(int port) throws IOException {
        stop();
        DmsStub state = new DmsStub();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", state::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private DmsStub() {
        user("admin", "DMS Administrator");
        user("alice", "Alice Martin");
        user("bob", "Bob Durand");
        ObjectNode invoice = type("invoice", "Invoice", "approval");
        metadata(invoice, "number", "Number", "STRING", true, null);
        metadata(invoice, "date", "Date", "DATE", false, null);
        metadata(invoice, "amount", "Amount", "NUMBER", false, null);
        metadata(invoice, "supplier", "Supplier", "LIST", false, "suppliers");
        ObjectNode contract = type("contract", "Contract", null);
        metadata(contract, "reference", "Reference", "STRING", false, null);
        metadata(contract, "party", "Party", "STRING", false, null);
        item("root", "Root", null, true);
        item("inbox", "Inbox", "root", true);
        item("archive", "Archive", "root", true);
        workflows.put("approval", M.createObjectNode().put("id", "approval").put("name", "Approval"));
        list("suppliers", "Suppliers", "ACME", "Globex");
        list("doctypes", "Document types");
    }

    private void user(String login, String fullName) {
        users.put(login, M.createObjectNode().put("login", login).put("password", login).put("fullName", fullName));
    }

    private ObjectNode type(String id, String name, String workflow) {
        ObjectNode t = M.createObjectNode().put("id", id).put("nameType", name).put("workflow", workflow);
        t.putArray("metadatas");
        types.put(id, t);
        return t;
    }

    private void metadata(ObjectNode type, String id, String name, String kind, boolean required, String idList) {
        ((ArrayNode) type.get("metadatas")).addObject().put("id", id).put("name", name).put("type", kind).put("required", required).put("idList", idList);
    }

    private ObjectNode item(String id, String name, String parent, boolean folder) {
        ObjectNode i = M.createObjectNode().put("idDMS", id).put("name", name).put("parentID", parent).put("folder", folder);
        items.put(id, i);
        return i;
    }

    private void list(String id, String name, String... values) {
        ObjectNode l = M.createObjectNode().put("id", id).put("name", name);
        ArrayNode a = l.putArray("values");
        for (String v : values) {
            a.add(v);
        }
        lists.put(id, l);
    }

    private String newId() {
        return Integer.toString(ids.incrementAndGet());
    }

    /** A status and a JSON (or raw) body. */
    private static final class Reply extends RuntimeException {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static Reply fail(int status, String message) {
        return new Reply(status, M.createObjectNode().put("error", message));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath().substring("/api/".length()).split("/"),
                        ex.getRequestURI().getQuery(), ex);
            }
        } catch (Reply r) {
            reply = r;
        } catch (Exception e) {
            reply = fail(500, String.valueOf(e.getMessage()));
        }
        byte[] out = reply.body == null ? new byte[0]
                : reply.body instanceof byte[] ? (byte[]) reply.body : M.writeValueAsBytes(reply.body);
        ex.getResponseHeaders().set("Content-Type", reply.body instanceof byte[] ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(String method, String[] p, String query, HttpExchange ex) throws IOException {
        ObjectNode caller = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        JsonNode body = "POST".equals(method) || "PUT".equals(method) ? M.readTree(ex.getRequestBody()) : null;
        String route = method + " " + p[0] + (p.length > 2 ? "/*/" + p[2] : p.length > 1 ? "/*" : "");
        switch (route) {
            case "GET ping":
                return ok(M.createObjectNode().put("login", caller.get("login").asText()));
            case "POST auth": {
                ObjectNode u = users.get(text(body, "login"));
                if (u == null || !u.get("password").asText().equals(text(body, "password"))) {
                    throw fail(401, "bad credentials");
                }
                return ok(publicUser(u));
            }
            case "GET users": {
                ArrayNode a = M.createArrayNode();
                users.values().forEach(u -> a.add(publicUser(u)));
                return ok(a);
            }
            case "GET types":
                return ok(M.valueToTree(types.values()));
            case "GET types/*":
                return ok(found(types, p[1]));
            case "GET folders/*":
                return ok(found(items, p[1]));
            case "GET folders/*/items": {
                found(items, p[1]);
                boolean documents = query == null || !query.contains("documents=false");
                ArrayNode a = M.createArrayNode();
                items.values().stream().filter(i -> p[1].equals(i.path("parentID").asText(null)) && (documents || i.get("folder").asBoolean()))
                        .forEach(a::add);
                return ok(a);
            }
            case "POST folders": {
                ObjectNode parent = found(items, text(body, "parentID"));
                if (!parent.get("folder").asBoolean() || text(body, "name").isEmpty()) {
                    throw fail(400, "a folder needs a parent folder and a name");
                }
                return new Reply(201, item(newId(), text(body, "name"), parent.get("idDMS").asText(), true));
            }
            case "PUT items/*":
                return ok(found(items, p[1]).put("name", text(body, "name")));
            case "DELETE items/*":
                found(items, p[1]);
                items.remove(p[1]);
                contents.remove(p[1]);
                return new Reply(204, null);
            case "POST documents":
                return new Reply(201, createDocument(body, caller));
            case "GET documents/*":
                return ok(found(items, p[1]));
            case "GET documents/*/content":
                found(items, p[1]);
                return new Reply(200, contents.get(p[1]));
            case "GET documents/*/comments": {
                found(items, p[1]);
                ArrayNode a = M.createArrayNode();
                comments.values().stream().filter(c -> p[1].equals(c.get("idDocument").asText())).forEach(a::add);
                return ok(a);
            }
            case "POST documents/*/comments":
                found(items, p[1]);
                return new Reply(201, comment(p[1], author(body), text(body, "text"), body.path("idTask").asText(null)));
            case "PUT comments/*": {
                ObjectNode c = ownComment(p[1], author(body));
                return ok(c.put("text", text(body, "text")).put("date", Instant.now().toString()));
            }
            case "DELETE comments/*":
                ownComment(p[1], users.get(query == null ? "" : query.replace("author=", "")));
                comments.remove(p[1]);
                return new Reply(204, null);
            case "GET workflows": {
                ArrayNode a = M.createArrayNode();
                for (ObjectNode w : workflows.values()) {
                    ObjectNode copy = w.deepCopy();
                    ArrayNode t = copy.putArray("tasks");
                    tasks.values().stream().filter(k -> w.get("id").asText().equals(k.get("idWorkflow").asText())).forEach(t::add);
                    a.add(copy);
                }
                return ok(a);
            }
            case "POST tasks/*/validate": {
                ObjectNode task = found(tasks, p[1]);
                ObjectNode author = author(body);
                if (!"PENDING".equals(task.get("state").asText())) {
                    throw fail(409, "task already " + task.get("state").asText());
                }
                task.put("state", body.path("validated").asBoolean() ? "VALIDATED" : "REJECTED").put("by", author.get("login").asText());
                if (!body.path("comment").asText("").isEmpty()) {
                    comment(task.get("idDocument").asText(), author, body.get("comment").asText(), p[1]);
                }
                return ok(task);
            }
            case "GET lists":
                return ok(M.valueToTree(lists.values()));
            case "PUT lists/*":
                ObjectNode l = found(lists, p[1]);
                l.set("values", body.path("values").isArray() ? body.get("values") : M.createArrayNode());
                return ok(l);
            default:
                throw fail(404, "no route " + route);
        }
    }

    private ObjectNode createDocument(JsonNode body, ObjectNode caller) {
        ObjectNode type = types.get(text(body, "idType"));
        if (type == null) {
            throw fail(400, "unknown type " + text(body, "idType"));
        }
        ObjectNode parent = found(items, body.path("parentID").asText("root"));
        Map<String, String> values = new LinkedHashMap<>();
        body.path("metadatas").forEach(v -> values.put(v.path("idMetadata").asText(), v.path("value").asText(null)));
        List<String> missing = new ArrayList<>();
        type.get("metadatas").forEach(m -> {
            if (m.get("required").asBoolean() && (values.get(m.get("id").asText()) == null || values.get(m.get("id").asText()).isEmpty())) {
                missing.add(m.get("id").asText());
            }
        });
        if (!missing.isEmpty()) {
            throw fail(400, "required metadata missing: " + missing);
        }
        String id = newId();
        ObjectNode doc = item(id, text(body, "filename"), parent.get("idDMS").asText(), false).put("idType", type.get("id").asText())
                .put("createdBy", caller.get("login").asText());
        doc.set("metadatas", M.valueToTree(values));
        contents.put(id, Base64.getDecoder().decode(text(body, "content")));
        if (!type.path("workflow").isNull()) {
            String taskId = "T" + newId();
            tasks.put(taskId, M.createObjectNode().put("id", taskId).put("idWorkflow", type.get("workflow").asText()).put("idDocument", id)
                    .put("name", "Approve " + doc.get("name").asText()).put("state", "PENDING"));
        }
        return doc;
    }

    private ObjectNode comment(String idDocument, ObjectNode author, String text, String idTask) {
        String id = newId();
        ObjectNode c = M.createObjectNode().put("id", Integer.parseInt(id)).put("idDocument", idDocument).put("text", text)
                .put("author", author.get("login").asText()).put("authorName", author.get("fullName").asText())
                .put("date", Instant.now().toString()).put("idTask", idTask);
        comments.put(id, c);
        return c;
    }

    private ObjectNode ownComment(String id, ObjectNode author) {
        ObjectNode c = found(comments, id);
        if (author == null || !author.get("login").asText().equals(c.get("author").asText())) {
            throw fail(403, "only the author changes a comment");
        }
        return c;
    }

    private ObjectNode author(JsonNode body) {
        ObjectNode u = users.get(text(body, "author"));
        if (u == null) {
            throw fail(403, "unknown author " + text(body, "author"));
        }
        return u;
    }

    private ObjectNode authenticate(String header) {
        try {
            String[] cred = new String(Base64.getDecoder().decode(header.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
            ObjectNode u = users.get(cred[0]);
            if (u != null && u.get("password").asText().equals(cred[1])) {
                return u;
            }
        } catch (RuntimeException e) {
            // no or unreadable credentials
        }
        throw fail(401, "authentication required");
    }

    private static ObjectNode publicUser(ObjectNode u) {
        ObjectNode copy = u.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static <T> T found(Map<String, T> map, String id) {
        T t = id == null ? null : map.get(id);
        if (t == null) {
            throw fail(404, "unknown id " + id);
        }
        return t;
    }

    private static String text(JsonNode body, String field) {
        return body == null ? "" : body.path(field).asText("");
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }
}
