/*
 * Target TestOps settings that extend the shared connection config: project, workflow and issue
 * tracker ids, a retry count, naming prefixes and the attachment file name option.
 */
package io.github.torbeno.tom.generic.configuration;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class AllureConfig extends IntegrationConfig {

    private Long projectId;
    private Long workflowId;
    private Long issueTrackerId;
    private int retryCount;
    private String migrationTagPrefix = "migration";
    private String additionalTag;
    /**
     * Passed to MigrationUtils.getCfFoldersNames to name one custom field per suite folder level.
     */
    private String folderCfPrefix;
    private String stepNamePrefix = "step";
    /**
     * When true, uploaded attachment names become id_filename.
     */
    private boolean useIdInFilename;
}
