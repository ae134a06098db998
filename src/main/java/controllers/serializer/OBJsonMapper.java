package controllers.serializer;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Puts the project's Jackson mapper in force once Play has set its own.
 */
@Singleton
public class OBJsonMapper extends CustomJsonMapper {

    @Inject
    public OBJsonMapper(ObjectMapper playMapper) {
        super();
    }
}
