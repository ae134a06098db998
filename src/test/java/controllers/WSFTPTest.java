package controllers;

import akka.stream.Materializer;
import akka.stream.javadsl.Source;
import akka.util.ByteString;

import com.drarotro.common.services.ftp.IFTPService;
import com.drarotro.common.services.ftp.IFTPServiceFactory;
import com.drarotro.easycapture.core.model.output.ftp.AFTPOption;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import play.inject.guice.GuiceApplicationBuilder;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class WSFTPTest extends OBTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FtpServer ftpServer;
    private SshServer sshd;
    private String token;

    @Override
    protected GuiceApplicationBuilder configure(GuiceApplicationBuilder builder) {
        return builder.configure("capture.data.dir", tmp.getRoot().getPath());
    }

    @After
    public void stopServers() throws Exception {
        if (ftpServer != null) {
            ftpServer.stop();
        }
        if (sshd != null) {
            sshd.stop();
        }
    }

    private Path home() throws Exception {
        return Files.createDirectories(tmp.getRoot().toPath().resolve("home"));
    }

    private ObjectNode ftp() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("test");
        user.setPassword("secret");
        user.setHomeDirectory(home().toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        ftpServer = factory.createServer();
        ftpServer.start();
        return option("FTP", ((DefaultFtpServer) ftpServer).getListener("default").getPort());
    }

    private ObjectNode sftp() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("hostkey.ser")));
        sshd.setPasswordAuthenticator((user, password, session) -> "test".equals(user) && "secret".equals(password));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory.Builder().build()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home()));
        sshd.start();
        return option("SFTP", sshd.getPort());
    }

    private static ObjectNode option(String type, int port) {
        return Json.newObject().put("type", type).put("host", "127.0.0.1").put("port", port).put("login", "test").put("password", "secret");
    }

    private Result post(String job, ObjectNode option, String breadcrumb) {
        return call("POST", "/ws/ftp/" + job, token, Json.newObject().put("breadcrumb", breadcrumb).set("ftpOption", option));
    }

    private Result setKnownHosts(String content) {
        Http.MultipartFormData.FilePart<Source<ByteString, ?>> part = new Http.MultipartFormData.FilePart<>("file", "known_hosts",
                "application/octet-stream", Source.single(ByteString.fromString(content)));
        return Helpers.route(app, request("POST", "/ws/ftp/knownHosts", token)
                .bodyMultipart(List.of(part), instance(play.libs.Files.TemporaryFileCreator.class), instance(Materializer.class)));
    }

    private String hostLine(KeyPair key) {
        return "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(key.getPublic()) + "\n";
    }

    private void testListAndCreate(ObjectNode option) {
        assertEquals(200, post("test", option, "").status());
        assertEquals(200, post("item", option, "in/sub").status());
        assertEquals(200, post("item", option, "/in/sub").status());
        JsonNode list = Json.parse(Helpers.contentAsString(post("list", option, "in")));
        assertEquals(1, list.size());
        assertEquals("sub", list.get(0).get("name").asText());
        assertEquals("[]", Helpers.contentAsString(post("list", option, "missing")));
    }

    private static void assertFailure(String message, ThrowingRunnable call) {
        assertTrue(assertThrows(RuntimeException.class, call).getCause().getMessage().startsWith(message));
    }

    @Test
    public void ftpJobs() throws Exception {
        token = login();
        ObjectNode option = ftp();
        testListAndCreate(option);
        Files.writeString(home().resolve("scan.pdf"), "pdf");
        assertEquals(2, Json.parse(Helpers.contentAsString(post("list", option.put("passive", false), ""))).size());
        IFTPService service = instance(IFTPServiceFactory.class).create(Json.fromJson(option, AFTPOption.class), context());
        service.openConnexion();
        assertEquals(1, service.listChildren(false).size());
        service.closeConnexion();
        assertEquals(400, post("test", option.put("password", "wrong"), "").status());
        assertFailure("Connexion failed: 530", () -> post("list", option, ""));
        assertFailure("Unable to reach 127.0.0.1:1", () -> post("test", option.put("port", 1), ""));
    }

    @Test
    public void sftpNeedsTheHostKeyInKnownHosts() throws Exception {
        token = login();
        ObjectNode option = sftp();
        assertEquals(204, call("GET", "/ws/ftp/knownHosts", token, null).status());
        assertEquals(400, post("test", option, "").status());
        assertEquals(200, setKnownHosts(hostLine(KeyPairGenerator.getInstance("EC").generateKeyPair())).status());
        assertEquals(400, post("test", option, "").status());

        String line = hostLine(sshd.getKeyPairProvider().loadKeys(null).iterator().next());
        setKnownHosts(line);
        assertEquals(line, Helpers.contentAsString(call("GET", "/ws/ftp/knownHosts", token, null), instance(Materializer.class)));
        testListAndCreate(option);

        assertEquals(200, call("DELETE", "/ws/ftp/knownHosts", token, null).status());
        assertEquals(204, call("GET", "/ws/ftp/knownHosts", token, null).status());
    }
}
