/*
 * Builds and stores templates in MongoDB. It creates each document type's generic template on
 * first request, saves index zones per buyer and third party, and turns DMS metadata into index
 * extractors. It also reports on the host context's template progression indicator. Static helpers
 * create DAOs for the templates and zones collections from just a host context.
 */
package com.drarotro.easycapture.core.template;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;

import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.common.utils.ProgressionIndicatorType;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.AOBRegex;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataValue;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.List;
import java.util.regex.Pattern;

import play.libs.Json;

public class TemplateLoader implements ITemplateLoader {

    private final HostContext hostContext;

    @Inject
    public TemplateLoader(@Assisted HostContext hostContext) {
        this.hostContext = hostContext;
    }

    public static MongoDAO<Template> templates(HostContext hostContext) {
        return new MongoDAO<>(hostContext, "templates", Template.class) {
        };
    }

    public static MongoDAO<ZoneIndexCustomization> zones(HostContext hostContext) {
        return new MongoDAO<>(hostContext, "zoneIndexCustomizations", ZoneIndexCustomization.class) {
        };
    }

    @Override
    public Template loadDefaultIndexesGenericTemplateByType(String documentType) {
        String type = documentType == null ? "invoice" : documentType;
        var templates = templates(hostContext);
        // Locking on the class makes find-then-create one step within this JVM, so parallel first
        // requests for a type do not each save a generic template.
        synchronized (TemplateLoader.class) {
            Template template = templates.findOne(and(eq("documentType", type), eq("generic", true)));
            if (template != null) {
                return template;
            }
            var stored = new MongoDAO<>(hostContext, "documentTypes", DocumentType.class) {
            }.getById(type);
            // The classpath file is opened only when no stored document type exists; a stored type
            // takes precedence.
            var in = stored != null ? null : TemplateLoader.class.getResourceAsStream("/templates/" + type + ".json");
            if (stored == null && in == null) {
                return null;
            }
            template = stored != null ? new Template(stored.getName(), stored.getIndexes()) : Json.fromJson(Json.parse(in), Template.class);
            template.setDocumentType(type);
            template.setGeneric(true);
            // The first save supplies the new record's ID, which becomes its own parentID; the
            // second save stores that parentID.
            template.setParentID(templates.save(template).getIdString());
            return templates.save(template);
        }
    }

    @Override
    public void SetIndexZoneParamsForIndex(OBUser user, String templateID, ZoneIndexCustomization[] customizedZones, String buyerID, String thirdPartID)
            throws OBException {
        if (templates(hostContext).findOne(eq("parentID", templateID)) == null) {
            throw new OBException("Unknown template: " + templateID);
        }
        var zones = zones(hostContext);
        for (ZoneIndexCustomization zone : customizedZones) {
            // A null buyer or third-party ID matches records where that field is null or missing.
            // Each scope is therefore replaced separately. If two entries target the same index,
            // the later one deletes what the earlier saved, so the last one wins.
            zones.deleteMany(and(eq("templateID", templateID), eq("buyerID", buyerID), eq("thirdPartID", thirdPartID), eq("indexID", zone.getIndexID())));
            if (zone.getRectangle() != null) {
                // Clearing the ID makes the save insert a new record. The caller's zone objects
                // are modified.
                zone.setId(null);
                zone.setTemplateID(templateID);
                zone.setBuyerID(buyerID);
                zone.setThirdPartID(thirdPartID);
                zones.save(zone);
            }
        }
    }

    @Override
    public boolean forceProgressionToResetFromUser(String tokenUserID) {
        ProgressionIndicator indicator = hostContext.getProgressionIndicatorFromType(ProgressionIndicatorType.Template);
        indicator.resetFromUser(tokenUserID);
        // Example: 5 done out of 5 to do returns true.
        return indicator.getDone() >= indicator.getToDo();
    }

    @Override
    public void forceResetIndexUpdateLedger() {
        forceProgressionToResetFromUser(ProgressionIndicator.TOTAL_RESET);
    }

    @Override
    public DMSTypeBind addExtractorsFromDMSType(DMSType dmsType, DocumentType documentType) {
        DMSTypeBind bind = new DMSTypeBind(null, dmsType);
        for (var m : dmsType.getMetadatas()) {
            // Type names are compared exactly; anything other than DATE or NUMBER, including null,
            // becomes TEXT.
            DocIndexType type = "DATE".equals(m.getType()) ? DocIndexType.DATE : "NUMBER".equals(m.getType()) ? DocIndexType.AMOUNT : DocIndexType.TEXT;
            // The regex matches a line made of the quoted metadata name, an optional colon or
            // equals sign, and the value. For example, Total: 42 captures 42 for the name Total.
            // Quoting keeps regex characters in a name literal.
            documentType.getIndexes().add(new DocIndexExtractorImpl(m.getId(), m.getName(), type, DocIndexExtractorImpl.LIMIT_POSITION.FIRST_MATCH,
                    List.of(new AOBRegex("^\\s*" + Pattern.quote(m.getName()) + "\\s*[:=]?\\s*(.+)$"))));
            // Each metadata ID is bound to the value path index.<name>. The document type is
            // changed in place but not saved here.
            bind.getBinds().add(new DMSMetadataValue(m.getId(), "index." + m.getName()));
        }
        return bind;
    }
}
