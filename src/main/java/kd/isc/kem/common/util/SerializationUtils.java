/*
 * Deep-copies a Serializable object by writing it to an in-memory byte array with Java
 * serialization and reading it back. Reading resolves classes through the copied object's own
 * class loader first, so classes the default lookup cannot see still resolve.
 */
package kd.isc.kem.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

/**
 * Deep copies through Java serialization.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    /**
     * A deep copy of object; null stays null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T clone(T object) {
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
            // The stream is closed, and so flushed, before toByteArray is read; otherwise buffered
            // bytes could be missing from the copy.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ClassLoaderAwareObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()),
                    object.getClass().getClassLoader())) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new KemException(e, KemCommonError.CommonError, "clone failed: " + e);
        }
    }

    /**
     * Resolves classes with the copied object's class loader first, then the thread's.
     */
    private static class ClassLoaderAwareObjectInputStream extends ObjectInputStream {

        private final ClassLoader classLoader;

        ClassLoaderAwareObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
            super(in);
            this.classLoader = classLoader;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                // false: the class is located, but its static initializers are not run while
                // resolving.
                return Class.forName(desc.getName(), false, classLoader);
            } catch (ClassNotFoundException e) {
                // Falls back to the thread's context loader, then to ObjectInputStream's default
                // lookup when there is none.
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader != null) {
                    return Class.forName(desc.getName(), false, loader);
                }
                return super.resolveClass(desc);
            }
        }
    }
}
