package com.drarotro.easycapture.core.services.dms;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import play.libs.Json;

/**
 * The JSON-over-HTTP protocol of a DMS, under <url>/api/, with HTTP Basic credentials of a DMS user:
 * <pre>
 * GET ping -> the user {login,fullName}, or 401;  GET users -> [user]
 * GET types | types/{id} -> {id,nameType,metadatas:[{id,name,type,required,idList}]}
 * GET folders/{id}/items -> [{idDMS,name,parentID,folder,idType}] (the root folder is "root")
 * POST folders {parentID,name} -> 201 item;  PUT items/{id} {name};  DELETE items/{id}
 * POST documents {idType,parentID,filename,content(base64),metadatas:[{idMetadata,value}]} -> 201 item
 * GET documents/{id}/content -> the file;  GET documents/{id}/comments -> [comment]
 * POST documents/{id}/comments {text,author,idTask} -> 201 comment {id,text,author,authorName,date,idTask}
 * PUT comments/{id} {text,author};  DELETE comments/{id} {author} (403 unless author wrote it)
 * GET workflows -> [{id,name,tasks:[{id,idDocument,name,state}]}]
 * POST tasks/{id}/validate {author,validated,comment} -> the task (state VALIDATED or REJECTED)
 * GET lists -> [{id,name,values}];  PUT lists/{id} {values}
 * </pre>
 */
public class DMSClient {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final String baseUrl, authorization;

    public DMSClient(String url, String login, String password) {
        baseUrl = String.valueOf(url).replaceAll("/+$", "") + "/api/";
        authorization = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public JsonNode get(String path) throws OBDMSException {
        return send("GET", path, null);
    }

    /** Sends the body as JSON; the DMS's answer, an empty object when it has none. */
    public JsonNode send(String method, String path, Object body) throws OBDMSException {
        byte[] answer = download(method, path, body == null ? null : Json.toJson(body).toString());
        return answer.length == 0 ? Json.newObject() : Json.parse(answer);
    }

    public byte[] download(String method, String path, String json) throws OBDMSException {
        HttpResponse<byte[]> response;
        try {
            response = HTTP.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofMinutes(1)).header("Authorization", authorization)
                    .header("Content-Type", "application/json")
                    .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            throw new OBDMSException("DMS " + baseUrl + " unreachable: " + e.getMessage(), 0, e);
        }
        if (response.statusCode() / 100 != 2) {
            throw new OBDMSException("DMS " + method + " " + path + " answered " + response.statusCode() + ": "
                    + new String(response.body(), StandardCharsets.UTF_8), response.statusCode(), null);
        }
        return response.body();
    }
}
