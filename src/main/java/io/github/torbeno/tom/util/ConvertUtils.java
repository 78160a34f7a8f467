/*
 * Null-tolerant stream helpers: convertList maps a collection into a new list and
 * firstFilteredSafe picks the first matching element. Both skip null elements, and a null or empty
 * input gives an empty result.
 */
package io.github.torbeno.tom.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.collections4.CollectionUtils;

public final class ConvertUtils {

    private ConvertUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * <p>Converts every non-null element; a null collection gives an empty list.</p>
     *
     * @return a mutable list of the non-null results
     */
    public static <A, B> List<B> convertList(Collection<A> from, Function<A, B> convert) {
        // The list is created before the emptiness check, so the empty case also returns a fresh
        // mutable list.
        final List<B> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(from)) {
            return result;
        }
        from.stream()
                .filter(Objects::nonNull)
                .map(convert)
                .filter(Objects::nonNull)
                .forEach(result::add);
        return result;
    }

    /**
     * Null elements are removed before the predicate runs, so the filter never receives null.
     */
    public static <A> Optional<A> firstFilteredSafe(Collection<A> from, Predicate<A> filter) {
        if (CollectionUtils.isEmpty(from)) {
            return Optional.empty();
        }
        return from.stream().filter(Objects::nonNull).filter(filter).findFirst();
    }
}
