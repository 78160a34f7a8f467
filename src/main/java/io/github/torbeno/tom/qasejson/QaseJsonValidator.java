/*
 * Validates the Qase JSON source settings: the section must exist, and its path must be non-blank
 * and absolute. Each failing check throws an IllegalArgumentException. Only the form of the path
 * is checked, not whether it exists.
 */
package io.github.torbeno.tom.qasejson;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.validate.Validator;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

public final class QaseJsonValidator implements Validator {
    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) {
        if (config.getQaseJsonConfig() == null) {
            throw new IllegalArgumentException("Files configuration were not specified.");
        }

        if (StringUtils.isBlank(config.getQaseJsonConfig().getPath())) {
            throw new IllegalArgumentException("Files path was not specified.");
        }

        Path path = Paths.get(config.getQaseJsonConfig().getPath());

        // A relative path such as "export/cases" is rejected, while "/export/cases" passes on
        // Unix.
        if(!path.isAbsolute()) {
            throw new IllegalArgumentException("Files path should be absolute.");
        }
    }
}
