/*
 * Stand-in for the platform's query filter, evaluated in memory against records: a condition on a
 * dotted property path, with further filters joined by and / or and read left to right. Operators:
 * =, !=, <>, >, >=, <, <=, in, not in, like, not like, is null, is not null. A missing value counts
 * as the database default of the compared value's kind (0, "", false). A property that is a number
 * is that number itself, as in "1 != 1". A path that crosses rows
 * (an entry or a multi-base-data field) matches when any row matches.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    /** Whether a record meets this filter and those joined to it. */
    public boolean test(DynamicObject row) {
        // This stub tests each record in memory, while the platform's QFilter is turned into SQL
        // by its ORM and evaluated by the database.
        boolean result = testOwn(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject row) {
        if (property.matches("\\d+")) {
            return matches(new BigDecimal(property));
        }
        List<Object> rowValues = new ArrayList<>();
        collect(row, property.split("\\."), 0, rowValues);
        for (Object rowValue : rowValues) {
            if (matches(rowValue)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String[] steps, int index, List<Object> out) {
        if (current instanceof Collection) {
            ((Collection<?>) current).forEach(item -> collect(item, steps, index, out));
            if (((Collection<?>) current).isEmpty()) {
                out.add(null);
            }
        } else if (index == steps.length || !(current instanceof DynamicObject)) {
            out.add(index == steps.length ? current : null);
        } else {
            collect(((DynamicObject) current).get(steps[index]), steps, index + 1, out);
        }
    }

    private boolean matches(Object rowValue) {
        switch (cp) {
            case "is null":
                return plain(rowValue) == null;
            case "is not null":
                return plain(rowValue) != null;
            case "in":
                return valueList().stream().anyMatch(v -> compare(rowValue, v) == 0);
            case "not in":
                return valueList().stream().noneMatch(v -> compare(rowValue, v) == 0);
            case "like":
                return like(rowValue);
            case "not like":
                return !like(rowValue);
            default:
                int result = compare(rowValue, value);
                switch (cp) {
                    case "=":
                        return result == 0;
                    case "!=":
                    case "<>":
                        return result != 0;
                    case ">":
                        return result > 0;
                    case ">=":
                        return result >= 0;
                    case "<":
                        return result < 0;
                    case "<=":
                        return result <= 0;
                    default:
                        throw new IllegalArgumentException("Unknown compare operator: " + cp);
                }
        }
    }

    private List<?> valueList() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Collections.singletonList(value);
    }

    private boolean like(Object rowValue) {
        String text = String.valueOf(defaulted(plain(rowValue), ""));
        String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(text).matches();
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value == null || value instanceof Number || value instanceof Date || value instanceof Boolean ? value : value.toString();
    }

    private static Object defaulted(Object value, Object like) {
        if (value != null) {
            return value;
        }
        if (like instanceof Number) {
            return BigDecimal.ZERO;
        }
        if (like instanceof Boolean) {
            return Boolean.FALSE;
        }
        return like instanceof String ? "" : null;
    }

    /** Compares two values as the database would, nulls first; also used to order query results. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        a = defaulted(a, b);
        b = defaulted(b, a);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            a = a instanceof Boolean ? ((Boolean) a ? 1 : 0) : a;
            b = b instanceof Boolean ? ((Boolean) b ? 1 : 0) : b;
        }
        BigDecimal numberA = number(a);
        BigDecimal numberB = number(b);
        if (numberA != null && numberB != null && (a instanceof Number || b instanceof Number)) {
            return numberA.compareTo(numberB);
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** A comparator for an order-by text such as "modifytime desc,createtime desc,number asc". */
    public static Comparator<DynamicObject> orderBy(String orderBy) {
        Comparator<DynamicObject> order = (x, y) -> 0;
        if (orderBy == null) {
            return order;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Comparator<DynamicObject> byField = (x, y) -> compare(x.get(words[0]), y.get(words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
        }
        return order;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp);
        if (value != null) {
            text.append(' ').append(value instanceof String ? "'" + value + "'" : value);
        }
        text.append(')');
        nests.forEach(nest -> text.append(' ').append(nest[0]).append(' ').append(nest[1]));
        return text.toString();
    }
}
