/*
 * Part of the stand-in for firebase-database (com.google.firebase.database), which no registry
 * serves; it replaces the library's class mapper. Turns the app's values into tree nodes (String,
 * Long, Double, Boolean, or an unmodified-after-creation sorted map of child key to node; empty maps
 * and null children are dropped, as the real tree drops them) and tree nodes back into the classes
 * the app asks for. An object is written as its public getters (getX, isX -> "x") and public fields,
 * and read back through a no-argument constructor and its setters (setX) or fields named as the keys.
 */
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts between app values and tree nodes by reflection, recursively in both directions: toNode
 * walks maps, collections and bean properties through putChild, which drops any child that comes
 * out null, so an emptied container vanishes from its parent too; convert picks a branch from the
 * target's raw class and generic type arguments and recurses into map values, list items and bean
 * setters or fields.
 */
final class ValueMapper {

    private static final String TAG = "ValueMapper";

    /** Keys that are 32-bit integers sort first, by value; the others follow in string order. */
    static final Comparator<String> KEY_ORDER = (first, second) -> {
        Integer firstInt = asInt(first);
        Integer secondInt = asInt(second);
        if (firstInt != null && secondInt != null) {
            return firstInt.compareTo(secondInt);
        }
        if (firstInt != null) {
            return -1;
        }
        if (secondInt != null) {
            return 1;
        }
        return first.compareTo(second);
    };

    private ValueMapper() {
    }

    /** A new map node holding the given children (none when null). */
    static TreeMap<String, Object> newNode(Map<String, Object> children) {
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        if (children != null) {
            node.putAll(children);
        }
        return node;
    }

    /** The tree node for an app value; null when it holds nothing. */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Arrays are not supported, use Lists: " + value.getClass());
        }
        TreeMap<String, Object> node = newNode(null);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A map key that is not a String is written as its String.valueOf text in this
                // stub, whereas Firebase's mapper rejects non-String map keys with a
                // DatabaseException.
                putChild(node, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof Collection) {
            int index = 0;
            // Any Collection, a Set included, is written here as a map keyed "0", "1" and so on in
            // iteration order, whereas Firebase's mapper accepts only Lists and throws a
            // DatabaseException for other collections.
            for (Object item : (Collection<?>) value) {
                putChild(node, String.valueOf(index++), item);
            }
        } else {
            for (Map.Entry<String, Object> property : readProperties(value).entrySet()) {
                putChild(node, property.getKey(), property.getValue());
            }
        }
        return node.isEmpty() ? null : node;
    }

    /** A node as plain Java values: maps become HashMaps (copies, so the tree stays unchanged). */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
            plain.put((String) child.getKey(), toPlain(child.getValue()));
        }
        return plain;
    }

    @SuppressWarnings("unchecked")
    static <T> T toClass(Object node, Class<T> type) {
        return (T) convert(node, type);
    }

    private static void putChild(Map<String, Object> node, String key, Object value) {
        Object child = toNode(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    private static Map<String, Object> readProperties(Object bean) {
        Map<String, Object> properties = new HashMap<>();
        try {
            for (Method method : bean.getClass().getMethods()) {
                String name = propertyName(method);
                if (name != null) {
                    properties.put(name, method.invoke(bean));
                }
            }
            for (Field field : bean.getClass().getFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    properties.put(field.getName(), field.get(bean));
                }
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new DatabaseException("Could not read " + bean.getClass().getName(), e);
        }
        return properties;
    }

    /** "x" for a public instance getter getX() or isX() (boolean), else null. */
    private static String propertyName(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.isSynthetic() || method.isBridge()
                || method.getParameterTypes().length != 0 || method.getReturnType() == void.class
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        Class<?> returnType = method.getReturnType();
        if (name.startsWith("get") && name.length() > 3) {
            return decapitalize(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2
                && (returnType == boolean.class || returnType == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        Class<?> target = rawClass(type);
        if (target == Object.class) {
            return toPlain(node);
        }
        if (target == String.class || target == Boolean.class || target == boolean.class) {
            if (target == String.class ? node instanceof String : node instanceof Boolean) {
                return node;
            }
            throw cannotConvert(node, target);
        }
        if (target.isPrimitive() || Number.class.isAssignableFrom(target)) {
            if (node instanceof Number) {
                return convertNumber((Number) node, target);
            }
            throw cannotConvert(node, target);
        }
        if (target.isEnum()) {
            if (node instanceof String) {
                return enumValue(target, (String) node);
            }
            throw cannotConvert(node, target);
        }
        if (!(node instanceof Map)) {
            throw cannotConvert(node, target);
        }
        Map<?, ?> children = (Map<?, ?>) node;
        if (Map.class.isAssignableFrom(target)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = target.isInterface()
                    ? new HashMap<>() : (Map<String, Object>) newInstance(target);
            Type valueType = typeArgument(type, 1);
            for (Map.Entry<?, ?> child : children.entrySet()) {
                map.put((String) child.getKey(), convert(child.getValue(), valueType));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(target)) {
            @SuppressWarnings("unchecked")
            Collection<Object> list = target.isInterface()
                    ? new ArrayList<>() : (Collection<Object>) newInstance(target);
            Type itemType = typeArgument(type, 0);
            for (Object child : children.values()) {
                list.add(convert(child, itemType));
            }
            return list;
        }
        return toBean(children, target);
    }

    private static Object toBean(Map<?, ?> children, Class<?> target) {
        Object bean = newInstance(target);
        for (Map.Entry<?, ?> child : children.entrySet()) {
            String key = (String) child.getKey();
            try {
                Method setter = findSetter(target, key);
                if (setter != null) {
                    setter.invoke(bean, convert(child.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = findField(target, key);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(child.getValue(), field.getGenericType()));
                    continue;
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new DatabaseException("Could not set " + key + " on " + target.getName(), e);
            }
            Log.w(TAG, "No setter/field for " + key + " found on class " + target.getName());
        }
        return bean;
    }

    private static Method findSetter(Class<?> target, String key) {
        String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method method : target.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    private static Field findField(Class<?> target, String key) {
        for (Class<?> type = target; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(key) && !Modifier.isStatic(field.getModifiers())) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Object newInstance(Class<?> target) {
        try {
            Constructor<?> constructor = target.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + target.getName()
                    + " does not define a no-argument constructor.", e);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create " + target.getName(), e);
        }
    }

    private static Object convertNumber(Number number, Class<?> target) {
        if (target == int.class || target == Integer.class) {
            // A stored Long or Double outside the int range is narrowed silently here, whereas
            // Firebase's mapper throws a DatabaseException for values beyond 32 bits.
            return number.intValue();
        }
        if (target == long.class || target == Long.class) {
            return number.longValue();
        }
        if (target == double.class || target == Double.class) {
            return number.doubleValue();
        }
        if (target == float.class || target == Float.class) {
            return number.floatValue();
        }
        if (target == short.class || target == Short.class) {
            return number.shortValue();
        }
        if (target == byte.class || target == Byte.class) {
            return number.byteValue();
        }
        if (target == Number.class) {
            return number;
        }
        throw cannotConvert(number, target);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> target, String name) {
        // A name that matches no constant makes Enum.valueOf throw IllegalArgumentException in
        // this stub, whereas Firebase's mapper reports it as a DatabaseException.
        return Enum.valueOf((Class) target, name);
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) {
                return arguments[index];
            }
        }
        return Object.class;
    }

    private static DatabaseException cannotConvert(Object node, Class<?> target) {
        return new DatabaseException("Failed to convert value of type "
                + node.getClass().getName() + " to " + target.getName());
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?[1-9][0-9]*|0")) {
            return null;
        }
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
