/*
 * Checks that ConvertUtils.convertList applies the converter to each element and drops the ones
 * that convert to null, and that it returns a mutable list even when the input list is null.
 */
package io.github.torbeno.tom.util;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConvertUtilsTest {

    @Test
    void convertsDroppingNullsIntoAMutableList() {
        List<Integer> result = ConvertUtils.convertList(Arrays.asList("1", null, "", "3"),
                s -> s.isEmpty() ? null : Integer.valueOf(s));
        assertEquals(List.of(1, 3), result);
        // Must not throw, so the result has to be mutable.
        result.add(4);

        List<String> missing = null;
        List<Integer> none = ConvertUtils.convertList(missing, Integer::valueOf);
        assertTrue(none.isEmpty());
        none.add(1);
    }
}
