package com.drarotro.easycapture.core.services.dms;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import play.libs.Json;

/**
 * The JSON-over-HTTP protocol of a DMS, under <url>/api/, with HTTP Basic credentials of a DMS account:
 * <pre>
 * GET  ping                                     the account's login
 * POST auth {login,password}                    the user {login,fullName} or 401
 * GET  users                                    [{login,fullName}]
 * GET  types | types/{id}                       {id,nameType,metadatas:[{id,name,type,required,idList}]}
 * GET  folders/{id} | folders/{id}/items        {idDMS,name,parentID,folder,idType} ("root" is the root)
 * POST folders {parentID,name} -> 201 item;     PUT items/{id} {name};   DELETE items/{id}
 * POST documents {idType,parentID,filename,content(base64),metadatas:[{idMetadata,value}]} -> 201 item
 * GET  documents/{id}/content                   the file
 * GET  documents/{id}/comments | POST documents/{id}/comments {text,author,idTask} -> 201 {id,text,author,authorName,date,idTask}
 * PUT  comments/{id} {text,author};  DELETE comments/{id}?author=   (403 unless author wrote it)
 * GET  workflows                                [{id,name,tasks:[{id,idDocument,name,state}]}]
 * POST tasks/{id}/validate {author,validated,comment} -> the task (state VALIDATED or REJECTED)
 * GET  lists                                    [{id,name,values}];  PUT lists/{id} {values}
 * </pre>
 */
public class DMSClient {

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final String baseUrl;
    private final String authorization;

    public DMSClient(String url, String login, String password) {
        baseUrl = String.valueOf(url).replaceAll("/+$", "") + "/api/";
        authorization = "Basic " + Base64.getEncoder().encodeToString((Objects.toString(login, "") + ":" + Objects.toString(password, "")).getBytes(StandardCharsets.UTF_8));
    }

    public JsonNode get(String path) throws OBDMSException {
        return Json.parse(download(path));
    }

    public <T> List<T> list(String path, Class<T> type) throws OBDMSException {
        List<T> result = new ArrayList<>();
        get(path).forEach(n -> result.add(Json.fromJson(n, type)));
        return result;
    }

    public byte[] download(String path) throws OBDMSException {
        return send("GET", path, null);
    }

    /** Sends the body as JSON; the DMS's answer, or null when it has none. */
    public JsonNode send(String method, String path, Object body) throws OBDMSException {
        byte[] answer = send(method, path, body == null ? null : Json.toJson(body).toString());
        return answer.length == 0 ? null : Json.parse(answer);
    }

    private byte[] send(String method, String path, String json) throws OBDMSException {
        HttpResponse<byte[]> response;
        try {
            response = HTTP.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofMinutes(1)).header("Authorization", authorization)
                    .header("Content-Type", "application/json")
                    .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new OBDMSException("DMS " + baseUrl + " unreachable: " + e.getMessage(), 0, e);
        }
        if (response.statusCode() / 100 != 2) {
            throw new OBDMSException("DMS " + method + " " + path + " answered " + response.statusCode() + ": "
                    + new String(response.body(), StandardCharsets.UTF_8), response.statusCode(), null);
        }
        return response.body();
    }
}
