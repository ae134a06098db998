/*
 * Marks SFTP settings; its only effect is the default port 22 from AFTPOption.
 */
package com.drarotro.easycapture.core.model.output.ftp;

public class SFTPOption extends AFTPOption {
}
