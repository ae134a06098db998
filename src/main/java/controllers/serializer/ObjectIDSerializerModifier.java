/*
 * Bean-serializer hook that hands back the shared ObjectIDSerializer when Jackson builds a bean
 * serializer for ObjectId and returns every other serializer unchanged.
 */
package controllers.serializer;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import org.bson.types.ObjectId;

public class ObjectIDSerializerModifier extends BeanSerializerModifier {

    private final ObjectIDSerializer objectIDSerializer;

    public ObjectIDSerializerModifier(ObjectIDSerializer objectIDSerializer) {
        this.objectIDSerializer = objectIDSerializer;
    }

    @Override
    public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc, JsonSerializer<?> serializer) {
        // Exact class comparison, so a subclass of ObjectId keeps the serializer Jackson built.
        if (beanDesc.getBeanClass() == ObjectId.class) {
            return objectIDSerializer;
        }
        return serializer;
    }
}
