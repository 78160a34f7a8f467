package io.github.torbeno.tom.stubs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the stand-ins a person names (all when none is named) on their fixed localhost ports, which the example
 * configs in stubs/config/ point at: {@code java -cp target/tom.jar io.github.torbeno.tom.stubs.StubLauncher testops alm}.
 */
public final class StubLauncher {

    /** Stand-in name to its class in this package and its port. */
    public static final Map<String, Map.Entry<String, Integer>> STUBS = new LinkedHashMap<>();

    static {
        add("testops", "TestOpsStub", 8900);
        add("jira", "JiraStub", 8901);
        add("xray", "XrayStub", 8902);
        add("xray-cloud", "XrayCloudStub", 8903);
        add("zephyr", "ZephyrStub", 8904);
        add("zephyr-cloud", "ZephyrCloudStub", 8905);
        add("tm4j", "Tm4jStub", 8906);
        add("tm4j-cloud", "Tm4jCloudStub", 8907);
        add("rtm-cloud", "RtmCloudStub", 8908);
        add("alm", "AlmStub", 8910);
        add("azure", "AzureStub", 8911);
        add("cucumber-studio", "CucumberStudioStub", 8912);
        add("qase", "QaseStub", 8913);
        add("testrail", "TestRailStub", 8914);
        add("testit", "TestItStub", 8915);
        add("yandex-tracker", "YandexTrackerStub", 8916);
    }

    private StubLauncher() {
    }

    private static void add(String name, String className, int port) {
        STUBS.put(name, Map.entry(className, port));
    }

    public static void main(String[] args) throws Exception {
        for (String name : args.length == 0 ? List.copyOf(STUBS.keySet()) : List.of(args)) {
            var stub = STUBS.get(name);
            if (stub == null) {
                System.out.println("Unknown stand-in " + name + "; known: " + STUBS.keySet());
                continue;
            }
            Class<?> type;
            try {
                type = Class.forName(StubLauncher.class.getPackageName() + "." + stub.getKey());
            } catch (ClassNotFoundException e) {
                System.out.println("Stand-in " + name + " is not in this build");
                continue;
            }
            var server = (StubServer) type.getDeclaredConstructor().newInstance();
            server.start(stub.getValue());
            System.out.println("Stand-in " + name + " listens on " + server.url());
        }
    }
}
