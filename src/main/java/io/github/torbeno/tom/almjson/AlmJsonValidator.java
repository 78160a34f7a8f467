/*
 * Checks the ALM JSON section of a migration configuration before it is used, and stops with an
 * IllegalArgumentException at the first problem. The section must be present and its path must be
 * non-blank and absolute. An attachments path, when one is set, must also be absolute.
 */
package io.github.torbeno.tom.almjson;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

public final class AlmJsonValidator implements Validator {

    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) {
        if (config.getAlmJsonConfig() == null) {
            throw new IllegalArgumentException("Files configuration were not specified.");
        }

        // StringUtils.isBlank rejects null, empty and whitespace-only values, so Paths.get below
        // only ever receives a path with visible characters.
        if (StringUtils.isBlank(config.getAlmJsonConfig().getPath())) {
            throw new IllegalArgumentException("Files path was not specified.");
        } else {
            Path path = Paths.get(config.getAlmJsonConfig().getPath());
            if (!path.isAbsolute()) {
                throw new IllegalArgumentException("Files path should be absolute.");
            }

            // The attachments path is optional and null skips this check. An empty string is not
            // null, so it still reaches Paths.get, where the resulting empty path is relative and
            // is rejected.
            if (config.getAlmJsonConfig().getAttachmentsPath() != null) {
                Path attachmnetsPath = Paths.get(config.getAlmJsonConfig().getAttachmentsPath());
                if (!attachmnetsPath.isAbsolute()) {
                    throw new IllegalArgumentException("Attachments path should be absolute.");
                }
            }
        }
    }
}
