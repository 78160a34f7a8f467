/*
 * Migrates CucumberStudio scenarios of one project into Allure test cases. beforeMigration must
 * run before migrate: it loads the project and caches the folder list, which migrate and the
 * folder lookups then read without fetching again. migrate takes either the configured scenario
 * ids or all scenarios of the project. It converts each one into a TestCaseMigration carrying
 * name, description, tag keys, folder-path custom fields and step text. create then writes that to
 * a found or newly created test case, logging any failure so the remaining scenarios still
 * migrate.
 */
package io.github.torbeno.tom.cucumberstudio;

import io.github.torbeno.tom.cucumberstudio.dto.CucumberStudioFolder;
import io.github.torbeno.tom.cucumberstudio.dto.CucumberStudioProject;
import io.github.torbeno.tom.cucumberstudio.dto.CucumberStudioScenario;
import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;
import io.github.torbeno.tom.util.StreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CucumberStudioProvider extends AbstractMigrationProvider {

    private final CucumberStudioOperations operations;
    private CucumberStudioProject project;
    private List<CucumberStudioFolder> folders;

    public CucumberStudioProvider(MigrationConfig config, MigrationLogger logger) {
        super(config, logger);
        this.operations = new CucumberStudioOperations(config.getCucumberStudioConfig(), logger);
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(new CucumberStudioValidator());
    }

    @Override
    public void beforeMigration() {
        initProject();
        initFolders();
    }

    private void initProject() {
        var maybeProject = operations.getProject();
        if (maybeProject.isPresent()) {
            project = maybeProject.get();
        } else {
            // A missing project stops the migration here, before migrate reads the project's name.
            throw new MigrationException(String.format("There is no project with id %s",
                    getConfig().getCucumberStudioConfig().getProjectId()));
        }
    }

    private void initFolders() {
        folders = operations.getFolders();
    }

    private void create(TestCaseMigration tcm) {
        try {
            getLogger().debug("Migrate TC: %s %s", tcm.getId(), tcm.getName());

            // Find or create test case
            var testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(), getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
            // A null result means the test case could neither be found nor created, so this
            // scenario is skipped with only a warning.
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }

            // Create and set tags
            createTags(tcm, testCase);

            // Update test case basic info
            testCase.setName(tcm.getName());
            // The description is overwritten only when it has text after trimming, so an empty or
            // whitespace-only source keeps the existing one.
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription())).ifPresent(testCase::setDescription);

            // Set workflow and status
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);

            updateTestCase(testCase);
            // Create and set custom fields
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);

            // Step creation has its own catch, so a bad definition is logged without undoing the
            // name, tags, status and fields already saved above.
            try {
                CucumberStudioScenarioConverter converter = new CucumberStudioScenarioConverter();
                ScenarioCreateUtils.createTestCaseStepsFromString(converter::convertText, tcm.getStepsString(), testCase, getTestCaseScenarioService());
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }
        } catch (Exception ex) {
            getLogger().error(String.format("Migration error for test %s", tcm.getName()), ex);
        }
    }

    @Override
    public void migrate() {
        getLogger().debug("Migrate project %s", project.getAttributes().getName());

        // With configured ids, only those scenarios are fetched, one request each; ids whose
        // lookup fails are dropped, since getScenario has already logged them.
        if (CollectionUtils.isNotEmpty(getConfig().getCucumberStudioConfig().getScenarioIds())) {
            getConfig().getCucumberStudioConfig().getScenarioIds()
                    .stream()
                    .map(sId -> operations.getScenario(sId.toString()))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(this::convertTestCase)
                    .forEach(this::create);
        } else {
            // Without ids, every scenario of the project is migrated; a failed listing throws and
            // ends the whole migration.
            var testCases = operations.getScenarios();

            getLogger().debug("There are %d test cases to migrate:", testCases.size());
            testCases
                    .stream()
                    .map(this::convertTestCase)
                    .forEach(this::create);
        }
    }

    private TestCaseMigration convertTestCase(CucumberStudioScenario tc) {
        var tcm = new TestCaseMigration()
                .setId(tc.getId())
                .setName(tc.getAttributes().getName())
                .setDescription(tc.getAttributes().getDescription());
        var tags = operations.getScenarioTags(tc.getId());
        if (CollectionUtils.isNotEmpty(tags)) {
            // Only tag keys are kept; an empty or failed tag lookup leaves the tags unset.
            tcm.setTags(tags.stream().map(t -> t.getAttributes().getKey()).toList());
        }
        tcm.setCustomFields(getCustomFields(tc));

        // Steps are set only for a non-blank definition; a blank one leaves the steps string
        // unset.
        if (StringUtils.isNotBlank(tc.getAttributes().getDefinition())) {
            tcm.setStepsString(tc.getAttributes().getDefinition());
        }

        return tcm;
    }

    private Map<String, List<String>> getCustomFields(CucumberStudioScenario tc) {
        Map<String, List<String>> customFields = new HashMap<>();

        var tcFoldersNames = getFolders(tc);
        if (CollectionUtils.isNotEmpty(tcFoldersNames)) {
            // One custom field name is derived per folder level, from the configured prefix and
            // the first-folder-as-feature switch.
            var foldersCfNames =
                    MigrationUtils.getCfFoldersNames(
                            tcFoldersNames.size(),
                            getConfig().getAllureConfig().getFolderCfPrefix(),
                            getConfig().getCucumberStudioConfig().isWithFirstFolderAsFeature()
                    );
            addFoldersCustomFields(customFields, tcFoldersNames, foldersCfNames);
        }

        return customFields;
    }

    private void addFoldersCustomFields(Map<String, List<String>> customFields, List<String> folders, List<String> foldersCfNames) {
        // Pairs the i-th folder with the i-th field name, so foldersCfNames must hold at least as
        // many names as there are folders; if two levels share a name, both values land in the
        // same list.
        for (int i = 0; i < folders.size(); i++) {
            customFields.computeIfAbsent(foldersCfNames.get(i), x -> new ArrayList<>()).add(folders.get(i));
        }
    }

    /**
     * Builds the folder path from the root down to the scenario's own folder by following parent
     * ids through the cached folders. For example, folder C with parent B, whose parent is A,
     * collects [C, B, A], which is reversed to [A, B, C].
     */
    private List<String> getFolders(CucumberStudioScenario tc) {
        var maybeFolder = getFolder(tc.getAttributes().getFolderId());
        if (maybeFolder.isEmpty()) {
            return List.of();
        }

        var folder = maybeFolder.get();
        List<String> result = new ArrayList<>();
        result.add(folder.getAttributes().getName());

        while (folder.getAttributes().getParentId() != null) {
            maybeFolder = getFolder(folder.getAttributes().getParentId());
            // A parent missing from the cache ends the walk, keeping only the part of the path
            // found so far.
            if (maybeFolder.isEmpty()) {
                break;
            }
            folder = maybeFolder.get();
            result.add(folder.getAttributes().getName());
        }

        Collections.reverse(result);

        return result;
    }

    private Optional<CucumberStudioFolder> getFolder(String folderId) {
        // Searches the list cached by initFolders, so no request is made per scenario; that list
        // is null until beforeMigration has run.
        return StreamUtils.findEntry(folders, f -> f.getId().equals(folderId));
    }
}
