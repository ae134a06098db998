package com.drarotro.easycapture.core.model.scripts;

/** Parameters of a script computing a label. */
public class ScriptLabelParameters extends ScriptParameters {
}
