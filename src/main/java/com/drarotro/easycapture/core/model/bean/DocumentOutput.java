package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.model.connectors.output.OutputConnector;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentOutput {

    private String connectorId;
    private String connectorName;
    private String connectorType;
    private String idDMSConfig;
    private String idDMS;
    private boolean sent;
    private Date sendDate;
    private String error;

    public DocumentOutput() {
    }

    public DocumentOutput(String pConnectorId, String pConnectorName, String pConnectorType, String pIdDMSConfig) {
        connectorId = pConnectorId;
        connectorName = pConnectorName;
        connectorType = pConnectorType;
        idDMSConfig = pIdDMSConfig;
    }

    public DocumentOutput(OutputConnector pConnector) {
        this(pConnector.getIdString(), pConnector.getName(), pConnector.getClass().getSimpleName(),
                pConnector instanceof DMSConnector ? ((DMSConnector) pConnector).getDmsConfigID() : null);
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
