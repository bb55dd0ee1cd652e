package component;

import com.google.android.gms.internal.ads.n6_2;

/**
 * ComponentFactory creates instances of a given "class".
 *
 * <p>Factory is provided the container where the dependencies of the component are resolved.
 */
public interface ComponentFactory {
	/**
	 * Instantiates an object using given container.
	 *
	 * @param container to resolve dependencies
	 * @return the created instance
	 */
	Object create(n6_2 container);
}
