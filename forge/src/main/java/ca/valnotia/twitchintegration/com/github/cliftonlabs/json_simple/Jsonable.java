package ca.valnotia.twitchintegration.com.github.cliftonlabs.json_simple;

import java.io.IOException;
import java.io.Writer;

/**
 * An object that can be serialized into JSON.
 *
 */
public interface Jsonable {
	/**
	 * Encodes this object into a JSON text.
	 *
	 * @param writable The {@link java.io.Writer Writer} instance to write JSON text into.
	 * @throws IOException may be thrown by {@code writable}
	 */
	void toJson(Writer writable) throws IOException;
	
	/**
	 * Encodes this object into a JSON text.
	 *
	 * @return This object encoded as a JSON text.
	 */
	String toJson();
}
