/*
 * Stand-in for the platform's value converter: numbers and texts to the asked type.
 */
package kd.bos.dataentity.entity;

public class ObjectConverter {

    /** The value as the type (Long, Integer, String); null stays null. */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean throwOnError) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        String text = value.toString().trim();
        if (type == Long.class) {
            return (T) Long.valueOf(text);
        }
        if (type == Integer.class) {
            return (T) Integer.valueOf(text);
        }
        return (T) text;
    }
}
