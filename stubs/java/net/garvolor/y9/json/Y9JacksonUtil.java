package net.garvolor.y9.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the Y9 platform's net.garvolor.y9.json.Y9JacksonUtil, which cannot be had: hands
 * on to Jackson's ObjectMapper.
 */
public class Y9JacksonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String writeValueAsString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
