/*
 * Exposes web endpoints that test and browse FTP servers and manage the SFTP known-hosts file for
 * the current host context, all under bearer-token authentication. The FTP endpoints read a JSON
 * body whose "ftpOption" is mapped to an AFTPOption and handed, with the request's HostContext, to
 * the FTP factory for a fresh IFTPService. Each then opens the connection, runs one operation and
 * closes it in a finally block, holding any OBFTPException until the close has run and rethrowing
 * it after. The known-hosts endpoints build an SFTP service per request and upload, delete or
 * download the file through it.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.services.ftp.IFTPService;
import com.drarotro.common.services.ftp.IFTPServiceFactory;
import com.drarotro.common.services.ftp.ISFTPServiceFactory;
import com.drarotro.common.services.ftp.OBFTPException;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.ftp.FTPItem;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.ftp.AFTPOption;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import play.libs.Files;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

public class WSFTP extends Controller {

    /**
     * The SFTP factory serves only the known-hosts endpoints, and the FTP factory serves only the
     * connection endpoints; logs and translated messages are used only when a known-hosts file is
     * uploaded.
     */
    private final ISFTPServiceFactory sftpServiceFactory;
    private final IFTPServiceFactory ftpServiceFactory;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;

    @Inject
    public WSFTP(ISFTPServiceFactory sftpServiceFactory,
            ILogServiceFactory logServiceFactory, 
            IFTPServiceFactory ftpServiceFactory,
            IMessagesI18nFactory messagesI18nFactory) {

        this.sftpServiceFactory = sftpServiceFactory;
        this.ftpServiceFactory = ftpServiceFactory;
        this.logServiceFactory = logServiceFactory;
        this.messagesI18nFactory = messagesI18nFactory;
    }

    //<editor-fold defaultstate="collapsed" desc="FTP managing">
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result testFTPConnexion(Http.Request request) throws OBFTPException {
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        // A request with no user attribute gets a 500 before the body is read.
        if (user == null) {
            return internalServerError();
        }

        JsonNode json = request.body().asJson();

        if (json == null || json.get("ftpOption") == null) {
            return badRequest("Missing parameter [ftpOption]");
        }

        AFTPOption ftpOption = Json.fromJson(json.get("ftpOption"), AFTPOption.class);
        IFTPService service = ftpServiceFactory.create(ftpOption, obContext);

        boolean connexionOk = false;

        // The exception is held rather than thrown at once so closeConnexion in the finally block
        // runs first, even when openConnexion itself fails.
        OBFTPException exception = null;

        try {
            service.openConnexion();
            connexionOk = service.testConnexion();
        } catch (OBFTPException e) {
            exception = e;
        } finally {
            service.closeConnexion();
        }

        if (exception != null) {
            throw exception;
        }

        // A test that returns false without throwing gives 400 "Connexion failed", while a thrown
        // OBFTPException leaves the method instead.
        return (connexionOk) ? ok() : badRequest("Connexion failed");
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getContentList(Http.Request request) throws OBFTPException {
        HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        JsonNode json = request.body().asJson();

        if (json == null || json.get("ftpOption") == null) {
            return badRequest("Missing parameter [ftpOption]");
        }

        AFTPOption ftpOption = Json.fromJson(json.get("ftpOption"), AFTPOption.class);

        // A second guard for an ftpOption that is present in the body but maps to no object, such
        // as a JSON null value.
        if (ftpOption == null) {
            return badRequest("Missing parameter [ftpOption]");
        }
        // Breadcrumb is optional; when absent it becomes "", and the listing is of the directory
        // the connection starts in.
        String breadcrumb = (json.get("breadcrumb") != null)
                ? json.get("breadcrumb").asText() : "";

        IFTPService service = ftpServiceFactory.create(ftpOption, obContext);

        OBFTPException exception = null;
        // Starts empty, so if changeDirectory returns false the response is 200 with [] rather
        // than an error.
        List<FTPItem> children = new ArrayList<>();
        try {
            service.openConnexion();
            // The empty check short-circuits, so changeDirectory is never called for "", and a
            // false result from it skips listChildren.
            if (breadcrumb.isEmpty() || service.changeDirectory(breadcrumb)) {
                children = service.listChildren(true);
            }

        } catch (OBFTPException e) {
            exception = e;
        } finally {
            service.closeConnexion();
        }
        if (exception != null) {
            throw exception;
        }

        return ok(Json.toJson(children));
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result editItem(Http.Request request) throws OBFTPException {
        HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        JsonNode json = request.body().asJson();

        if (json == null || json.get("ftpOption") == null) {
            return badRequest("Missing parameter [ftpOption]");
        }
        // Unlike listing, creating a directory needs a non-empty breadcrumb, which is used as the
        // path to create.
        if (json.get("breadcrumb") == null || json.get("breadcrumb").asText().isEmpty()) {
            return badRequest("Missing parameter [breadcrumb]");
        }

        AFTPOption ftpOption = Json.fromJson(json.get("ftpOption"), AFTPOption.class);

        String breadcrumb = json.get("breadcrumb").asText();

        IFTPService service = ftpServiceFactory.create(ftpOption, obContext);

        OBFTPException exception = null;
        boolean result = false;
        try {
            service.openConnexion();
            // The breadcrumb names the directory to create; a false result becomes a 500 at the
            // end, while a thrown OBFTPException is rethrown after the close.
            result = service.createDirectory(breadcrumb);
        } catch (OBFTPException e) {
            exception = e;
        } finally {
            service.closeConnexion();
        }
        if (exception != null) {
            throw exception;
        }

        return (result) ? ok() : internalServerError();

    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Known hosts">
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result setKnowHosts(Http.Request request) throws IOException {
        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);
        // Null when the body is not multipart form data, which the next check turns into 400.
        Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();
        Map<String, String[]> params;

        if (body == null) {
            return badRequest("Missing parameters");
        }
        params = body.asFormUrlEncoded();
        Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart;
        File importFile;

        // Form fields must parse and at least one file must be attached; only the first file is
        // used and the form fields are not read further.
        if (params == null || body.getFiles() == null || body.getFiles().isEmpty()) {
            return badRequest("Missing parameters");
        }
        filePart = body.getFiles().get(0);
        // The upload goes through a local temp file, which the finally block deletes whether the
        // copy or the save succeeds or throws.
        importFile = OBFileUtil.createFileInTempFolder("know_hosts", "");
        try {
            // Copies with replace set to true, overwriting the temp file just created.
            filePart.getRef().copyTo(importFile, true);

            this.sftpServiceFactory.create(context).saveKnowHostFile(importFile);
        } finally {
            importFile.delete();
        }

        // Reached only when copy and save did not throw, so a failed import leaves no log entry;
        // the entry has action UPDATE, topic APPLICATION, an empty field and the caller's login.
        this.logServiceFactory.create(context).sendAddLog(new Log(this.messagesI18nFactory.create(context).getMessage("log.message.change.standard.input"), Log.ACTION.UPDATE, Log.TOPIC.APPLICATION, "", user.getLogin()));

        return ok();
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteKnowHostsFile(Http.Request request) {

        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);

        // Returns 200 without checking any outcome of the delete.
        this.sftpServiceFactory.create(context).deleteKnowHostFile();

        return ok();
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getKnowHosts(Http.Request request) {
        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        File knowHostFile = this.sftpServiceFactory.create(context).getKnowHostFile();
        // A null file or one missing on disk gives 204 No Content rather than 404.
        if (knowHostFile == null || !knowHostFile.exists()) {
            return noContent();
        }
        // Served as a binary attachment whose download name is always known_hosts.
        Result result = ok(knowHostFile).as("application/octet-stream");
        return result.withHeader("Content-disposition", "attachment; filename=known_hosts");
    }
    //</editor-fold>
}
