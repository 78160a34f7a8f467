/*
 * Holds the settings for one migration run as a serializable bean: a Type value, three logging
 * flags, two behaviour flags that default to true, and one nested settings object for each
 * supported system. Lombok generates the accessors, so the class has no hand-written methods.
 */
package io.github.torbeno.tom.generic.configuration;

import io.github.torbeno.tom.alm.AlmConfig;
import io.github.torbeno.tom.almjson.AlmJsonConfig;
import io.github.torbeno.tom.azure.AzureConfig;
import io.github.torbeno.tom.cucumberstudio.CucumberStudioConfig;
import io.github.torbeno.tom.generic.dto.Type;
import io.github.torbeno.tom.jira.JiraConfig;
import io.github.torbeno.tom.qase.QaseConfig;
import io.github.torbeno.tom.qasejson.QaseJsonConfig;
import io.github.torbeno.tom.rtmcloud.RtmCloudConfig;
import io.github.torbeno.tom.targetprocesscsv.TargetProcessCsvConfig;
import io.github.torbeno.tom.testit.TestItConfig;
import io.github.torbeno.tom.testitcsv.TestItCsvConfig;
import io.github.torbeno.tom.testlinkxml.TestLinkXmlConfig;
import io.github.torbeno.tom.testops.TestOpsConfig;
import io.github.torbeno.tom.testrail.TestRailConfig;
import io.github.torbeno.tom.testrailxml.TestrailXmlConfig;
import io.github.torbeno.tom.tm4j.Tm4jConfig;
import io.github.torbeno.tom.tm4jcloud.Tm4jCloudConfig;
import io.github.torbeno.tom.xray.XrayConfig;
import io.github.torbeno.tom.xraycloud.XrayCloudConfig;
import io.github.torbeno.tom.yandextracker.YandexTrackerConfig;
import io.github.torbeno.tom.zephyr.ZephyrConfig;
import io.github.torbeno.tom.zephyrcloud.ZephyrCloudConfig;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * Data generates getters, setters, equals, hashCode and toString over every field; chain = true
 * makes each setter return this, so new MigrationConfig().setDebug(true).setType(t) builds a
 * config in one expression.
 */
@Data
@Accessors(chain = true)
public class MigrationConfig implements Serializable {

	/**
	 * A fixed ID stops the JVM from deriving one from the class shape, so adding fields does not
	 * change the ID.
	 */
	private static final long serialVersionUID = 1L;

	private Type type;

	private boolean debug;

	private boolean requestLog;

	private boolean requestBodyLog;

	/**
	 * These two flags start true, while the other booleans start false, so a config that never
	 * sets them keeps true.
	 */
	private boolean oneByOne = true;
	private boolean withMigrationTag = true;

	/**
	 * Nested configs stay null until set, so readers must check for null before use.
	 */
	private AllureConfig allureConfig;
	private AlmConfig almConfig;
	private AlmJsonConfig almJsonConfig;
	private AzureConfig azureConfig;
	private FilesConfig filesConfig;
	private JiraConfig jiraConfig;
	private ZephyrConfig zephyrConfig;
	private ZephyrCloudConfig zephyrCloudConfig;
	private QaseConfig qaseConfig;
	private QaseJsonConfig qaseJsonConfig;
	private RtmCloudConfig rtmCloudConfig;
	private TestOpsConfig testopsConfig;
	private TestItConfig testItConfig;
	private TestLinkXmlConfig testLinkXmlConfig;
	private TestRailConfig testrailConfig;
	/**
	 * This is the only nested config created up front, so its getter returns an object even if
	 * nothing set it, unless a caller passes null to its setter.
	 */
	private TestrailXmlConfig testrailXmlConfig = new TestrailXmlConfig();
	private Tm4jConfig tm4jConfig;
	private Tm4jCloudConfig tm4jCloudConfig;
	private XrayConfig xrayConfig;
	private XrayCloudConfig xrayCloudConfig;
	private TargetProcessCsvConfig targetProcessCsvConfig;
	private CucumberStudioConfig cucumberStudioConfig;
	private YandexTrackerConfig ytConfig;
	private TestItCsvConfig testItCsvConfig;
}
