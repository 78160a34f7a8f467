/*
 * Serializable settings that hold one path string, with Lombok getters and chained setters.
 */
package io.github.torbeno.tom.generic.configuration;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FilesConfig implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private String path;
}
