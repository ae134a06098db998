/*
 * Label scripts receive only the inherited user login.
 */
package com.drarotro.easycapture.core.model.scripts;

public class ScriptLabelParameters extends ScriptParameters {
}
