/*
 * An unchecked exception that wraps an IOException together with a message.
 */
package java.com.chronon.apm;

import java.io.IOException;

public class ResourceLoadException extends RuntimeException {

	public ResourceLoadException(String message, IOException e) {
		super(message, e);
	}

}
