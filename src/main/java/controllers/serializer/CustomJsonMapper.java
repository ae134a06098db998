/*
 * Builds one Jackson ObjectMapper with case-insensitive property matching, Scala support, custom
 * serializers for Value, PlayInvoiceDoc, ObjectId and MongoIterable, and a custom deserializer for
 * IndexUpdateMessage. It then publishes that mapper as Play's global mapper through
 * Json.setObjectMapper. All the work happens in the constructor, so the rules take effect when an
 * instance is created, and each new instance replaces the mapper that Play's Json helpers use.
 */
package controllers.serializer;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.module.scala.DefaultScalaModule;
import com.mongodb.client.MongoIterable;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessage;
import com.drarotro.easycapture.core.model.docData.Value;

import models.invoice.PlayInvoiceDoc;

import org.bson.types.ObjectId;

import play.libs.Json;

public class CustomJsonMapper {

    protected CustomJsonMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Lets incoming property names bind whatever their case, so "FileName" and "filename"
        // reach the same property.
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        mapper.registerModule(new DefaultScalaModule());
        final SimpleModule moduleValue = new SimpleModule("ValueEsaycaptureWebServiceSerializer", Version.unknownVersion());
        moduleValue.addSerializer(new ValueJacksonSerializer(Value.class));
        mapper.registerModule(moduleValue);
        final SimpleModule modulePlayInvoiceDoc = new SimpleModule("modulePlayInvoiceDocEsaycaptureWebServiceSerializer", Version.unknownVersion());
        modulePlayInvoiceDoc.addSerializer(new PlayInvoiceDocJacksonSerializer(PlayInvoiceDoc.class));
        mapper.registerModule(modulePlayInvoiceDoc);
        final SimpleModule moduleObjectIDSerializer = new SimpleModule("moduleObjectIDEasycaptureWebServiceSerializer", Version.unknownVersion());
        final ObjectIDSerializer objectIDSerializer = new ObjectIDSerializer(ObjectId.class);
        moduleObjectIDSerializer.addSerializer(objectIDSerializer);
        // The same ObjectIDSerializer instance is also handed to the modifier, which swaps it in
        // wherever Jackson would otherwise build a bean serializer for ObjectId.
        moduleObjectIDSerializer.setSerializerModifier(new ObjectIDSerializerModifier(objectIDSerializer));
        mapper.registerModule(moduleObjectIDSerializer);
        final SimpleModule moduleAggregateIterableSerializer = new SimpleModule("moduleAggregateIterableEsaycaptureWebServiceSerializer", Version.unknownVersion());
        // Registered against the MongoIterable interface, so Jackson uses it for any implementing
        // class it serializes.
        moduleAggregateIterableSerializer.addSerializer(new MongoIterableSerializer(MongoIterable.class));
        mapper.registerModule(moduleAggregateIterableSerializer);

        final SimpleModule moduleIndexUpdateMessageDeserializer = new SimpleModule("moduleIndexUpdateMessageDeserializer", Version.unknownVersion());
        moduleIndexUpdateMessageDeserializer.addDeserializer(IndexUpdateMessage.class, new UpdateIndexMessageDeserializer(IndexUpdateMessage.class));
        mapper.registerModule(moduleIndexUpdateMessageDeserializer);

        // Comes last so the mapper is fully configured before Play starts using it.
        Json.setObjectMapper(mapper);
    }

}
