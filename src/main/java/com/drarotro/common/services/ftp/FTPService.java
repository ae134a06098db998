package com.drarotro.common.services.ftp;

import com.drarotro.common.utils.OBLogger;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/** FTP (commons-net) or SFTP (JSch, strict host key checking against the context's known_hosts) by the option's type. */
public class FTPService implements IFTPService {

    private static final OBLogger LOGGER = new OBLogger(FTPService.class);
    private static final int TIMEOUT = 10000;

    private final AFTPOption option;
    private final HostContext hostContext;
    private final ISFTPServiceFactory sftpServiceFactory;
    private FTPClient ftp;
    private Session session;
    private ChannelSftp sftp;
    private String failure = "not opened";

    @Inject
    public FTPService(@Assisted AFTPOption option, @Assisted HostContext hostContext, ISFTPServiceFactory sftpServiceFactory) {
        this.option = option;
        this.hostContext = hostContext;
        this.sftpServiceFactory = sftpServiceFactory;
    }

    private interface Call<T> {
        T run() throws IOException, SftpException;
    }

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

    private OBFTPException unreachable(Exception e) {
        return new OBFTPException("Unable to reach " + option.getHost() + ":" + option.getPort(), e);
    }

    private void refused(String reason) {
        failure = reason;
        LOGGER.warn(hostContext, "Connexion to " + option.getHost() + ":" + option.getPort() + " refused: " + reason);
    }

    @Override
    public void openConnexion() throws OBFTPException {
        if (option instanceof SFTPOption) {
            File knowHosts = sftpServiceFactory.create(hostContext).getKnowHostFile();
            try {
                JSch jsch = new JSch();
                if (knowHosts.exists()) {
                    jsch.setKnownHosts(knowHosts.getPath());
                }
                session = jsch.getSession(option.getLogin(), option.getHost(), option.getPort());
                session.setPassword(option.getPassword());
                session.setConfig("StrictHostKeyChecking", "yes");
                session.connect(TIMEOUT);
                sftp = (ChannelSftp) session.openChannel("sftp");
                sftp.connect(TIMEOUT);
                failure = null;
            } catch (JSchException e) {
                if (e.getCause() instanceof IOException) {
                    throw unreachable(e);
                }
                refused(e.getMessage());
            }
            return;
        }
        ftp = new FTPClient();
        ftp.setConnectTimeout(TIMEOUT);
        ftp.setDefaultTimeout(TIMEOUT);
        try {
            ftp.connect(option.getHost(), option.getPort());
        } catch (IOException e) {
            throw unreachable(e);
        }
        try {
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(option.getLogin(), option.getPassword())) {
                refused(ftp.getReplyString().trim());
                return;
            }
            if (((FTPOption) option).isPassive()) {
                ftp.enterLocalPassiveMode();
            }
            failure = null;
        } catch (IOException e) {
            throw unreachable(e);
        }
    }

    @Override
    public boolean testConnexion() throws OBFTPException {
        return failure == null && call(() -> sftp != null ? sftp.pwd() != null : ftp.sendNoOp());
    }

    @Override
    public void closeConnexion() {
        failure = "closed";
        if (sftp != null) {
            sftp.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
        if (ftp != null && ftp.isConnected()) {
            try {
                ftp.logout();
                ftp.disconnect();
            } catch (IOException e) {
                // the connexion is dropped either way
            }
        }
    }

    @Override
    public boolean changeDirectory(String path) throws OBFTPException {
        return onPath(path, p -> ftp.changeWorkingDirectory(p), p -> sftp.cd(p));
    }

    @Override
    public List<FTPItem> listChildren(boolean withFiles) throws OBFTPException {
        List<FTPItem> items = call(() -> {
            List<FTPItem> list = new ArrayList<>();
            if (sftp != null) {
                for (ChannelSftp.LsEntry e : sftp.ls(".")) {
                    list.add(new FTPItem(e.getFilename(), e.getAttrs().isDir(), e.getAttrs().getSize(), new Date(e.getAttrs().getMTime() * 1000L)));
                }
                return list;
            }
            for (FTPFile f : ftp.listFiles()) {
                if (f != null) {
                    list.add(new FTPItem(f.getName(), f.isDirectory(), f.getSize(), f.getTimestamp() == null ? null : f.getTimestamp().getTime()));
                }
            }
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new IOException(ftp.getReplyString().trim());
            }
            return list;
        });
        items.removeIf(i -> i.getName().equals(".") || i.getName().equals("..") || !withFiles && !i.isDirectory());
        return items;
    }

    @Override
    public boolean createDirectory(String path) throws OBFTPException {
        if (path.startsWith("/") && !changeDirectory("/")) {
            return false;
        }
        for (String dir : path.split("/")) {
            if (!dir.isEmpty() && !changeDirectory(dir) && !(onPath(dir, p -> ftp.makeDirectory(p), p -> sftp.mkdir(p)) && changeDirectory(dir))) {
                return false;
            }
        }
        return true;
    }

    private interface FtpOp {
        boolean run(String path) throws IOException;
    }

    private interface SftpOp {
        void run(String path) throws SftpException;
    }

    private boolean onPath(String path, FtpOp ftpOp, SftpOp sftpOp) throws OBFTPException {
        return call(() -> {
            if (ftp != null) {
                return ftpOp.run(path);
            }
            try {
                sftpOp.run(path);
                return true;
            } catch (SftpException e) {
                return false;
            }
        });
    }
}
