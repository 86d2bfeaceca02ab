// Stand-in for the host: small null-safe helpers.
package org.jkiss.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class CommonUtils {

    public static <T> List<T> safeList(List<T> list) {
        // Null gives a new mutable ArrayList here, while the host returns an immutable empty list.
        return list == null ? new ArrayList<>() : list;
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmptyTrimmed(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean equalObjects(Object o1, Object o2) {
        return Objects.equals(o1, o2);
    }
}
