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
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DmsStub {

    private static final ObjectMapper M = new ObjectMapper();
    private static HttpServer server;

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, ObjectNode> users = new LinkedHashMap<>(), types = new LinkedHashMap<>(), items = new LinkedHashMap<>(),
            comments = new LinkedHashMap<>(), workflows = new LinkedHashMap<>(), tasks = new LinkedHashMap<>(), lists = new LinkedHashMap<>();
    private int ids = 100;

    public static void main(String[] args) throws IOException {
        System.out.println("DMS stand-in listening on http://127.0.0.1:" + start(Integer.getInteger("dms.port", 9100)) + " (login admin/admin)");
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
        type("invoice", "Invoice", "approval", metadata("number", "Number", "STRING", true, null), metadata("date", "Date", "DATE", false, null),
                metadata("amount", "Amount", "NUMBER", false, null), metadata("supplier", "Supplier", "LIST", false, "suppliers"));
        type("contract", "Contract", null, metadata("reference", "Reference", "STRING", false, null), metadata("party", "Party", "STRING", false, null));
        item("root", "Root", null, true);
        item("inbox", "Inbox", "root", true);
        item("archive", "Archive", "root", true);
        workflows.put("approval", M.createObjectNode().put("id", "approval").put("name", "Approval"));
        list("suppliers", "Suppliers", "Globex", "Umbrella");
        list("doctypes", "Document types");
    }

    private void user(String login, String fullName) {
        users.put(login, M.createObjectNode().put("login", login).put("fullName", fullName));
        passwords.put(login, login);
    }

    private void type(String id, String name, String workflow, ObjectNode... metadatas) {
        types.put(id, M.createObjectNode().put("id", id).put("nameType", name).put("workflow", workflow));
        types.get(id).putArray("metadatas").addAll(List.of(metadatas));
    }

    private static ObjectNode metadata(String id, String name, String kind, boolean required, String idList) {
        return M.createObjectNode().put("id", id).put("name", name).put("type", kind).put("required", required).put("idList", idList);
    }

    private ObjectNode item(String id, String name, String parent, boolean folder) {
        ObjectNode i = M.createObjectNode().put("idDMS", id).put("name", name).put("parentID", parent).put("folder", folder);
        items.put(id, i);
        return i;
    }

    private void list(String id, String name, String... values) {
        lists.put(id, M.createObjectNode().put("id", id).put("name", name).set("values", M.valueToTree(values)));
    }

    private String newId() {
        return Integer.toString(++ids);
    }

    /** A refusal: its status and message. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    /** Answers the route's JSON (or raw) body: 201 for a creation, 204 without body. */
    private void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring("/api/".length()).split("/");
        String route = ex.getRequestMethod() + " " + p[0] + (p.length > 2 ? "/*/" + p[2] : p.length > 1 ? "/*" : "");
        int status;
        Object body;
        try {
            synchronized (this) {
                body = route(ex, route, p.length > 1 ? p[1] : null);
            }
            status = body == null ? 204 : List.of("POST folders", "POST documents", "POST documents/*/comments").contains(route) ? 201 : 200;
        } catch (Exception e) {
            status = e instanceof Fail f ? f.status : 500;
            body = M.createObjectNode().put("error", String.valueOf(e.getMessage()));
        }
        boolean raw = body instanceof byte[];
        byte[] out = body == null ? new byte[0] : raw ? (byte[]) body : M.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", raw ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange ex, String route, String id) throws IOException {
        ObjectNode caller = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        JsonNode body = M.readTree(ex.getRequestBody());
        ObjectNode item = route.matches("\\w+ (folders|items|documents)/.*") ? found(items, id) : null;
        return switch (route) {
            case "GET ping" -> M.createObjectNode().put("login", caller.get("login").asText());
            case "POST auth" -> account(text(body, "login"), text(body, "password"));
            case "GET users" -> users.values();
            case "GET types" -> types.values();
            case "GET types/*" -> found(types, id);
            case "GET folders/*" -> item;
            case "GET folders/*/items" -> items.values().stream().filter(i -> id.equals(i.path("parentID").asText(null))).toList();
            case "POST folders" -> {
                ObjectNode parent = found(items, text(body, "parentID"));
                check(parent.get("folder").asBoolean() && !text(body, "name").isEmpty(), 400, "a folder needs a parent folder and a name");
                yield item(newId(), text(body, "name"), parent.get("idDMS").asText(), true);
            }
            case "PUT items/*" -> item.put("name", text(body, "name"));
            case "DELETE items/*" -> {
                items.remove(id);
                contents.remove(id);
                yield null;
            }
            case "POST documents" -> createDocument(body);
            case "GET documents/*/content" -> contents.get(id);
            case "GET documents/*/comments" -> comments.values().stream().filter(c -> id.equals(c.get("idDocument").asText())).toList();
            case "POST documents/*/comments" -> comment(id, author(body), text(body, "text"), body.path("idTask").asText(null));
            case "PUT comments/*" -> ownComment(id, author(body)).put("text", text(body, "text")).put("date", Instant.now().toString());
            case "DELETE comments/*" -> {
                ownComment(id, users.get(String.valueOf(ex.getRequestURI().getQuery()).replace("author=", "")));
                comments.remove(id);
                yield null;
            }
            case "GET workflows" -> workflows.values().stream().map(w -> w.deepCopy().set("tasks", M.valueToTree(tasks.values().stream()
                    .filter(t -> w.get("id").equals(t.get("idWorkflow"))).toList()))).toList();
            case "POST tasks/*/validate" -> validate(found(tasks, id), author(body), body);
            case "GET lists" -> lists.values();
            case "PUT lists/*" -> found(lists, id).set("values", body.path("values").isArray() ? body.get("values") : M.createArrayNode());
            default -> throw new Fail(404, "no route " + route);
        };
    }

    /** A document of a type, with its required metadata; a document of a type with a workflow gets a pending task. */
    private ObjectNode createDocument(JsonNode body) {
        ObjectNode type = types.get(text(body, "idType"));
        check(type != null, 400, "unknown type " + text(body, "idType"));
        ObjectNode parent = found(items, body.path("parentID").asText("root"));
        ObjectNode values = M.createObjectNode();
        body.path("metadatas").forEach(v -> values.put(v.path("idMetadata").asText(), v.path("value").asText(null)));
        type.get("metadatas").forEach(m -> check(!m.get("required").asBoolean() || !values.path(m.get("id").asText()).asText("").isEmpty(), 400,
                "required metadata missing: " + m.get("id").asText()));
        String id = newId();
        ObjectNode doc = item(id, text(body, "filename"), parent.get("idDMS").asText(), false).put("idType", type.get("id").asText());
        doc.set("metadatas", values);
        contents.put(id, Base64.getDecoder().decode(text(body, "content")));
        if (!type.get("workflow").isNull()) {
            String taskId = "T" + newId();
            tasks.put(taskId, M.createObjectNode().put("id", taskId).put("idWorkflow", type.get("workflow").asText()).put("idDocument", id)
                    .put("name", "Approve " + doc.get("name").asText()).put("state", "PENDING"));
        }
        return doc;
    }

    private ObjectNode validate(ObjectNode task, ObjectNode author, JsonNode body) {
        check("PENDING".equals(task.get("state").asText()), 409, "task already " + task.get("state").asText());
        task.put("state", body.path("validated").asBoolean() ? "VALIDATED" : "REJECTED").put("by", author.get("login").asText());
        if (!text(body, "comment").isEmpty()) {
            comment(task.get("idDocument").asText(), author, text(body, "comment"), task.get("id").asText());
        }
        return task;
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
        check(author != null && author.get("login").equals(c.get("author")), 403, "only the author changes a comment");
        return c;
    }

    private ObjectNode author(JsonNode body) {
        ObjectNode u = users.get(text(body, "author"));
        check(u != null, 403, "unknown author " + text(body, "author"));
        return u;
    }

    private ObjectNode account(String login, String password) {
        check(password.equals(passwords.get(login)), 401, "bad credentials");
        return users.get(login);
    }

    private ObjectNode authenticate(String header) {
        try {
            String[] cred = new String(Base64.getDecoder().decode(header.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
            return account(cred[0], cred[1]);
        } catch (RuntimeException e) {
            throw new Fail(401, "authentication required");
        }
    }

    private static <T> T found(Map<String, T> map, String id) {
        T t = id == null ? null : map.get(id);
        check(t != null, 404, "unknown id " + id);
        return t;
    }

    private static void check(boolean valid, int status, String message) {
        if (!valid) {
            throw new Fail(status, message);
        }
    }

    private static String text(JsonNode body, String field) {
        return body.path(field).asText("");
    }

}
