/*
 * Finds the summaries of the rows that sit around one issue in a structure. findFolderStructure
 * first polls the structure filtered to that issue and reads the returned formula of
 * comma-separated row entries. It then requests the key and summary attributes for those rows and
 * locates the issue's own row by its key. The other rows' summaries are returned in ascending row
 * order number. Every failure path gives an empty list, and exceptions are logged.
 */
package io.github.torbeno.tom.jira.structureplugin;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.jira.JiraConfig;
import io.github.torbeno.tom.jira.structureplugin.dto.Attribute;
import io.github.torbeno.tom.jira.structureplugin.dto.AttributesValuesUpdateRequest;
import io.github.torbeno.tom.jira.structureplugin.dto.AttributesValuesUpdateResponse;
import io.github.torbeno.tom.jira.structureplugin.dto.Forest;
import io.github.torbeno.tom.jira.structureplugin.dto.ForestRequestVersion;
import io.github.torbeno.tom.jira.structureplugin.dto.ForestSpec;
import io.github.torbeno.tom.jira.structureplugin.dto.ForestUpdate;
import io.github.torbeno.tom.jira.structureplugin.dto.ForestUpdatesResponse;
import io.github.torbeno.tom.jira.structureplugin.dto.ForestsRequest;
import io.github.torbeno.tom.jira.structureplugin.dto.Transform;
import io.github.torbeno.tom.retrofit.BasicAuthInterceptor;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class StructurePluginOperations {

  /**
   * Attribute ids sent in the request and matched against the attribute ids in the response; both
   * are asked for in TEXT format.
   */
  private static final String SUMMARY = "summary";
  private static final String KEY = "key";
  private static final String TEXT = "text";

  private final MigrationLogger logger;
  private final StructurePluginClient api;

  /**
   * The client is built once from the config, and the three timeouts are read as whole minutes.
   */
  public StructurePluginOperations(JiraConfig config, MigrationLogger logger) {
    this.logger = logger;
    RetrofitBuilder retrofitBuilder =
        new RetrofitBuilder()
            .withEndpoint(config.getEndpoint())
            .withAuthInterceptor(
                new BasicAuthInterceptor(config.getUsername(), config.getPassword()))
            .withSslTrustAll(config.getSslTrustAll())
            .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
            .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
            .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));
    // Request logging and body logging are switched on independently.
    if (config.isRequestLog()) {
      retrofitBuilder.withLogger();
    }
    if (config.isRequestBodyLog()) {
      retrofitBuilder.withBodyLogger();
    }
    this.api = retrofitBuilder.built().create(StructurePluginClient.class);
  }

  /**
   * Exceptions from row parsing also land in this catch, such as a duplicate row id or digits too
   * long for a long in the formula.
   */
  public List<String> findFolderStructure(Long structureId, String issueKey, String issueId) {
    try {
      ForestUpdatesResponse forestUpdatesResponse =
          RetrofitUtils.doCall(
              api.getStructurePoll(
                  new ForestsRequest()
                      .setForests(
                          List.of(
                              new Forest()
                                  .setSpec(getForestSpec(structureId, issueId))
                                  .setVersion(getVersion())))));
      // Only a response with exactly one forest update is used, matching the single forest
      // requested; zero or several give an empty list.
      if (CollectionUtils.isEmpty(forestUpdatesResponse.getForestUpdates())
          || forestUpdatesResponse.getForestUpdates().size() != 1) {
        return List.of();
      }

      // A null formula leaves the Optional empty, which also yields an empty list.
      return forestUpdatesResponse.getForestUpdates().stream()
          .findFirst()
          .map(ForestUpdate::getFormula)
          .map(formula -> findFolderStructureFromFormula(structureId, issueKey, issueId, formula))
          .orElse(List.of());

    } catch (Exception e) {
      logger.error("Could not execute getStructurePoll request", e);
      return List.of();
    }
  }

  private List<String> findFolderStructureFromFormula(
      Long structureId, String issueKey, String issueId, String formula) {
    // Maps row id to order number, e.g. the formula "5:0:a,7:1:b" gives {5=0, 7=1}.
    Map<Long, Long> rows = fetchRows(formula);
    if (MapUtils.isEmpty(rows)) {
      return List.of();
    }

    // Only the ids are sent; the order numbers stay in rows for the final sort.
    List<Long> rowsIds = rows.keySet().stream().toList();

    try {
      // Uses the same forest spec as the poll so the formula's row ids refer to the same forest;
      // true and 500 are fixed query values.
      AttributesValuesUpdateResponse updateResponse =
          RetrofitUtils.doCall(
              api.getStructureAttributes(
                  true,
                  500,
                  new AttributesValuesUpdateRequest()
                      .setForestSpec(getForestSpec(structureId, issueId))
                      .setRows(rowsIds)
                      .setAttributes(
                          List.of(
                              new Attribute().setFormat(TEXT).setId(SUMMARY),
                              new Attribute().setFormat(TEXT).setId(KEY)))));
      if (updateResponse.getValuesUpdate() == null
          || CollectionUtils.isEmpty(updateResponse.getValuesUpdate().getData())) {
        return List.of();
      }

      // Row id of the issue itself, found by its key
      String issueKeyNumber =
          updateResponse.getValuesUpdate().getData().stream()
              .filter(d -> KEY.equals(d.getAttribute().getId()))
              .flatMap(d -> d.getValues().entrySet().stream())
              .filter(e -> issueKey.equals(e.getValue()))
              .map(Map.Entry::getKey)
              .findAny()
              .orElse(null);

      // Without the issue's own row it cannot be excluded from the result, so an empty list is
      // returned.
      if (issueKeyNumber == null) {
        return List.of();
      }

      // Maps row id as a string to summary for every row except the issue's, dropping null
      // summaries; a row id repeated across data entries makes toMap throw, caught below.
      Map<String, String> foldersNames =
          updateResponse.getValuesUpdate().getData().stream()
              .filter(d -> SUMMARY.equals(d.getAttribute().getId()))
              .flatMap(d -> d.getValues().entrySet().stream())
              .filter(e -> e.getValue() != null)
              .filter(e -> !issueKeyNumber.equals(e.getKey()))
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

      Set<String> foldersStructureNumbers = foldersNames.keySet();

      // Keys are compared as strings because rows holds Long ids. E.g. rows {5=0, 7=1, 9=2} with 9
      // as the issue's row yields the summaries of 5 then 7, and rows without a summary are
      // skipped.
      return rows.entrySet().stream()
          .filter(e -> foldersStructureNumbers.contains(e.getKey().toString()))
          .sorted(Map.Entry.comparingByValue())
          .map(e -> foldersNames.get(e.getKey().toString()))
          .toList();
    } catch (Exception e) {
      logger.error("Could not execute getStructureAttributes request", e);
      return List.of();
    }
  }

  private Map<Long, Long> fetchRows(String formula) {
    // A null or blank formula gives an empty map, which the caller treats as no result.
    if (StringUtils.isBlank(formula)) {
      return Map.of();
    }

    // Entries that fail to parse are dropped; a row id appearing twice makes toMap throw up to
    // findFolderStructure.
    return Arrays.stream(formula.split(","))
        .map(this::getRowIdAndOrder)
        .filter(Objects::nonNull)
        .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
  }

  // Parses the row id and order from a formula entry
  private Pair<Long, Long> getRowIdAndOrder(String row) {
    if (StringUtils.isBlank(row)) {
      return null;
    }

    // An entry must begin with digits, a colon, digits and another colon, e.g. "12:3:x" gives (12,
    // 3), while "12:3" does not match.
    Pattern pattern = Pattern.compile("^(?<id>\\d+):(?<order>\\d+):.*$");

    Matcher matcher = pattern.matcher(row);

    if (matcher.find()) {
      return Pair.of(
          Long.parseLong(matcher.group("id")), Long.parseLong(matcher.group("order")));
    } else {
      return null;
    }
  }

  private ForestRequestVersion getVersion() {
    return new ForestRequestVersion().setVersion(-1).setSignature(0);
  }

  /**
   * Shared by both requests; its single transform filters the structure by the given issue id with
   * showSubItems set to true.
   */
  private ForestSpec getForestSpec(Long structureId, String issueId) {
    return new ForestSpec()
        .setStructureId(structureId)
        .setTransforms(
            List.of(
                new Transform()
                    .setModule("com.almworks.jira.structure:filter-item")
                    .setParams(Map.of("item", issueId, "showSubItems", true))));
  }
}
