/*
 * Stands for the document-management server (DMS) that a DMSConfig points at, speaking the protocol of the project's
 * DMS client (core.services.dms.DMSClient) with all state in memory: types with their metadata, folders and documents,
 * users, comments, workflow tasks and lists. Calls need HTTP Basic credentials of a DMS user (admin/admin, alice/alice,
 * bob/bob). Run: java -Ddms.port=9100 dms.DmsStub (loopback only); tests call DmsStub.start(0).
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

    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, ObjectNode> users = new LinkedHashMap<>(), types = new LinkedHashMap<>(), items = new LinkedHashMap<>(),
            comments = new LinkedHashMap<>(), tasks = new LinkedHashMap<>(), lists = new LinkedHashMap<>();
    private final ObjectNode workflow = M.createObjectNode().put("id", "approval").put("name", "Approval");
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

    /** Each seeded user's password is their login; invoices go through the approval workflow. */
    private DmsStub() throws IOException {
        seed(users, "login", "[{'login':'admin','fullName':'DMS Administrator'},{'login':'alice','fullName':'Alice Martin'},{'login':'bob','fullName':'Bob Durand'}]");
        seed(types, "id", "[{'id':'invoice','nameType':'Invoice','workflow':'approval','metadatas':[{'id':'number','name':'Number','type':'STRING','required':true},"
                + "{'id':'date','name':'Date','type':'DATE'},{'id':'supplier','name':'Supplier','type':'LIST','idList':'suppliers'}]},"
                + "{'id':'contract','nameType':'Contract','metadatas':[{'id':'reference','name':'Reference','type':'STRING'},{'id':'party','name':'Party','type':'STRING'}]}]");
        seed(lists, "id", "[{'id':'suppliers','name':'Suppliers','values':['Globex','Umbrella']}]");
        item("root", "Root", null, true);
        item("inbox", "Inbox", "root", true);
        item("archive", "Archive", "root", true);
    }

    private static void seed(Map<String, ObjectNode> map, String key, String json) throws IOException {
        M.readTree(json.replace('\'', '"')).forEach(n -> map.put(n.get(key).asText(), (ObjectNode) n));
    }

    private ObjectNode item(String id, String name, String parent, boolean folder) {
        ObjectNode i = M.createObjectNode().put("idDMS", id).put("name", name).put("parentID", parent).put("folder", folder);
        items.put(id, i);
        return i;
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The route's JSON (or raw) answer: 201 for a creation, 204 without body. */
    private void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring("/api/".length()).split("/");
        String route = ex.getRequestMethod() + " " + p[0] + (p.length > 2 ? "/*/" + p[2] : p.length > 1 ? "/*" : "");
        int status;
        Object body;
        try {
            synchronized (this) {
                body = route(ex, route, p.length > 1 ? p[1] : null);
            }
            status = body == null ? 204 : route.startsWith("POST") && !route.startsWith("POST tasks") ? 201 : 200;
        } catch (Exception e) {
            status = e instanceof Fail f ? f.status : 500;
            body = M.createObjectNode().put("error", String.valueOf(e.getMessage()));
        }
        byte[] out = body == null ? new byte[0] : body instanceof byte[] b ? b : M.writeValueAsBytes(body);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange ex, String route, String id) throws IOException {
        ObjectNode caller = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        JsonNode body = M.readTree(ex.getRequestBody());
        return switch (route) {
            case "GET ping" -> caller;
            case "GET users" -> users.values();
            case "GET types" -> types.values();
            case "GET types/*" -> found(types, id);
            case "GET folders/*/items" -> items.values().stream().filter(i -> id.equals(i.path("parentID").asText(null))).toList();
            case "POST folders" -> item(newId(), text(body, "name"), found(items, text(body, "parentID")).get("idDMS").asText(), true);
            case "PUT items/*" -> found(items, id).put("name", text(body, "name"));
            case "DELETE items/*" -> {
                contents.remove(id);
                yield items.remove(id);
            }
            case "POST documents" -> createDocument(body);
            case "GET documents/*/content" -> contents.get(id);
            case "GET documents/*/comments" -> comments.values().stream().filter(c -> id.equals(c.get("idDocument").asText())).toList();
            case "POST documents/*/comments" -> comment(id, found(users, text(body, "author")), text(body, "text"), body.path("idTask").asText(null));
            case "PUT comments/*" -> ownComment(id, body).put("text", text(body, "text")).put("date", Instant.now().toString());
            case "DELETE comments/*" -> comments.remove(ownComment(id, body).get("id").asText());
            case "GET workflows" -> List.of(workflow.deepCopy().set("tasks", M.valueToTree(tasks.values())));
            case "POST tasks/*/validate" -> validate(found(tasks, id), found(users, text(body, "author")), body);
            case "GET lists" -> lists.values();
            case "PUT lists/*" -> found(lists, id).set("values", body.get("values"));
            default -> throw new Fail(404, "no route " + route);
        };
    }

    /** A document of a type with a workflow gets a pending task. */
    private ObjectNode createDocument(JsonNode body) {
        ObjectNode type = found(types, text(body, "idType")), values = M.createObjectNode();
        body.path("metadatas").forEach(v -> values.put(v.path("idMetadata").asText(), v.path("value").asText(null)));
        String id = newId();
        ObjectNode doc = item(id, text(body, "filename"), found(items, body.path("parentID").asText("root")).get("idDMS").asText(), false);
        doc.put("idType", type.get("id").asText()).set("metadatas", values);
        contents.put(id, Base64.getDecoder().decode(text(body, "content")));
        if (type.has("workflow")) {
            String taskId = "T" + newId();
            tasks.put(taskId, M.createObjectNode().put("id", taskId).put("idDocument", id).put("name", "Approve " + doc.get("name").asText()).put("state", "PENDING"));
        }
        return doc;
    }

    private ObjectNode validate(ObjectNode task, ObjectNode author, JsonNode body) {
        check("PENDING".equals(task.get("state").asText()), 409, "task already " + task.get("state").asText());
        task.put("state", body.path("validated").asBoolean() ? "VALIDATED" : "REJECTED");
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

    private ObjectNode ownComment(String id, JsonNode body) {
        ObjectNode c = found(comments, id);
        check(found(users, text(body, "author")).get("login").equals(c.get("author")), 403, "only the author changes a comment");
        return c;
    }

    private ObjectNode authenticate(String header) {
        try {
            String[] cred = new String(Base64.getDecoder().decode(header.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
            check(users.containsKey(cred[0]) && cred[0].equals(cred[1]), 401, "");
            return users.get(cred[0]);
        } catch (RuntimeException e) {
            throw new Fail(401, "bad credentials");
        }
    }

    private String newId() {
        return Integer.toString(++ids);
    }

    private static <T> T found(Map<String, T> map, String id) {
        T t = map.get(id);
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
