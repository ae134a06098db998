package controllers;

import akka.stream.Materializer;
import akka.stream.javadsl.Source;
import akka.util.ByteString;

import com.drarotro.common.services.ftp.IFTPService;
import com.drarotro.common.services.ftp.IFTPServiceFactory;
import com.drarotro.common.services.ftp.OBFTPException;
import com.drarotro.easycapture.core.model.ftp.FTPItem;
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
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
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
import org.junit.rules.TemporaryFolder;

import play.inject.guice.GuiceApplicationBuilder;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class WSFTPTest extends OBTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FtpServer ftpServer;
    private SshServer sshd;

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
        Path home = tmp.getRoot().toPath().resolve("home");
        return Files.createDirectories(home);
    }

    private ObjectNode ftp() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        BaseUser user = new BaseUser();
        user.setName("test");
        user.setPassword("secret");
        user.setHomeDirectory(home().toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.setUserManager(users.createUserManager());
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

    private Result post(String job, String token, ObjectNode option, String breadcrumb) {
        return call("POST", "/ws/ftp/" + job, token, Json.newObject().put("breadcrumb", breadcrumb).set("ftpOption", option));
    }

    private Result setKnownHosts(String token, String content) {
        Http.MultipartFormData.FilePart<Source<ByteString, ?>> part = new Http.MultipartFormData.FilePart<>("file", "known_hosts",
                "application/octet-stream", Source.single(ByteString.fromString(content)));
        return Helpers.route(app, request("POST", "/ws/ftp/knownHosts", token)
                .bodyMultipart(List.of(part), instance(play.libs.Files.TemporaryFileCreator.class), instance(Materializer.class)));
    }

    private String hostLine(KeyPair key) {
        return "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(key.getPublic()) + "\n";
    }

    private void testListAndCreate(String token, ObjectNode option) {
        assertEquals(200, post("test", token, option, "").status());
        assertEquals(200, post("item", token, option, "in/sub").status());
        assertEquals(200, post("item", token, option, "/in/sub").status());
        JsonNode list = Json.parse(Helpers.contentAsString(post("list", token, option, "in")));
        assertEquals(1, list.size());
        assertEquals("sub", list.get(0).get("name").asText());
        assertTrue(list.get(0).get("directory").asBoolean());
        assertEquals("[]", Helpers.contentAsString(post("list", token, option, "missing")));
    }

    @Test
    public void ftpJobs() throws Exception {
        String token = login();
        ObjectNode option = ftp();
        testListAndCreate(token, option);
        Files.writeString(home().resolve("scan.pdf"), "pdf");
        JsonNode root = Json.parse(Helpers.contentAsString(post("list", token, option.put("passive", false), "")));
        assertEquals(2, root.size());
        assertEquals(400, post("test", token, option.put("password", "wrong"), "").status());
        assertFailure("Connexion failed: 530", () -> post("list", token, option, ""));
        assertFailure("Unable to reach 127.0.0.1:1", () -> post("test", token, option.put("port", 1), ""));
    }

    private static void assertFailure(String message, Runnable call) {
        try {
            call.run();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof OBFTPException && e.getCause().getMessage().startsWith(message));
        }
    }

    @Test
    public void sftpNeedsTheHostInKnownHosts() throws Exception {
        String token = login();
        ObjectNode option = sftp();
        assertEquals(204, call("GET", "/ws/ftp/knownHosts", token, null).status());
        assertEquals(400, post("test", token, option, "").status());

        String line = hostLine(sshd.getKeyPairProvider().loadKeys(null).iterator().next());
        assertEquals(200, setKnownHosts(token, line).status());
        assertEquals(line, Helpers.contentAsString(call("GET", "/ws/ftp/knownHosts", token, null), instance(Materializer.class)));
        testListAndCreate(token, option);

        assertEquals(200, call("DELETE", "/ws/ftp/knownHosts", token, null).status());
        assertEquals(204, call("GET", "/ws/ftp/knownHosts", token, null).status());
        assertEquals(400, post("test", token, option, "").status());
    }

    @Test
    public void changedHostKeyIsRefusedAndOnlyDirectoriesListed() throws Exception {
        String token = login();
        ObjectNode option = sftp();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(521);
        assertEquals(200, setKnownHosts(token, hostLine(generator.generateKeyPair())).status());
        assertEquals(400, post("test", token, option, "").status());

        setKnownHosts(token, hostLine(sshd.getKeyPairProvider().loadKeys(null).iterator().next()));
        Files.createDirectories(home().resolve("dir"));
        Files.writeString(home().resolve("file.txt"), "text");
        IFTPService service = instance(IFTPServiceFactory.class).create(Json.fromJson(option, AFTPOption.class), context());
        try {
            service.openConnexion();
            List<FTPItem> items = service.listChildren(false);
            assertEquals(1, items.size());
            assertEquals("dir", items.get(0).getName());
            assertEquals(2, service.listChildren(true).size());
            assertFalse(service.changeDirectory("file.txt"));
        } finally {
            service.closeConnexion();
        }
    }
}
