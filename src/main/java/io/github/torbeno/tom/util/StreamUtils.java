/*
 * Finds the first list element that matches a predicate, either as an Optional or, through
 * requireEntry, as a value that must exist.
 */
package io.github.torbeno.tom.util;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public final class StreamUtils {

    private StreamUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static <T> T requireEntry(List<T> collection, Predicate<T> test) {
        return findEntry(collection, test).orElseThrow(() -> new UnsupportedOperationException("Can not find required " +
                "element"));
    }

    public static <T> Optional<T> findEntry(List<T> collection, Predicate<T> test) {
        // Stream order follows the list, so when several elements match, the earliest one wins.
        return collection.stream().filter(test).findFirst();
    }
}
