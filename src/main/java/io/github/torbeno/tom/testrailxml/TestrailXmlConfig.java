/*
 * A Serializable settings type with chained Lombok accessors; it declares no fields besides the
 * serial version.
 */
package io.github.torbeno.tom.testrailxml;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TestrailXmlConfig implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;
}
