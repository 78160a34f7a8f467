/*
 * Adds an attachments path and a flag for attachment names in steps to the file-based settings,
 * with chained accessors.
 */
package io.github.torbeno.tom.almjson;

import io.github.torbeno.tom.generic.configuration.FilesConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class AlmJsonConfig extends FilesConfig {

    private boolean withAttachmentsNamesInSteps;

    private String attachmentsPath;
}
