/*
 * Jackson serializer that writes a BSON ObjectId as one JSON string instead of an object of its
 * parts. The class handed to the constructor is passed on to StdSerializer.
 */
package controllers.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.bson.types.ObjectId;

/**
 * Writes an ObjectId as its hexadecimal string.
 */
public class ObjectIDSerializer extends StdSerializer<ObjectId> {

    public ObjectIDSerializer(Class<ObjectId> t) {
        super(t);
    }

    @Override
    public void serialize(ObjectId value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // toHexString gives 24 hex characters, two for each of the id's 12 bytes.
        jgen.writeString(value.toHexString());
    }
}
