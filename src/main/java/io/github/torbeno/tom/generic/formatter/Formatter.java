/*
 * Single-method contract that turns one string into another, so implementations can be composed by
 * FormattersChain.
 */
package io.github.torbeno.tom.generic.formatter;

public interface Formatter {
    String format(final String from);
}
