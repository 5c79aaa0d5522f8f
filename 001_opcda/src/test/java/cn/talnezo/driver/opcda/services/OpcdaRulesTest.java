/*
 * Unit tests, without a Spring context, of the rules the driver's jobs rest on: merging device
 * configuration with model configuration, choosing servers by connect type and comparing server
 * groups, matching names, parsing connect types, converting between variants and Java values,
 * splitting devices over clients at start, and timing scheduled reads. Objects are built directly
 * or through setters, and private driver state is read by reflection. The one test that starts a
 * driver stops it in a finally block.
 */
package cn.talnezo.driver.opcda.services;

import cn.talnezo.driver.opcda.configuration.OpcdaDriverProperties;
import cn.talnezo.driver.opcda.controller.StringMatcher;
import cn.talnezo.driver.opcda.models.Config;
import cn.talnezo.driver.opcda.models.ConnectType;
import cn.talnezo.driver.opcda.models.OpcServerConfig;
import cn.talnezo.driver.opcda.models.OpcServerGroup;
import cn.talnezo.driver.opcda.models.Settings;
import cn.talnezo.driver.opcda.models.Tag;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.talnezo.sdk.driver.config.Device;
import io.github.talnezo.sdk.driver.config.DriverSingleConfig;
import io.github.talnezo.sdk.driver.data.DataSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JICurrency;
import org.jinterop.dcom.core.JIVariant;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;
import static org.mockito.Mockito.mock;

/**
 * The rules the OPC DA driver's jobs rest on.
 */
class OpcdaRulesTest {

    private static Tag tag(String id) {
        return new Tag(id, id);
    }

    /**
     * No tags means a null tag list rather than an empty one. Given tags go into a mutable
     * ArrayList instead of the fixed-size Arrays.asList view.
     */
    private static Config config(Settings settings, Tag... tags) {
        Config config = new Config();
        config.setSettings(settings);
        config.setTags(tags.length == 0 ? null : new ArrayList<>(Arrays.asList(tags)));
        return config;
    }

    @Test
    void configMergeKeepsOwnValuesAndAddsNewTags() {
        Settings deviceSettings = new Settings();
        deviceSettings.setHost("127.0.0.1");
        Settings modelSettings = new Settings();
        modelSettings.setHost("127.0.0.2");
        modelSettings.setProgid("Matrikon.OPC.Simulation.1");
        modelSettings.setInterval(2D);
        Config device = config(deviceSettings, tag("a"));

        // The device keeps its own host, takes the model's progid and interval where it has none,
        // and gains tag b, while the duplicate a is not added twice.
        device.merge(config(modelSettings, tag("a"), tag("b")));

        assertThat(device.getTags()).extracting(Tag::getId).containsExactly("a", "b");
        assertThat(device.getSettings().getHost()).isEqualTo("127.0.0.1");
        assertThat(device.getSettings().getProgid()).isEqualTo("Matrikon.OPC.Simulation.1");
        assertThat(device.getSettings().getInterval()).isEqualTo(2D);

        // A config with no settings takes the model's Settings object itself, not a copy, along
        // with the model's tags.
        Config empty = config(null);
        empty.merge(config(modelSettings, tag("b")));
        assertThat(empty.getSettings()).isSameAs(modelSettings);
        assertThat(empty.getTags()).extracting(Tag::getId).containsExactly("b");
    }

    @Test
    void configMergeWithOverWriteIgnoresInheritedTags() {
        Settings overWrite = new Settings();
        overWrite.setOverWrite(true);
        Config device = config(overWrite);

        // With overWrite, the device gets no inherited tags. Its null tag list becomes an empty
        // list, not null, since isEmpty would fail on null.
        device.merge(config(new Settings(), tag("b")));

        assertThat(device.getTags()).isEmpty();
    }

