/*
 * Unit checks, without the example server or Spring, of the rules the driver relies on. They cover
 * value conversion both ways in TypeConvert, parsing and lookups in OpcuaUtils, name filtering in
 * NodeMatcher, merging a device config with inherited config and settings, and how OpcServerGroup
 * picks, orders and compares servers. The settings and server helpers build one master, two
 * enabled backups and one disabled entry, and the group tests share them.
 */
package cn.talnezo.driver.opcua;

import cn.talnezo.driver.opcua.dto.NodeMatcher;
import cn.talnezo.driver.opcua.models.Command;
import cn.talnezo.driver.opcua.models.Config;
import cn.talnezo.driver.opcua.models.ConnectType;
import cn.talnezo.driver.opcua.models.OpcServerConfig;
import cn.talnezo.driver.opcua.models.OpcServerGroup;
import cn.talnezo.driver.opcua.models.Settings;
import cn.talnezo.driver.opcua.models.Tag;
import cn.talnezo.driver.opcua.service.OpcuaUtils;
import cn.talnezo.driver.opcua.service.TypeConvert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.IdType;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The rules the OPC UA driver's jobs rest on.
 */
class OpcuaRulesTest {

    @Test
    void typeConvertMapsServerValuesToJavaTypes() {
        // 4,000,000,000 exceeds the int range, so an unsigned 32-bit value converts to Long, while
        // an unsigned byte of 200 converts to Integer.
        assertThat(TypeConvert.convert(Unsigned.uint(4_000_000_000L))).isEqualTo(4_000_000_000L);
        assertThat(TypeConvert.convert(Unsigned.ubyte(200))).isEqualTo(200);
        // A ByteString becomes the String of its bytes and a LocalizedText becomes a String. null
        // stays null, and an unsupported type such as int[] throws IllegalArgumentException.
        assertThat(TypeConvert.convert(ByteString.of("abc".getBytes()))).isEqualTo("abc");
        assertThat(TypeConvert.convert(LocalizedText.english("x"))).isInstanceOf(String.class);
        assertThat(TypeConvert.convert(null)).isNull();
        assertThatThrownBy(() -> TypeConvert.convert(new int[0])).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void typeConvertBuildsVariantsForWrites() {
        // UNSIGNED_INTEGER drops the fraction, so 7.9 gives UInteger 7. UINT32 accepts
        // 3,000,000,000, which is above the int range.
        assertThat(TypeConvert.toVariant("UNSIGNED_INTEGER", "7.9").getValue()).isEqualTo(UInteger.valueOf(7));
        assertThat(TypeConvert.toVariant("UINT32", "3000000000").getValue()).isEqualTo(UInteger.valueOf(3_000_000_000L));
        // Type names are matched without regard to case, and both a number and a numeric string
        // are accepted.
        assertThat(TypeConvert.toVariant("int16", 21).getValue()).isEqualTo((short) 21);
        // A numeric string such as 0.6 reads as true and words are matched without regard to case,
        // while other words such as yes are rejected.
        assertThat(TypeConvert.toVariant("BOOL", "0.6").getValue()).isEqualTo(true);
        assertThat(TypeConvert.toVariant("BOOLEAN", "False").getValue()).isEqualTo(false);
        // Strings are trimmed before writing.
        assertThat(TypeConvert.toVariant("STRING", " Abc ").getValue()).isEqualTo("Abc");
        assertThatThrownBy(() -> TypeConvert.toVariant("BOOL", "yes")).isInstanceOf(IllegalArgumentException.class);
        // Blank, null and unsupported-type input each fail with a different message, and a
        // non-numeric INT32 fails with NumberFormatException.
        assertThatThrownBy(() -> TypeConvert.toVariant("DOUBLE", " ")).hasMessageContaining("cannot parse");
        assertThatThrownBy(() -> TypeConvert.toVariant("DOUBLE", null)).hasMessage("value is null");
        assertThatThrownBy(() -> TypeConvert.toVariant("DATE", 1)).hasMessageContaining("不支持的数据类型");
        assertThatThrownBy(() -> TypeConvert.toVariant("INT32", "x")).isInstanceOf(NumberFormatException.class);
    }

    @Test
    void opcuaUtilsParsesModesPoliciesAndTypes() {
        // Mode and policy names are matched without regard to case, and Sign&Encrypt maps to
        // SignAndEncrypt. Unknown or null input throws with the input in the message.
        assertThat(OpcuaUtils.getMessageSecurityMode("sign")).isEqualTo(MessageSecurityMode.Sign);
        assertThat(OpcuaUtils.getMessageSecurityMode("Sign&Encrypt")).isEqualTo(MessageSecurityMode.SignAndEncrypt);
        assertThatThrownBy(() -> OpcuaUtils.getMessageSecurityMode("plain")).hasMessage("未知的安全模式: plain");
        assertThat(OpcuaUtils.getSecurityPolicy("basic256sha256")).isEqualTo(SecurityPolicy.Basic256Sha256);
        assertThatThrownBy(() -> OpcuaUtils.getSecurityPolicy(null)).hasMessage("未知的安全策略: null");
        // formatIdType gives the letter used in NodeId strings; the next check parses a ns=2
        // string built with the Guid letter.
        assertThat(OpcuaUtils.formatIdType(IdType.Numeric)).isEqualTo("i");
        assertThat(NodeId.parse("ns=2;" + OpcuaUtils.formatIdType(IdType.Guid) + "=09087e75-8e5e-499b-954f-f2a9603db28a").getType())
                .isEqualTo(IdType.Guid);
        // backingClass2dataType maps a class simple name to a driver type name and gives null for
        // a name it does not map.
        assertThat(OpcuaUtils.backingClass2dataType("UInteger")).isEqualTo("UNSIGNED_INTEGER");
        assertThat(OpcuaUtils.backingClass2dataType("Variant")).isNull();
        // Device keys join the table id and the device id with #.
        assertThat(OpcuaUtils.getDeviceIdentifier("t1", "d1")).isEqualTo("t1#d1");
        assertThat(OpcuaUtils.object2Variant("bool", "1")).isEqualTo(new Variant(true));
        assertThatThrownBy(() -> OpcuaUtils.object2Variant("DATE", "1")).isInstanceOf(IllegalArgumentException.class);
        // Port 1 on the loopback address is expected to have no listener, so endpoint discovery
        // fails and its message is checked.
        assertThatThrownBy(() -> OpcuaUtils.getEndpoint(server("opc.tcp://127.0.0.1:1/none", false), true))
                .hasMessageContaining("DiscoveryClient获取 OpcUa 服务器列表出错");
    }

    @Test
    void nodeMatcherExcludesFirstNeedsEveryIncludeAndMatchesWholeNames() {
        // Null include and exclude lists with a blank regex accept every name. init must run
        // before check.
        NodeMatcher all = new NodeMatcher(null, null, " ");
        all.init();
        assertThat(all.check("anything")).isTrue();

        // The arguments are includes, excludes and regex. Int32 holds both Int and 32, and Int16
        // lacks 32. UInt32 is rejected by the exclude U even though it holds both includes.
        NodeMatcher matcher = new NodeMatcher(Arrays.asList("Int", "32"), Collections.singletonList("U"), null);
        matcher.init();
        assertThat(matcher.check("Int32")).isTrue();
        assertThat(matcher.check("Int16")).isFalse();
        assertThat(matcher.check("UInt32")).isFalse();

        // The regex must match the whole name: b matches b but not abc.
        NodeMatcher regex = new NodeMatcher(null, null, "b");
        regex.init();
        assertThat(regex.check("b")).isTrue();
        assertThat(regex.check("abc")).isFalse();

        // An unparsable regex fails in init, not later in check.
        assertThatThrownBy(new NodeMatcher(null, null, "(")::init).isInstanceOf(IllegalArgumentException.class);
    }

    private static Tag tag(String id) {
        Tag tag = new Tag();
        tag.setId(id);
        return tag;
    }

    @Test
    void configMergeKeepsOwnEntriesAndAddsNewOnes() {
        Settings own = new Settings();
        own.setEndPointUrl("opc.tcp://own");
        Config device = new Config(new ArrayList<>(Arrays.asList(tag("a"))), null, own);
        Settings inherited = new Settings();
        inherited.setEndPointUrl("opc.tcp://model");
        inherited.setInterval(2.0);
        Command command = new Command();
        command.setId("c1");
        Config model = new Config(Arrays.asList(tag("a"), tag("b")), Collections.singletonList(command), inherited);

        device.merge(model);

        assertThat(device.getTags()).extracting(Tag::getId).containsExactly("a", "b");
        assertThat(device.getCommands()).containsExactly(command);
        assertThat(device.getSettings().getEndPointUrl()).isEqualTo("opc.tcp://own");
        assertThat(device.getSettings().getInterval()).isEqualTo(2.0);

        // Merging two empty configs gives an empty tag list rather than null, while settings stay
        // null.
        Config empty = new Config();
        empty.merge(new Config());
        assertThat(empty.getTags()).isEmpty();
        assertThat(empty.getSettings()).isNull();
    }

    @Test
    void settingsMergeFillsOnlyWhatIsMissing() {
        Settings device = new Settings();
        device.setConnectType(" ");
        device.setRecoveryToMaster(false);
        Settings model = new Settings();
        model.setConnectType("MASTER_ONLY");
        model.setRecoveryToMaster(true);
        model.setDisableReportBadQuality(true);
        model.setUniqueConnection(true);
        model.setItemPrefix("p/");

        device.merge(model);

        assertThat(device.getConnectType()).isEqualTo("MASTER_ONLY");
        assertThat(device.getRecoveryToMaster()).isFalse();
        assertThat(device.getDisableReportBadQuality()).isTrue();
        assertThat(device.getDisableReportLatestIfNull()).isFalse();
        assertThat(device.isUniqueConnection()).isTrue();
        assertThat(device.getItemPrefix()).isEqualTo("p/");
        assertThat(device.getServers()).isEmpty();

        // A uniqueConnection that is already true stays true when the model leaves it unset.
        Settings unique = new Settings();
        unique.setUniqueConnection(true);
        unique.merge(new Settings());
        assertThat(unique.isUniqueConnection()).isTrue();
    }

    private static OpcServerConfig server(String url, boolean enabled) {
        // Entries have None mode and policy and no name.
        OpcServerConfig server = new OpcServerConfig();
        server.setEndPointUrl(url);
        server.setSecurityMode("None");
        server.setSecurityPolicy("None");
        server.setEnabled(enabled);
        return server;
    }

    private static Settings settings(String connectType) {
        Settings settings = new Settings();
        settings.setEndPointUrl("opc.tcp://b-master");
        settings.setSecurityMode("None");
        settings.setSecurityPolicy("None");
        settings.setConnectType(connectType);
        // b-master is the top-level endpoint. c-backup and a-backup are enabled backups listed out
        // of order, and d-off is disabled.
        settings.setServers(Arrays.asList(server("opc.tcp://c-backup", true), server("opc.tcp://a-backup", true), server("opc.tcp://d-off", false)));
        return settings;
    }

    private static List<String> urls(OpcServerGroup group) {
        return group.getServers().stream().map(OpcServerConfig::getEndPointUrl).collect(Collectors.toList());
    }

    @Test
    void serverGroupFiltersByConnectTypeAndPutsTheMasterFirst() {
        // A null connect type means AUTO. The group drops d-off, orders servers by URL and names
        // an unnamed server by its URL.
        OpcServerGroup auto = new OpcServerGroup(settings(null));
        assertThat(auto.getConnectType()).isEqualTo(ConnectType.AUTO);
        assertThat(urls(auto)).containsExactly("opc.tcp://a-backup", "opc.tcp://b-master", "opc.tcp://c-backup");
        assertThat(auto.getServer(0).getName()).isEqualTo("opc.tcp://a-backup");
        // sortToMasterFirst moves the master to the front and keeps the backups in their order.
        auto.sortToMasterFirst();
        assertThat(urls(auto)).containsExactly("opc.tcp://b-master", "opc.tcp://a-backup", "opc.tcp://c-backup");

        // Connect types are matched without regard to case. MASTER_ONLY keeps only the top-level
        // endpoint, and BACKUP_ONLY keeps only the backups.
        OpcServerGroup masterOnly = new OpcServerGroup(settings("master_only"));
        assertThat(urls(masterOnly)).containsExactly("opc.tcp://b-master");
        assertThat(new OpcServerGroup(settings("BACKUP_ONLY")).getServers()).noneMatch(OpcServerConfig::isMaster);

        // BACKUP_ONLY without backups leaves the group unusable with an error message instead of
        // throwing.
        Settings noBackups = settings("BACKUP_ONLY");
        noBackups.setServers(null);
        OpcServerGroup unusable = new OpcServerGroup(noBackups);
        assertThat(unusable.isUsable()).isFalse();
        assertThat(unusable.getErrorMessage()).startsWith("配置不正确");
    }

    @Test
    void serverGroupsWithTheSameEffectiveServersAreEqual() {
        // Equality and hashCode ignore disabled entries, since both groups keep the same master
        // and the same two enabled backups.
        Settings withDisabled = settings("AUTO");
        Settings withoutDisabled = settings("AUTO");
        withoutDisabled.setServers(withDisabled.getServers().subList(0, 2));
        assertThat(new OpcServerGroup(withDisabled)).isEqualTo(new OpcServerGroup(withoutDisabled))
                .hasSameHashCodeAs(new OpcServerGroup(withoutDisabled));

        // recoveryToMaster and the connect type both take part in equality.
        Settings recovering = settings("AUTO");
        recovering.setRecoveryToMaster(true);
        assertThat(new OpcServerGroup(recovering)).isNotEqualTo(new OpcServerGroup(withDisabled));
        assertThat(new OpcServerGroup(settings("MASTER_ONLY"))).isNotEqualTo(new OpcServerGroup(withDisabled));
    }
}
