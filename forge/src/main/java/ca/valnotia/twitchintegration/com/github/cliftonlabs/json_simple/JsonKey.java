package ca.valnotia.twitchintegration.com.github.cliftonlabs.json_simple;

/**
 * Low-level interface modeling a JSON key.
 *
 */
public interface JsonKey {
	/**
	 * JSON keys must have a unique string value that can be used to identify them.
	 *
	 * @return The string value that serves as the unique identifier of this key.
	 */
	String getKey();
	
	/**
	 * JSON keys may optionally have an associated value.
	 * 
	 * @return The optional value associated with this key.
	 */
	Object getValue();
}
