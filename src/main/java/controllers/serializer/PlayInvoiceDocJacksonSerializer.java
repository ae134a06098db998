/*
 * Writes a PlayInvoiceDoc as one flat JSON object with a fixed key order. Most keys come from the
 * wrapped bean returned by getBean(). Indexes, buyer, third party, template, page rectangles, send
 * status, DMS id and account entries come from the document itself. Scalars are written directly,
 * while nested values go through writeObjectField and therefore through the generator's codec and
 * any serializers registered on it.
 */
package controllers.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import models.invoice.PlayInvoiceDoc;

public class PlayInvoiceDocJacksonSerializer extends StdSerializer<PlayInvoiceDoc> {


    public PlayInvoiceDocJacksonSerializer(Class<PlayInvoiceDoc> t) {
        super(t);
    }


    @Override
    public void serialize(PlayInvoiceDoc value, JsonGenerator jgen, com.fasterxml.jackson.databind.SerializerProvider provider) throws IOException {
        if (value == null) {
            jgen.writeNull();
        } else {
            jgen.writeStartObject();
            // getBean() must not return null, and getState() and getDocumentOutputs() are
            // dereferenced further down, so a null in any of them ends in a NullPointerException
            // partway through the object.
            jgen.writeStringField("id", value.getBean().getIdString());
            jgen.writeBooleanField("isDuplicated", value.getBean().isDuplicated());
            jgen.writeObjectField("duplicatedId", value.getBean().getDuplicatedId());
            jgen.writeNumberField("nbPage", value.getBean().getNbPage());
            jgen.writeNumberField("pageOffset", value.getBean().getPageOffset());
            jgen.writeNumberField("documentNumber", value.getBean().getDocumentNumber());
            jgen.writeStringField("filename", value.getBean().getFilename());
            // The state enum is written by name() rather than through the codec, so Jackson
            // annotations on that enum do not change this string.
            jgen.writeStringField("state", value.getBean().getState().name());
            // The same getDocumentType() value appears again under "documentType" below, so
            // clients can read either key.
            jgen.writeStringField("type", value.getBean().getDocumentType());
            jgen.writeStringField("userEditing", value.getBean().getUserEditingID());
            jgen.writeObjectField("outputs", value.getBean().getDocumentOutputs().getOutputs());
            jgen.writeObjectField("creation", value.getBean().getCreation());
            jgen.writeObjectField("lastStageDone", value.getBean().getLastStageDone());
            jgen.writeObjectField("flatDocumentIndexes", value.getFlatDocumentIndexes());
            jgen.writeObjectField("buyer", value.getBuyer());
            jgen.writeObjectField("thirdPart", value.getThirdPart());
            jgen.writeObjectField("detectedThirdPart", value.getBean().getDetectedThirdPart());
            jgen.writeObjectField("sharedThirdPart", value.getBean().getSharedThirdPart());
            jgen.writeObjectField("template", value.getTemplate());
            jgen.writeStringField("templateID", value.getBean().getTemplateID());
            jgen.writeObjectField("documentRectangle", value.getDocumentSize());
            jgen.writeObjectField("documentPagesRectangle", value.getDocumentPagesRectangles());
            // The send flag comes from the document, not the bean, and unlike isDuplicated it goes
            // through writeObjectField.
            jgen.writeObjectField("isSendSuccess", value.isSendSuccess());
            jgen.writeObjectField("isLicenceCount", value.getBean().getAlreadyInLicenceCount());
            jgen.writeObjectField("idDMS", value.getIdDMS());
            jgen.writeObjectField("accountEntries", value.getAccountEntries());
            jgen.writeStringField("documentType", value.getBean().getDocumentType());
            jgen.writeObjectField("lockedObjects", value.getBean().getLockedObjects());
            jgen.writeObjectField("suggestedIndexTemplate", value.getBean().getSuggestedIndexTemplate());
            jgen.writeEndObject();
        }
    }

}
