package kd.bos.dataentity;

/**
 * Stand-in for the platform's type container: makes an instance of a class through its public
 * no-argument constructor.
 */
public final class TypesContainer {

    private TypesContainer() {
    }

    public static <T> T createInstance(Class<T> cls) {
        try {
            return cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create an instance of " + cls.getName(), e);
        }
    }
}
