/*
 * Enumerates the supported system types and pairs each constant with a lowercase, hyphenated
 * string. Because value() carries @JsonValue, Jackson writes a constant as that string instead of
 * its enum name.
 */
package io.github.torbeno.tom.generic.dto;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serial;
import java.io.Serializable;

public enum Type implements Serializable {

    ALM("alm"),

    ALM_JSON("alm-json"),

    AZURE("azure"),

    QASE("qase"),

    QASE_JSON("qase-json"),

    ZEPHYR("zephyr"),

    ZEPHYR_CLOUD("zephyr-cloud"),

    TEST_RAIL("testrail"),

    TEST_RAIL_XML("testrail-xml"),

    TM4J("tm4j"),

    TM4J_CLOUD("tm4j-cloud"),

    TM4J_XML("tm4j-xml"),

    RTM_CLOUD("rtm-cloud"),

    TESTOPS("testops"),

    TEST_IT("testit"),

    XRAY("xray"),

    XRAY_CLOUD("xray-cloud"),

    TESTLINK_XML("testlink-xml"),

    TARGET_PROCESS_CSV("targetprocess-csv"),

    CUCUMBER_STUDIO("cucumber-studio"),

    TEST_IT_CSV("testit-csv"),

    YANDEX_TRACKER("yandex-tracker");

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor and used as the JSON form. For example, TEST_RAIL is written as
     * "testrail" and TM4J_CLOUD as "tm4j-cloud".
     */
    private final String val;

    Type(String value) {
        this.val = value;
    }

    @JsonValue
    public String value() {
        return val;
    }

}