    @Test
    void settingsMergeFillsBlanksAndKeepsTheLargerTagCount() {
        Settings device = new Settings();
        // A host of one space counts as missing and is filled from the model. An item prefix set
        // to "" is kept.
        device.setHost(" ");
        device.setItemPrefixName("");
        device.setTagCountPerConnection(100);
        Settings model = new Settings();
        model.setHost("127.0.0.1");
        model.setItemPrefixName("Channel1.");
        model.setTagCountPerConnection(50);
        model.setUniqueConnection(true);
        model.setConnectType("MASTER_ONLY");

        device.merge(model);

        assertThat(device.getHost()).isEqualTo("127.0.0.1");
        assertThat(device.getItemPrefixName()).isEmpty();
        // The larger tag count wins: the device's 100 beats the model's 50, and a fresh Settings
        // ends with the model's 50.
        assertThat(device.getTagCountPerConnection()).isEqualTo(100);
        // uniqueConnection and connectType come from the model. recoveryToMaster ends false and
        // servers ends as an empty list, though neither side set them.
        assertThat(device.isUniqueConnection()).isTrue();
        assertThat(device.getConnectType()).isEqualTo("MASTER_ONLY");
        assertThat(device.getRecoveryToMaster()).isFalse();
        assertThat(device.getServers()).isEmpty();

        Settings zero = new Settings();
        zero.merge(model);
        assertThat(zero.getTagCountPerConnection()).isEqualTo(50);
    }

    private static OpcServerConfig server(String host, boolean enabled) {
        OpcServerConfig server = new OpcServerConfig();
        server.setHost(host);
        server.setClsid("F8582CF2-88FB-11D0-B850-00C0F0104305");
        server.setEnabled(enabled);
        return server;
    }

    /**
     * Top-level master host plus three backups with the same ClsID. The last backup is disabled.
     */
    private static Settings group(String connectType) {
        Settings settings = new Settings();
        settings.setHost("127.0.0.2");
        settings.setClsid("F8582CF2-88FB-11D0-B850-00C0F0104305");
        settings.setConnectType(connectType);
        settings.setServers(Arrays.asList(server("127.0.0.3", true), server("127.0.0.1", true), server("127.0.0.4", false)));
        return settings;
    }

    private static List<String> hosts(OpcServerGroup group) {
        return group.getServers().stream().map(OpcServerConfig::getHost).collect(Collectors.toList());
    }

    @Test
    void serverGroupFiltersByConnectTypeAndPutsTheMasterFirst() {
        // The lower-case type still selects AUTO. AUTO keeps the master and the enabled backups in
        // host order, and an unnamed server is named after its host. sortToMasterFirst then moves
        // the top-level host to the front and marks it master.
        OpcServerGroup auto = new OpcServerGroup(group("auto"));
        assertThat(hosts(auto)).containsExactly("127.0.0.1", "127.0.0.2", "127.0.0.3");
        assertThat(auto.getServer(0).getName()).isEqualTo("127.0.0.1");
        auto.sortToMasterFirst();
        assertThat(hosts(auto)).containsExactly("127.0.0.2", "127.0.0.1", "127.0.0.3");
        assertThat(auto.getServer(0).isMaster()).isTrue();

        // MASTER_ONLY keeps only the top-level host, and BACKUP_ONLY keeps only the enabled
        // backups. With no backup list, a BACKUP_ONLY group is not usable.
        assertThat(hosts(new OpcServerGroup(group("MASTER_ONLY")))).containsExactly("127.0.0.2");
        OpcServerGroup backups = new OpcServerGroup(group("BACKUP_ONLY"));
        backups.sortToMasterFirst();
        assertThat(hosts(backups)).containsExactly("127.0.0.1", "127.0.0.3");

        Settings noBackups = group("BACKUP_ONLY");
        noBackups.setServers(null);
        assertThat(new OpcServerGroup(noBackups).isUsable()).isFalse();
    }

    @Test
    void serverGroupsWithTheSameEffectiveServersAreEqual() {
        // Equality goes by the servers left after filtering. Dropping the disabled backup from the
        // list keeps the group equal, with the same hash. recoveryToMaster takes part in equality
        // too.
        Settings withoutDisabled = group("AUTO");
        withoutDisabled.setServers(group("AUTO").getServers().subList(0, 2));
        assertThat(new OpcServerGroup(group("AUTO"))).isEqualTo(new OpcServerGroup(withoutDisabled))
                .hasSameHashCodeAs(new OpcServerGroup(withoutDisabled));

        Settings recovering = group("AUTO");
        recovering.setRecoveryToMaster(true);
        assertThat(new OpcServerGroup(recovering)).isNotEqualTo(new OpcServerGroup(group("AUTO")));
    }

    private static StringMatcher matcher(List<String> include, List<String> exclude, String regex) {
        StringMatcher matcher = new StringMatcher();
        matcher.setInclude(include);
        matcher.setExclude(exclude);
        matcher.setRegex(regex);
        return matcher;
    }

