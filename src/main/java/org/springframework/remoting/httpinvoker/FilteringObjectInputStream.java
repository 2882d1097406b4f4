package org.springframework.remoting.httpinvoker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectStreamClass;

import org.springframework.remoting.rmi.CodebaseAwareObjectInputStream;

/**
 * A subclass of the Spring CodebaseAwareObjectInputStream that filters resolved classes based on a resolution strategy.
 * If the resolution strategy returns false for the class(es) in its object graph, an InvalidClassException will be thrown.
 * 
 */
public class FilteringObjectInputStream extends CodebaseAwareObjectInputStream {

	protected DeserializationResolutionStrategy resolutionStrategy = new WhitelistBlacklistDeserializationResolutionStrategy();

	/**
	 * Create a new FilteringObjectInputStream for the given InputStream, using the given ClassLoader to resolve classes if given.
	 * 
	 * @param in the InputStream to read from
	 * @param classLoader the ClassLoader to use for loading local classes (may be <code>null</code> to indicate the default ClassLoader)
	 * @param acceptProxyClasses whether to accept deserialization of proxy classes
	 * @throws IOException in case of initialization failure
	 */
	public FilteringObjectInputStream(InputStream in, ClassLoader classLoader, boolean acceptProxyClasses)
			throws IOException {
		super(in, classLoader, acceptProxyClasses);
	}

	/**
	 * Create a new FilteringObjectInputStream for the given InputStream, using the given ClassLoader and deserialization strategy to resolve classes if given.
	 * 
	 * @param in the InputStream to read from
	 * @param classLoader the ClassLoader to use for loading local classes (may be <code>null</code> to indicate the default ClassLoader)
	 * @param acceptProxyClasses whether to accept deserialization of proxy classes
	 * @param resolutionStrategy the strategy deciding which classes may be resolved
	 * @throws IOException in case of initialization failure
	 */
	public FilteringObjectInputStream(InputStream in, ClassLoader classLoader, boolean acceptProxyClasses,
			DeserializationResolutionStrategy resolutionStrategy)
					throws IOException {
		super(in, classLoader, acceptProxyClasses);
		setDeserializationResolutionStrategy(resolutionStrategy);
	}

	/**
	 * Sets the deserialization resolution strategy to accept or reject the resolution of the class(es) being deserialized.
	 * 
	 * @param resolutionStrategy the {@link DeserializationResolutionStrategy} for the application
	 */
	public void setDeserializationResolutionStrategy(DeserializationResolutionStrategy resolutionStrategy) {
		this.resolutionStrategy = resolutionStrategy;
	}

	/**
	 * Referring {@link java.io.ObjectInputStream#resolveClass(ObjectStreamClass)} for documentation.
	 * @throws InvalidClassException if the {@link DeserializationResolutionStrategy} rejects a class for resolution
	 */
	@Override
	protected Class<?> resolveClass(ObjectStreamClass classDesc) throws IOException, ClassNotFoundException {
		// ask the strategy whether this class may be deserialized
		if (resolutionStrategy.shouldResolveClass(classDesc)) {
			return super.resolveClass(classDesc);
		} else {
			throw new InvalidClassException("Class " + classDesc.getName() + " is not allowed to be deserialized.");
		}
	}
}
