/*
 * Turns migrated test steps into scenario steps, recursing into nested steps. Each step's name,
 * expected result and data pass through an HTML-to-Markdown formatter followed by a Markdown
 * cleanup formatter. Data and nested children become sub-steps, and the expected result becomes an
 * expected-result step.
 */
package io.github.torbeno.tom.tm4jcloud;

import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.formatter.MarkdownArtifactsCleaningFormatter;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ScenarioStep;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.ScenarioConverterUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class Tm4jCloudScenarioConverter {

  public List<ScenarioStep> convert(List<StepMigration> steps) {
    return ConvertUtils.convertList(steps, this::convertStep);
  }

  public ScenarioStep convertStep(StepMigration stepMigration) {
    // A blank name drops the whole step, even if it has expected text, data or children.
    if (StringUtils.isBlank(stepMigration.getName())) {
      return null;
    }
    // Formatters run in the order added, so HTML is converted before artifacts are cleaned.
    FormattersChain formatter = new FormattersChain();
    formatter.add(new HtmlToMarkdownFormatter());
    formatter.add(new MarkdownArtifactsCleaningFormatter());

    String body = formatter.format(stepMigration.getName());

    List<ScenarioStep> erSteps = new ArrayList<>();
    String formattedExpected = formatter.format(stepMigration.getExpected());
    if (StringUtils.isNotBlank(formattedExpected)) {
      erSteps.add(ScenarioConverterUtils.convertEr(formattedExpected));
    }
    List<ScenarioStep> tcSubSteps = new ArrayList<>();
    String formattedData = formatter.format(stepMigration.getData());
    if (StringUtils.isNotBlank(formattedData)) {
      tcSubSteps.add(new BodyStep().setBody(formattedData));
    }

    if (CollectionUtils.isNotEmpty(stepMigration.getSteps())) {
      // Children are converted recursively and appended after the data sub-step, so the data entry
      // always comes first.
      tcSubSteps.addAll(convert(stepMigration.getSteps()));
    }
    // Empty sub-step and expected-result lists are set as null rather than as empty lists.
    return new BodyStep()
        .setBody(body)
        .setSteps(CollectionUtils.isNotEmpty(tcSubSteps) ? tcSubSteps : null)
        .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null);
  }
}
