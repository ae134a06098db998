/*
 * Writes a Value as an object with exactly two keys: "text" from getText() and "rectangle" read
 * straight from the public field, each written through the generator's codec.
 */
package controllers.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.drarotro.easycapture.core.model.docData.Value;

import java.io.IOException;

public class ValueJacksonSerializer extends StdSerializer<Value> {


    public ValueJacksonSerializer(Class<Value> t) {
        super(t);
    }

    protected ValueJacksonSerializer(JavaType type) {
        super(type);
    }

    protected ValueJacksonSerializer(Class<?> t, boolean dummy) {
        super(t, dummy);
    }

    @Override
    public void serialize(Value value, JsonGenerator jgen, com.fasterxml.jackson.databind.SerializerProvider provider) throws IOException {
        // Unlike the other serializers here it has no null branch, because Jackson writes null
        // values itself before this method is called.
        jgen.writeStartObject();
        jgen.writeObjectField("text", value.getText());
        jgen.writeObjectField("rectangle", value.rectangle);
        jgen.writeEndObject();

    }

}
