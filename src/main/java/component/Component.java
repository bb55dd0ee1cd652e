/*
 * Describes an injectable component as an immutable bundle: a name, the qualified types it is
 * registered under, its dependency keys, two int settings, the factory that builds it and a set of
 * published classes. The constructor wraps each set in a read-only view. create turns an existing
 * object into such a component by wrapping it in an InstanceFactory, with no dependencies and
 * nothing published.
 */
package component;

import com.google.android.gms.internal.ads.uc0;

import common.ErrorNotifier;
import factories.InstanceFactory;

import java.util.Collections;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Component is used to define objects that are managed by {@link ComponentContainer container}.
 */
public final class Component {

	public final String name;

	public final Set<Qualified> interfaces;
	public final Set<DependencyKey> dependencies;
	public final int instantiation;
	public final int componentType;
	public final ComponentFactory factory;
	public final Set<Class<?>> publishes;

	public Component(
			String name,
			Set<Qualified> interfaces,
			Set<DependencyKey> dependencies,
			int instantiation,
			int componentType,
			ComponentFactory factory,
			Set<Class<?>> publishes) {
		this.name = name;
		// These are read-only views over the sets passed in, so a caller that keeps a reference to
		// a passed set could still change what the fields show; create avoids this by passing
		// fresh copies.
		this.interfaces = Collections.unmodifiableSet(interfaces);
		this.dependencies = Collections.unmodifiableSet(dependencies);
		this.instantiation = instantiation;
		this.componentType = componentType;
		this.factory = factory;
		this.publishes = Collections.unmodifiableSet(publishes);
	}

	public static uc0 dependencyOf(Qualified qualified) {
		return new uc0(qualified, new Qualified[0]);
	}

	public static uc0 dependencyOf(Class<?> iface) {
		return new uc0(iface, new Class[0]);
	}

	/**
	 * Creates a component for the given object, registered under the given interfaces.
	 */
	@SuppressWarnings("unchecked")
	public static Component create(Object instance, Class iface, Class... ifaces) {
		final HashSet<Qualified> interfaces = new HashSet<>();
		final HashSet<DependencyKey> dependencies = new HashSet<>();
		final HashSet<Class<?>> publishes = new HashSet<>();
		interfaces.add(Qualified.of(iface));
		// Duplicate classes among iface and ifaces collapse into one entry in the HashSet.
		for (Class cls : ifaces) {
			ErrorNotifier.checkNotNull(cls, "Null interface");
			interfaces.add(Qualified.of(cls));
		}
		// name is null and both int settings are 0 for every component built this way.
		return new Component(
				null,
				new HashSet<>(interfaces),
				new HashSet<>(dependencies),
				0,
				0,
				new InstanceFactory(1, instance),
				publishes);
	}

	@Override
	public final String toString() {
		// For one interface and no dependencies, this prints Component<[X]>{0, type=0, deps=[]},
		// where X is that interface's own string form.
		return "Component<"
				+ Arrays.toString(interfaces.toArray())
				+ ">{"
				+ instantiation
				+ ", type="
				+ componentType
				+ ", deps="
				+ Arrays.toString(dependencies.toArray())
				+ "}";
	}
}
