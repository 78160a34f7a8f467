/*
 * Turns one migrated step into a Step for the target test case. The name is copied as is. Any
 * attachments are uploaded through ZephyrCloudAttachmentUtils, using the test case, service and
 * operations given to the constructor. Non-blank data and expected texts become child steps.
 */
package io.github.torbeno.tom.zephyrcloud;

import io.github.torbeno.tom.generic.ScenarioConverter;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.testops.dto.Step;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.TestCaseService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ZephyrCloudScenarioConverter implements ScenarioConverter {
    private final TestCase testCase;
    private final TestCaseService testCaseService;
    private final ZephyrCloudOperations operations;

    @Override
    public Step convertStep(StepMigration stepMigration) {
        Step step = new Step().setName(stepMigration.getName());

        if (CollectionUtils.isNotEmpty(stepMigration.getAttachments())) {
            try {
                // Runs only when the step has attachments, so steps without them make no upload
                // calls.
                step.setAttachments(ZephyrCloudAttachmentUtils.getZapiAttachments(operations, testCase, testCaseService,
                        stepMigration.getAttachments()));
            } catch (Exception e) {
                // Any exception from the upload is wrapped, so one failed attachment stops the
                // conversion of this whole step.
                throw new MigrationException("There is a problem with zapi attachments", e);
            }
        }

        // Data is added before expected. If only one of them is non-blank, the single child holds
        // that text and its position does not show which kind it is.
        List<Step> subStep = new ArrayList<>();
        if (StringUtils.isNotBlank(stepMigration.getData())) {
            subStep.add(new Step().setName(stepMigration.getData()));
        }

        if (StringUtils.isNotBlank(stepMigration.getExpected())) {
            subStep.add(new Step().setName(stepMigration.getExpected()));
        }

        // With neither text present, the child list is never set, rather than being set to an
        // empty list.
        if (CollectionUtils.isNotEmpty(subStep)) {
            step.setSteps(subStep);
        }

        return step;
    }

    public ZephyrCloudScenarioConverter(TestCase testCase,
                                        TestCaseService testCaseService,
                                        ZephyrCloudOperations operations) {
        this.testCase = testCase;
        this.testCaseService = testCaseService;
        this.operations = operations;
    }
}
