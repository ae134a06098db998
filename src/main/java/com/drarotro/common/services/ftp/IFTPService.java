/*
 * Operations a caller runs on a remote file server: open, test, close, then move, list and create
 * directories.
 */
package com.drarotro.common.services.ftp;

import com.drarotro.easycapture.core.model.ftp.FTPItem;

import java.util.List;

public interface IFTPService {

    void openConnexion() throws OBFTPException;

    boolean testConnexion() throws OBFTPException;

    void closeConnexion();

    boolean changeDirectory(String path) throws OBFTPException;

    List<FTPItem> listChildren(boolean withFiles) throws OBFTPException;

    boolean createDirectory(String path) throws OBFTPException;
}
