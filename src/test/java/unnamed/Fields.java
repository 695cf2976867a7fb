/*
 * Reflection helpers for the tests' access to private state. Lookup starts at the object's runtime
 * class and climbs the superclass chain, so fields declared in GameHost or other base classes are
 * found too.
 */
package unnamed;

import java.lang.reflect.Field;

/** Reads and writes the private state that the tests look at. */
final class Fields {
    private Fields() {
    }

    private static Field find(Class<?> type, String name) throws NoSuchFieldException {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            if (type.getSuperclass() == null) {
                // Only when the search reaches a class without a superclass does the field's
                // absence fail the test.
                throw e;
            }
            return find(type.getSuperclass(), name);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) throws Exception {
        // The cast is unchecked, so a wrong type surfaces as a ClassCastException where the caller
        // uses the value.
        return (T) find(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        find(target.getClass(), name).set(target, value);
    }
}