    @Test
    void stringMatcherNeedsOneIncludeNoExcludeOrTheRegexAlone() {
        // Without a regex, a name matches when it contains at least one include and no exclude,
        // and null lists match everything.
        StringMatcher names = matcher(Arrays.asList("Int", "Real"), Collections.singletonList("Random"), null);
        assertThat(names.match("Bucket.Int4")).isTrue();
        assertThat(names.match("Bucket.Real8")).isTrue();
        assertThat(names.match("Random.Int4")).isFalse();
        assertThat(names.match("Bucket.String")).isFalse();
        assertThat(matcher(null, null, null).match("any")).isTrue();

        // A valid regex decides alone, so the include "nothing" doesn't block a match.
        // "Random.Int" fails for lack of a digit. An invalid pattern with no lists still matches.
        StringMatcher regex = matcher(Collections.singletonList("nothing"), null, "Random\\.Int\\d");
        assertThat(regex.match("Random.Int4")).isTrue();
        assertThat(regex.match("Random.Int")).isFalse();
        assertThat(matcher(null, null, "[").match("any")).isTrue();
    }

    @Test
    void connectTypeIgnoresCaseAndFallsBack() {
        // fromString ignores case and gives null for null. fromOrDefault gives the default for an
        // unknown name.
        assertThat(ConnectType.fromString("backup_only")).isEqualTo(ConnectType.BACKUP_ONLY);
        assertThat(ConnectType.fromString(null)).isNull();
        assertThat(ConnectType.fromOrDefault("ANY", ConnectType.AUTO)).isEqualTo(ConnectType.AUTO);
        assertThat(ConnectType.fromOrDefault("Master_Only", ConnectType.AUTO)).isEqualTo(ConnectType.MASTER_ONLY);
    }

    @Test
    void opcUtilsConvertsVariantsBothWays() throws Exception {
        // Ints, doubles, booleans and strings come back as themselves. Currency becomes a string
        // with four decimals: units 12 and fraction 5 give "12.0005", and -12 with -5000 give
        // "-12.5000". EMPTY becomes null, and an array becomes a list.
        assertThat(OpcUtils.convertToNativeType(JIVariant.makeVariant(42))).isEqualTo(42);
        assertThat(OpcUtils.convertToNativeType(JIVariant.makeVariant(2.5D))).isEqualTo(2.5D);
        assertThat(OpcUtils.convertToNativeType(JIVariant.makeVariant(true))).isEqualTo(true);
        assertThat(OpcUtils.convertToNativeType(JIVariant.makeVariant("text"))).isEqualTo("text");
        assertThat(OpcUtils.convertToNativeType(new JIVariant(new JICurrency(12, 5)))).isEqualTo("12.0005");
        assertThat(OpcUtils.convertToNativeType(new JIVariant(new JICurrency(-12, -5000)))).isEqualTo("-12.5000");
        assertThat(OpcUtils.convertToNativeType(JIVariant.EMPTY())).isNull();
        assertThat(OpcUtils.convertToNativeType(new JIVariant(new JIArray(new Integer[]{1, 2}, true)))).isEqualTo(Arrays.asList(1, 2));

        // null gives a null variant. Lists and Object arrays become arrays that read back as
        // lists, and a short keeps its type on the way back.
        assertThat(OpcUtils.toJIVariant(null).isNull()).isTrue();
        assertThat(OpcUtils.convertToNativeType(OpcUtils.toJIVariant(Arrays.asList(3, "x")))).isEqualTo(Arrays.asList(3, "x"));
        assertThat(OpcUtils.convertToNativeType(OpcUtils.toJIVariant(new Object[]{7}))).isEqualTo(Collections.singletonList(7));
        assertThat(OpcUtils.convertToNativeType(OpcUtils.toJIVariant((short) 9))).isEqualTo((short) 9);
    }

    @Test
    void opcUtilsNeedsAProgIdWithoutAClsId() {
        OpcServerConfig server = server("127.0.0.1", true);
        // A set ClsID is returned as is. A blank ClsID with no ProgID fails with the
        // progId-required message.
        assertThat(OpcUtils.getClsId(server)).isEqualTo("F8582CF2-88FB-11D0-B850-00C0F0104305");
        server.setClsid(" ");
        assertThatThrownBy(() -> OpcUtils.getClsId(server)).hasMessage("progId 不能为空");
        // A device identifier joins the table id and the device id with "#".
        assertThat(OpcUtils.getDeviceIdentifier("t1", "d2")).isEqualTo("t1#d2");
    }

