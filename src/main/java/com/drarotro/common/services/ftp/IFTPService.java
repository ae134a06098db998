package com.drarotro.common.services.ftp;

import com.drarotro.easycapture.core.model.ftp.FTPItem;

import java.util.List;

public interface IFTPService {

    /** Throws when the host cannot be reached; a refused login or host key leaves the connexion closed. */
    void openConnexion() throws OBFTPException;

    boolean testConnexion() throws OBFTPException;

    void closeConnexion();

    boolean changeDirectory(String path) throws OBFTPException;

    List<FTPItem> listChildren(boolean withFiles) throws OBFTPException;

    /** Creates every missing directory of the path; true when the whole path exists afterwards. */
    boolean createDirectory(String path) throws OBFTPException;
}
