// Stand-in for the host platform: makes instances of classes named at run time.
package kd.bos.dataentity;

public class TypesContainer {
    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("TypesContainer: no class " + className, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(Class<?> type) {
        try {
            java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return (T) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("TypesContainer: cannot make " + type.getName(), e);
        }
    }

    public static <T> T createInstance(String className) {
        return createInstance(getOrRegister(className));
    }
}
