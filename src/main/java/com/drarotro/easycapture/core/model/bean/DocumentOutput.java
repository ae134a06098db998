/*
 * Records one document's send through one output connector: which connector, whether the send
 * succeeded, the error text and when it last succeeded. Unknown JSON properties are skipped on
 * reading.
 */
package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.model.connectors.output.OutputConnector;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentOutput {

    private String connectorId, connectorName, connectorType, idDMSConfig, idDMS, error;
    private boolean sent;
    private Date sendDate;

    public DocumentOutput() {
    }

    public DocumentOutput(OutputConnector connector) {
        connectorId = connector.getIdString();
        connectorName = connector.getName();
        // Uses the runtime class's simple name, so each connector subclass gives its own type
        // string.
        connectorType = connector.getClass().getSimpleName();
        // Only DMSConnector instances set a config id here; others leave it null.
        idDMSConfig = connector instanceof DMSConnector dms ? dms.getDmsConfigID() : null;
    }

    /** Records a send: sent when there is no error. */
    public void done(String pError) {
        // A null error means success, which also clears any previous error. A failure clears sent
        // and stores the error but keeps sendDate, so after a success then a failure the date
        // still shows the earlier success.
        sent = pError == null;
        error = pError;
        sendDate = sent ? new Date() : sendDate;
    }

    public String getConnectorId() { return connectorId; }
    public void setConnectorId(String p) { connectorId = p; }
    public String getConnectorName() { return connectorName; }
    public void setConnectorName(String p) { connectorName = p; }
    public String getConnectorType() { return connectorType; }
    public void setConnectorType(String p) { connectorType = p; }
    public String getIdDMSConfig() { return idDMSConfig; }
    public void setIdDMSConfig(String p) { idDMSConfig = p; }
    public String getIdDMS() { return idDMS; }
    public void setIdDMS(String p) { idDMS = p; }
    public boolean isSent() { return sent; }
    public void setSent(boolean p) { sent = p; }
    public Date getSendDate() { return sendDate; }
    public void setSendDate(Date p) { sendDate = p; }
    public String getError() { return error; }
    public void setError(String p) { error = p; }
}
