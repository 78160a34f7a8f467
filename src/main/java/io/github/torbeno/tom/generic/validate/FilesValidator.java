/*
 * Checks that the files section exists and names a non-blank absolute path, throwing
 * IllegalArgumentException at the first failing check; it never checks that the path exists.
 */
package io.github.torbeno.tom.generic.validate;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;

import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

public final class FilesValidator implements Validator {

    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) {
        if (config.getFilesConfig() == null) {
            throw new IllegalArgumentException("Files configuration were not specified.");
        }
        if (StringUtils.isBlank(config.getFilesConfig().getPath())) {
            throw new IllegalArgumentException("Files path was not specified.");
        }
        // Paths.get throws InvalidPathException for a string the platform cannot parse as a path.
        var path = Paths.get(config.getFilesConfig().getPath());
        // Whether a path counts as absolute depends on the platform: "/data" passes on Unix but
        // not on Windows, which needs a drive or UNC root.
        if (!path.isAbsolute()) {
            throw new IllegalArgumentException("Files path should be absolute.");
        }
    }

}
