package org.springframework.remoting.httpinvoker;

import java.io.ObjectStreamClass;

/**
 * Strategy interface deciding whether a class met in a serialized object graph may be resolved,
 * and thereby deserialized, by a {@link FilteringObjectInputStream}.
 * 
 */
public interface DeserializationResolutionStrategy {

	/**
	 * Decide whether the class described by the given descriptor may be resolved.
	 * 
	 * @param classDesc the descriptor of the class read from the stream
	 * @return <code>true</code> if the class may be resolved, <code>false</code> to refuse it
	 */
	boolean shouldResolveClass(ObjectStreamClass classDesc);
}
