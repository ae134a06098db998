package com.drarotro.easycapture.core.actors.commands;

import com.drarotro.easycapture.core.actors.CaptureEnvironment;

/**
 * A message of the capture actor, which runs it on receipt.
 */
public interface OBCommand {

    void execute(CaptureEnvironment environment) throws Exception;
}
