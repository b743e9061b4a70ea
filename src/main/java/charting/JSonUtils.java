/*
 * Converts objects to JSON text and JSON objects back to maps, using one shared Jackson
 * ObjectMapper.
 */
package charting;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSonUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String object2JsonString(Object object) throws JsonProcessingException {
		return MAPPER.writeValueAsString(object);
	}

	public static Map<String, Object> json2Map(String json) throws IOException {
		// The TypeReference keeps the generic Map type at run time. Nested JSON objects and arrays
		// come back as maps and lists.
		return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
	}
}
