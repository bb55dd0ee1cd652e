package component;

/**
 * Key describing a dependency of a {@link Component}: a qualified type together with a flag.
 *
 * @see ComponentContainer
 */
public final class DependencyKey {
	public final Qualified dependency;
	public final boolean optional;

	public DependencyKey(Qualified dependency, boolean optional) {
		this.dependency = dependency;
		this.optional = optional;
	}

	@Override
	public final boolean equals(Object o) {
		if (!(o instanceof DependencyKey)) {
			return false;
		}
		DependencyKey other = (DependencyKey) o;
		// Keys for the same Qualified are different when only one is optional.
		return other.dependency.equals(dependency) && other.optional == optional;
	}

	@Override
	public final int hashCode() {
		// Consistent with equals, because both fields feed the hash.
		return (dependency.hashCode() ^ 1000003) * 1000003 ^ Boolean.valueOf(optional).hashCode();
	}
}
