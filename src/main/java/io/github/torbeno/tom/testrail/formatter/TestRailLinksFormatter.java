/*
 * Converts links to test cases on the configured TestRail endpoint into markdown links to the
 * matching migrated test cases in the Allure project. TestRailLinksUtils finds each link and
 * extracts its case id. MigrationUtils then looks up the migrated case by its migration tag. When
 * a case is found, the link text is replaced by a markdown link built from the link's name, the
 * Allure endpoint, the project id and the found case id.
 */
package io.github.torbeno.tom.testrail.formatter;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.formatter.Formatter;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.testrail.util.TestRailLinksUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import lombok.RequiredArgsConstructor;

import java.util.List;

@RequiredArgsConstructor
public class TestRailLinksFormatter implements Formatter {
    private final TestCaseService testCaseService;
    private final MigrationConfig config;
    private final MigrationLogger logger;

    @Override
    public String format(String value) {
        if (value == null) return null;
        var newValue = value;
        List<String> links = TestRailLinksUtils.getLinks(config.getTestrailConfig().getEndpoint(), value);
        for (var link : links) {
            var caseId = TestRailLinksUtils.getCaseId(config.getTestrailConfig().getEndpoint(), link);
            try {
                TestCase testCase = MigrationUtils.findTestCase(testCaseService, config.getAllureConfig(), caseId);
                // A case that has not been migrated leaves its original link in place, and this is
                // logged only at debug level.
                if (testCase == null) {
                    logger.debug("There is no testcase with tag: " + MigrationUtils.migrationTag(config.getAllureConfig().getMigrationTagPrefix(), caseId));
                    continue;
                }
                var name = TestRailLinksUtils.getName(config.getTestrailConfig().getEndpoint(), link);
                // The Allure endpoint is placed directly before project/, so it must end with a
                // slash. With endpoint E, project 5 and case 17, this gives
                // [name](Eproject/5/test-cases/17).
                var newLink = String.format(
                        "[%s](%sproject/%d/test-cases/%d)",
                        name,
                        config.getAllureConfig().getEndpoint(),
                        config.getAllureConfig().getProjectId(),
                        testCase.getId()
                );
                newValue = newValue.replace(link, newLink);
            } catch (Exception e) {
                logger.warn("Cannot get testcase for link conversion", e);
            }
        }
        return newValue;
    }
}
