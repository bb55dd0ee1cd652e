package component;

import inject.Provider;

import java.util.Set;

/** Provides access to the components in the app. */
public interface ComponentContainer {
	/**
	 * Provides a {@link Provider} for the given class object.
	 */
	Provider getProvider(Class cls);

	/**
	 * Provides a {@link Provider} for the given key.
	 */
	Provider getProvider(Qualified key);

	/**
	 * Returns the instance for a plain class; getInstance does the same for a Qualified key.
	 */
	Object get(Class cls);

	/**
	 * Provides the instance for the given interface.
	 */
	Object getInstance(Qualified anInterface);

	/**
	 * Provides a deferred provider for the given key.
	 */
	DeferredProvider getDeferred(Qualified key);

	/**
	 * Provides a {@link Set} for the given key.
	 */
	Set setOf(Qualified key);
}