    @Test
    @SuppressWarnings("unchecked")
    void initializeSplitsAGroupByTagsPerConnection() throws Exception {
        OpcdaDriverProperties properties = new OpcdaDriverProperties();
        // With 2 tags per connection, d1's two tags fill one client, d2 and d3 share the second,
        // and a third client is left empty.
        properties.setTagsPerConnection(2);
        // more core threads than processors, with the maximum left at its default
        properties.getPool().setCore(Runtime.getRuntime().availableProcessors() + 1);
        OpcDaDriverImpl driver = new OpcDaDriverImpl(properties, mock(DataSender.class));
        String tables = "[{\"id\":\"t1\",\"devices\":[{\"id\":\"d1\",\"config\":{\"tags\":[{\"id\":\"a\",\"itemid\":\"A\"},{\"id\":\"b\",\"itemid\":\"B\"}]}},"
                + "{\"id\":\"d2\",\"config\":{\"tags\":[{\"id\":\"c\",\"itemid\":\"C\"}]}},{\"id\":\"d3\",\"config\":{\"tags\":[{\"id\":\"d\",\"itemid\":\"D\"}]}}]}]";
        try {
            driver.start(new ObjectMapper().readValue("{\"config\":{\"settings\":{\"host\":\"127.0.0.1\",\"clsid\":\"F8582CF2-88FB-11D0-B850-00C0F0104305\"}},"
                    + "\"tables\":" + tables + "}", new TypeReference<DriverSingleConfig<Config>>() {
            }));
            List<OpcDaClient> clients = (List<OpcDaClient>) ReflectionTestUtils.getField(driver, "clients");
            // 4 tags, 2 per connection: two clients of 2 tags, a device never split
            assertThat(clients).extracting(OpcDaClient::getTagCount).containsExactly(2, 2, 0);
            assertThat(clients).extracting(OpcDaClient::getDeviceCount).containsExactly(1, 2, 0);

            driver.start(new ObjectMapper().readValue("{\"config\":{\"settings\":{\"host\":\"127.0.0.1\",\"uniqueConnection\":true,"
                    + "\"clsid\":\"F8582CF2-88FB-11D0-B850-00C0F0104305\"}},\"tables\":" + tables + "}", new TypeReference<DriverSingleConfig<Config>>() {
            }));
            // The list read before the second start now shows the new split, so start refills the
            // same list object. With uniqueConnection, all three devices go to one client.
            assertThat(clients).extracting(OpcDaClient::getDeviceCount).containsExactly(3, 0);
        } finally {
            // Stopping in finally ends the driver's clients even when an assertion fails.
            driver.stop();
        }
    }

    /**
     * Device d1 of table t1 whose settings hold only an interval, given in seconds.
     */
    private static Device<Config> device(double interval) {
        Settings settings = new Settings();
        settings.setInterval(interval);
        Device<Config> device = new Device<>();
        device.setId("d1");
        device.setTable("t1");
        device.setConfig(config(settings));
        return device;
    }

    @Test
    void delayedTaskWaitsOnePeriodPlusItsDelay() {
        Device<Config> device = device(1.5);
        // The delay is the interval plus the given milliseconds: 1.5 seconds and 300 give about
        // 1800 ms.
        CustomSyncAccess.DelayedTask fixed = new CustomSyncAccess.DelayedTask(device, Collections.emptyList(), 300);
        assertThat(fixed.getDelay(TimeUnit.MILLISECONDS)).isCloseTo(1800L, within(50L));

        // -1 adds nothing, so the delay is about 1500 ms, and this task orders before the 1800 ms
        // one.
        CustomSyncAccess.DelayedTask none = new CustomSyncAccess.DelayedTask(device, Collections.emptyList(), -1);
        assertThat(none.getDelay(TimeUnit.MILLISECONDS)).isCloseTo(1500L, within(50L));
        assertThat(none.compareTo(fixed)).isNegative();

        // 0 adds a random extra, checked only to land the delay between 1400 and 3000 ms. reset
        // drops the extra and leaves the plain interval of about 1500 ms.
        CustomSyncAccess.DelayedTask random = new CustomSyncAccess.DelayedTask(device, Collections.emptyList(), 0);
        assertThat(random.getDelay(TimeUnit.MILLISECONDS)).isBetween(1400L, 3000L);
        random.reset();
        assertThat(random.getDelay(TimeUnit.MILLISECONDS)).isCloseTo(1500L, within(50L));
    }
}
