/*
 * Streams a MongoIterable into a JSON array, writing each element through the generator's codec as
 * it is iterated; a null iterable becomes JSON null.
 */
package controllers.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.mongodb.client.MongoIterable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

public class MongoIterableSerializer extends StdSerializer<MongoIterable> {

    public MongoIterableSerializer(Class<MongoIterable> t) {
        super(t);
    }

    @Override
    public void serialize(MongoIterable value, JsonGenerator jgen, com.fasterxml.jackson.databind.SerializerProvider provider) throws IOException {
        if (value == null) {
            jgen.writeNull();
        } else {
            jgen.writeStartArray();
            // Iterates the whole sequence once, so an empty one yields [].
            value.forEach(consume(jgen));
            jgen.writeEndArray();
        }
    }

    /**
     * Returns a raw Consumer because forEach takes one; its lambda cannot throw a checked
     * IOException, so it wraps that exception in UncheckedIOException.
     */
    private java.util.function.Consumer consume(JsonGenerator jgen) {
        return e -> {
            try {
                // Each element goes through the generator's codec. An IOException stops the
                // serialization and reaches the caller.
                jgen.writeObject(e);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        };
    }
}
