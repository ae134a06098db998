/*
 * Opens and drives one FTP or SFTP connection, chosen by the option's class, behind the
 * IFTPService calls. openConnexion must run first: it fills either ftp, or session and sftp, and
 * clears failure. Every later operation goes through call, which refuses to run while failure
 * holds a reason and wraps IO and SFTP errors as OBFTPException. Directory operations pick the
 * protocol by which client field is set, and succeeds turns SFTP exceptions into the false results
 * FTP already returns. closeConnexion sets failure again, so calls fail until the connexion is
 * reopened.
 */
package com.drarotro.common.services.ftp;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.ftp.FTPItem;
import com.drarotro.easycapture.core.model.output.ftp.AFTPOption;
import com.drarotro.easycapture.core.model.output.ftp.FTPOption;
import com.drarotro.easycapture.core.model.output.ftp.SFTPOption;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/** FTP or SFTP (host key checked against the context's known_hosts) by the option's type. */
public class FTPService implements IFTPService {

    /**
     * Milliseconds, used for the FTP connect and default socket timeouts and for the SSH session
     * and channel connects.
     */
    private static final int TIMEOUT = 10000;

    private final AFTPOption option;
    /**
     * Path of the context's known_hosts file, resolved once here through the SFTP service factory
     * and handed to JSch on each SFTP open.
     */
    private final String knownHosts;
    private FTPClient ftp;
    private Session session;
    private ChannelSftp sftp;
    /** Why the connexion is refused or closed; null once open. */
    private String failure = "not opened";

    @Inject
    public FTPService(@Assisted AFTPOption option, @Assisted HostContext hostContext, ISFTPServiceFactory sftpServiceFactory) {
        this.option = option;
        this.knownHosts = sftpServiceFactory.create(hostContext).getKnowHostFile().getPath();
    }

    private interface Call<T> {
        T run() throws IOException, SftpException;
    }

    private interface SftpOp {
        void run() throws SftpException;
    }

    /**
     * Runs a protocol operation only on an open connexion; an IO or SFTP error becomes an
     * OBFTPException whose message starts with the host.
     */
    private <T> T call(Call<T> call) throws OBFTPException {
        if (failure != null) {
            throw new OBFTPException("Connexion failed: " + failure, null);
        }
        try {
            return call.run();
        } catch (IOException | SftpException e) {
            throw new OBFTPException(option.getHost() + ": " + e.getMessage(), e);
        }
    }

    /** SFTP throws where FTP answers false. */
    private static boolean succeeds(SftpOp op) {
        try {
            op.run();
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    @Override
    public void openConnexion() throws OBFTPException {
        try {
            if (option instanceof SFTPOption) {
                JSch jsch = new JSch();
                jsch.setKnownHosts(knownHosts);
                session = jsch.getSession(option.getLogin(), option.getHost(), option.getPort());
                session.setPassword(option.getPassword());
                // With StrictHostKeyChecking set to yes, a host missing from known_hosts, or one
                // whose key has changed, makes connect throw a JSchException instead of
                // connecting.
                session.setConfig("StrictHostKeyChecking", "yes");
                session.connect(TIMEOUT);
                sftp = (ChannelSftp) session.openChannel("sftp");
                sftp.connect(TIMEOUT);
                failure = null;
            } else {
                ftp = new FTPClient();
                ftp.setConnectTimeout(TIMEOUT);
                ftp.setDefaultTimeout(TIMEOUT);
                ftp.connect(option.getHost(), option.getPort());
                // Login is tried only after a positive connect reply; otherwise the server's reply
                // text is kept as the failure reason, so later calls throw with it.
                boolean logged = FTPReply.isPositiveCompletion(ftp.getReplyCode()) && ftp.login(option.getLogin(), option.getPassword());
                failure = logged ? null : ftp.getReplyString().trim();
                if (logged && ((FTPOption) option).isPassive()) {
                    ftp.enterLocalPassiveMode();
                }
            }
        } catch (IOException | JSchException e) {
            // An unreachable host (an IOException, directly or as the cause of a JSchException)
            // throws at once; other JSch failures are only kept in failure, so openConnexion
            // returns and later calls report them.
            if (e instanceof IOException || e.getCause() instanceof IOException) {
                throw new OBFTPException("Unable to reach " + option.getHost() + ":" + option.getPort(), e);
            }
            failure = e.getMessage();
        }
    }

    @Override
    public boolean testConnexion() throws OBFTPException {
        // A closed or failed connexion answers false rather than throwing; SFTP is probed with pwd
        // and FTP with NOOP.
        return failure == null && call(() -> sftp != null ? sftp.pwd() != null : ftp.sendNoOp());
    }

    @Override
    public void closeConnexion() {
        // Set first, so any call made after closing is refused even if the disconnects below fail.
        failure = "closed";
        if (session != null) {
            session.disconnect();
        }
        if (ftp != null && ftp.isConnected()) {
            try {
                ftp.logout();
                ftp.disconnect();
            } catch (IOException e) {
                // dropped anyway
            }
        }
    }

    @Override
    public boolean changeDirectory(String path) throws OBFTPException {
        // Only one of ftp and sftp is set after opening, so checking ftp first selects the
        // protocol; a relative path moves from the current directory.
        return call(() -> ftp != null ? ftp.changeWorkingDirectory(path) : succeeds(() -> sftp.cd(path)));
    }

    @Override
    public List<FTPItem> listChildren(boolean withFiles) throws OBFTPException {
        List<FTPItem> items = new ArrayList<>();
        call(() -> {
            if (sftp != null) {
                // SFTP modification times are in seconds, hence the factor of 1000 for Date; for
                // example, 1,000 becomes 1,000,000 ms.
                for (var e : sftp.ls(".")) {
                    items.add(new FTPItem(e.getFilename(), e.getAttrs().isDir(), e.getAttrs().getSize(), new Date(e.getAttrs().getMTime() * 1000L)));
                }
            } else {
                for (var f : ftp.listFiles()) {
                    items.add(new FTPItem(f.getName(), f.isDirectory(), f.getSize(), f.getTimestamp() == null ? null : f.getTimestamp().getTime()));
                }
                // A negative reply code after the listing is raised as an IOException, which call
                // wraps, rather than returning a partial or empty list.
                if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                    throw new IOException(ftp.getReplyString().trim());
                }
            }
            return null;
        });
        // The . and .. entries are always dropped; files are dropped unless withFiles is set,
        // which leaves only directories.
        items.removeIf(i -> i.name.equals(".") || i.name.equals("..") || !withFiles && !i.directory);
        return items;
    }

    @Override
    public boolean createDirectory(String path) throws OBFTPException {
        // An absolute path starts from the root, a relative one from the current directory. Each
        // segment is entered, or created and then entered, leaving the working directory at the
        // deepest one. For example, '/a//b' goes to '/', then 'a', then 'b', skipping the empty
        // segment.
        if (path.startsWith("/") && !changeDirectory("/")) {
            return false;
        }
        for (String dir : path.split("/")) {
            // A false from any step stops the walk with false, possibly after earlier segments
            // were already created.
            if (!dir.isEmpty() && !changeDirectory(dir)
                    && !(call(() -> ftp != null ? ftp.makeDirectory(dir) : succeeds(() -> sftp.mkdir(dir))) && changeDirectory(dir))) {
                return false;
            }
        }
        return true;
    }
}
