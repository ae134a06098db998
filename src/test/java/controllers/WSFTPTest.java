package controllers;

import akka.stream.Materializer;
import akka.stream.javadsl.Source;
import akka.util.ByteString;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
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
import play.libs.Files.TemporaryFileCreator;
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
    private AutoCloseable server;
    private String token;

    @Override
    protected GuiceApplicationBuilder configure(GuiceApplicationBuilder builder) {
        return builder.configure("capture.data.dir", tmp.getRoot().getPath());
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private Path home() throws Exception {
        return Files.createDirectories(tmp.getRoot().toPath().resolve("home"));
    }

    private static ObjectNode option(String type, int port) {
        return Json.newObject().put("type", type).put("host", "127.0.0.1").put("port", port).put("login", "test").put("password", "secret");
    }

    private Result post(String job, ObjectNode option, String breadcrumb) {
        return call("POST", "/ws/ftp/" + job, token, Json.newObject().put("breadcrumb", breadcrumb).set("ftpOption", option));
    }

    private String list(ObjectNode option, String breadcrumb) {
        return new TreeSet<>(Json.parse(Helpers.contentAsString(post("list", option, breadcrumb))).findValuesAsText("name")).toString();
    }

    private void testCreateAndList(ObjectNode option) throws Exception {
        Files.writeString(home().resolve("scan.pdf"), "pdf");
        assertEquals(200, post("test", option, "").status());
        assertEquals(200, post("item", option, "in/sub").status());
        assertEquals(200, post("item", option, "/in/sub").status());
        assertEquals("[in, scan.pdf]", list(option, ""));
        assertEquals("[sub]", list(option, "in"));
        assertEquals("[]", list(option, "missing"));
    }

    @Test
    public void ftpJobs() throws Exception {
        token = login();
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
        factory.getUserManager().save(user);
        var ftp = factory.createServer();
        ftp.start();
        server = ftp::stop;
        ObjectNode option = option("FTP", ((DefaultFtpServer) ftp).getListener("default").getPort());
        testCreateAndList(option);
        assertEquals("[sub]", list(option.put("passive", false), "in"));
        assertEquals(400, post("test", option.put("password", "wrong"), "").status());
        assertTrue(assertThrows(RuntimeException.class, () -> post("list", option, "")).getCause().getMessage().startsWith("Connexion failed: 530"));
        assertTrue(assertThrows(RuntimeException.class, () -> post("test", option.put("port", 1), "")).getCause().getMessage().startsWith("Unable to reach"));
    }

    @Test
    public void sftpNeedsTheHostKeyInKnownHosts() throws Exception {
        token = login();
        SshServer sshd = SshServer.setUpDefaultServer();
        server = sshd;
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "test".equals(user) && "secret".equals(password));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory.Builder().build()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home()));
        sshd.start();
        ObjectNode option = option("SFTP", sshd.getPort());
        Materializer materializer = instance(Materializer.class);
        assertEquals(400, post("test", option, "").status());
        String line = "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        assertEquals(200, Helpers.route(app, request("POST", "/ws/ftp/knownHosts", token).bodyMultipart(List.of(new Http.MultipartFormData.FilePart<>("file",
                "known_hosts", "text/plain", Source.single(ByteString.fromString(line)))), instance(TemporaryFileCreator.class), materializer)).status());
        assertEquals(line, Helpers.contentAsString(call("GET", "/ws/ftp/knownHosts", token, null), materializer));
        testCreateAndList(option);
        assertEquals(200, call("DELETE", "/ws/ftp/knownHosts", token, null).status());
        assertEquals(204, call("GET", "/ws/ftp/knownHosts", token, null).status());
    }
}
