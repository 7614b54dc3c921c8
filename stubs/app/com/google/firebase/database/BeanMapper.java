// Stand-in for the Firebase Realtime Database client (not served): turns the values the app
// writes (beans, maps, lists, numbers, ServerValue.TIMESTAMP) into the stored form, and stored
// values back into the class a snapshot is read as. A bean is mapped by its public getters
// (getX / isX) and public fields when written, and by its public setters (setX) and public fields
// when read; anything marked @Exclude is skipped, and stored keys without a setter are ignored.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class BeanMapper {

    private BeanMapper() {
    }

    // writing

    /**
     * The stored form of a value: String, Long, Double, Boolean, or a key-ordered map of those;
     * null (or an empty map) means nothing is stored.
     */
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Character) {
            // A Character is stored here as a one-letter string, while the Firebase client refuses
            // characters with an exception and asks for strings instead.
            return value.toString();
        } else if (value instanceof Enum) {
            return ((Enum) value).name();
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;

            // ServerValue.TIMESTAMP is replaced at once with this device's clock, whereas the
            // Firebase client sends the placeholder and the server fills in its own time.
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
                return Repo.now();
            }

            Map<String, Object> node = Repo.newNode();

            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Any map key is turned into a string with toString() here, while the Firebase
                // client throws for maps whose keys are not strings.
                putStored(node, entry.getKey().toString(), entry.getValue());
            }

            return node.isEmpty() ? null : node;
        } else if (value instanceof Collection || value.getClass().isArray()) {
            // a list is stored like a map keyed "0", "1", ...
            Map<String, Object> node = Repo.newNode();
            int index = 0;

            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    putStored(node, String.valueOf(index++), item);
                }
            } else {
                // Arrays are stored like lists here, while the Firebase client refuses to
                // serialize arrays and asks for Lists.
                for (int i = 0; i < Array.getLength(value); i++) {
                    putStored(node, String.valueOf(index++), Array.get(value, i));
                }
            }

            return node.isEmpty() ? null : node;
        }

        return beanToStored(value);
    }

    private static void putStored(Map<String, Object> node, String key, Object value) {
        Object stored = toStored(value);

        if (stored != null) {
            node.put(key, stored);
        }
    }

    private static Object beanToStored(Object bean) {
        Map<String, Object> node = Repo.newNode();

        for (Method method : bean.getClass().getMethods()) {
            String property = getterProperty(method);

            if (property != null) {
                try {
                    putStored(node, property, method.invoke(bean));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not read property " + property + " of " + bean.getClass().getName(), e);
                }
            }
        }

        for (Field field : bean.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class) && !node.containsKey(field.getName())) {
                try {
                    putStored(node, field.getName(), field.get(bean));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Could not read field " + field.getName() + " of " + bean.getClass().getName(), e);
                }
            }
        }

        return node.isEmpty() ? null : node;
    }

    private static String getterProperty(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getReturnType() == void.class || method.getDeclaringClass() == Object.class
                || method.isAnnotationPresent(Exclude.class)) {
            return null;
        }

        String name = method.getName();

        if (name.startsWith("get") && name.length() > 3) {
            return decapitalize(name.substring(3));
        } else if (name.startsWith("is") && name.length() > 2
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            return decapitalize(name.substring(2));
        }

        return null;
    }

    private static String decapitalize(String name) {
        // Only the first letter is lowered, so getURL maps to "uRL", whereas the Firebase client
        // lowers the whole run of leading capitals and gives "url".
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    // reading

    /**
     * The stored value as the given type: a bean, a boxed or primitive number, Boolean, String, a
     * List or Map (of beans, when the generic type says so), or Object / Map for the raw value.
     */
    static Object fromStored(Object value, Type type) {
        if (value == null) {
            return null;
        }

        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            Type[] arguments = parameterized.getActualTypeArguments();

            if (Collection.class.isAssignableFrom(raw)) {
                List<Object> list = new ArrayList<>();

                for (Object item : asMap(value, type).values()) {
                    list.add(fromStored(item, arguments[0]));
                }

                return list;
            } else if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> map = new HashMap<>();

                for (Map.Entry<String, Object> entry : asMap(value, type).entrySet()) {
                    map.put(entry.getKey(), fromStored(entry.getValue(), arguments[1]));
                }

                return map;
            }

            type = raw;
        }

        if (!(type instanceof Class)) {
            // a type variable or wildcard: the raw value
            return Repo.copy(value);
        }

        Class<?> target = (Class<?>) type;

        if (target == Object.class || Map.class.isAssignableFrom(target)) {
            if (target != Object.class) {
                asMap(value, type);
            }
            return Repo.copy(value);
        } else if (Collection.class.isAssignableFrom(target)) {
            return new ArrayList<>(((Map<String, Object>) Repo.copy(asMap(value, type))).values());
        } else if (target == String.class) {
            if (!(value instanceof String)) {
                throw failure(value, target);
            }
            return value;
        } else if (target == Boolean.class || target == boolean.class) {
            if (!(value instanceof Boolean)) {
                throw failure(value, target);
            }
            return value;
        } else if (target.isPrimitive() || Number.class.isAssignableFrom(target)) {
            return toNumber(value, target);
        } else if (target.isEnum()) {
            if (!(value instanceof String)) {
                throw failure(value, target);
            }
            return Enum.valueOf((Class<? extends Enum>) target, (String) value);
        }

        return toBean(asMap(value, type), target);
    }

    private static Map<String, Object> asMap(Object value, Type type) {
        if (!(value instanceof Map)) {
            throw failure(value, type);
        }
        return (Map<String, Object>) value;
    }

    private static Object toNumber(Object value, Class<?> target) {
        if (!(value instanceof Number)) {
            throw failure(value, target);
        }

        Number number = (Number) value;

        if (target == Double.class || target == double.class) {
            return number.doubleValue();
        } else if (target == Float.class || target == float.class) {
            return number.floatValue();
        }

        // whole numbers only
        if (number instanceof Double && number.doubleValue() != Math.rint(number.doubleValue())) {
            throw failure(value, target);
        }

        if (target == Long.class || target == long.class) {
            return number.longValue();
        } else if (target == Integer.class || target == int.class) {
            // An int target takes intValue() with no range check, so a stored 4294967297 becomes
            // 1, while the Firebase client throws for values outside the 32-bit range.
            return number.intValue();
        } else if (target == Short.class || target == short.class) {
            return number.shortValue();
        } else if (target == Byte.class || target == byte.class) {
            return number.byteValue();
        }

        throw failure(value, target);
    }

    private static Object toBean(Map<String, Object> values, Class<?> target) {
        Object bean;

        try {
            Constructor<?> constructor = target.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Class " + target.getName() + " needs a constructor without arguments to be read from the database", e);
        }

        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String property = entry.getKey();

            try {
                Method setter = findSetter(target, property);

                if (setter != null) {
                    Object converted = fromStored(entry.getValue(), setter.getGenericParameterTypes()[0]);

                    if (converted != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.invoke(bean, converted);
                    }
                    continue;
                }

                Field field = findField(target, property);

                // A stored key with neither a setter nor a field is skipped silently, while the
                // Firebase client logs a warning for it unless the class is marked to ignore extra
                // properties.
                if (field != null) {
                    Object converted = fromStored(entry.getValue(), field.getGenericType());

                    if (converted != null || !field.getType().isPrimitive()) {
                        field.set(bean, converted);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not set property " + property + " of " + target.getName(), e);
            }
        }

        return bean;
    }

    private static Method findSetter(Class<?> target, String property) {
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);

        for (Method method : target.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers()) && !method.isAnnotationPresent(Exclude.class)) {
                return method;
            }
        }

        return null;
    }

    private static Field findField(Class<?> target, String property) {
        for (Field field : target.getFields()) {
            if (field.getName().equals(property) && !Modifier.isStatic(field.getModifiers())
                    && !Modifier.isFinal(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class)) {
                return field;
            }
        }

        return null;
    }

    private static IllegalStateException failure(Object value, Type type) {
        return new IllegalStateException("Failed to convert a value of type " + value.getClass().getName() + " to " + type);
    }
}
