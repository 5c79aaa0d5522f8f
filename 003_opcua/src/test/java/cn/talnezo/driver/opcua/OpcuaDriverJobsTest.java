/*
 * Runs the driver's jobs through the Spring context against the example server. It covers scanning
 * variables over HTTP and through httpProxy, starting collection and checking the points sent,
 * reporting the current server when the master is unreachable, running commands, writing tags, and
 * stopping. The DataSender spy records what the driver sends, and verify with a timeout waits for
 * asynchronous collection. ExampleServer.start runs once before all tests and driver.stop runs
 * after each, so every test that calls start begins without earlier jobs.
 */
package cn.talnezo.driver.opcua;

import cn.talnezo.driver.opcua.dto.CurrentServerInfo;
import cn.talnezo.driver.opcua.dto.SimpleNode;
import cn.talnezo.driver.opcua.dto.TagResponse;
import cn.talnezo.driver.opcua.models.Command;
import cn.talnezo.driver.opcua.models.Config;
import cn.talnezo.driver.opcua.models.Tag;
import cn.talnezo.driver.opcua.service.OpcuaDriverAppImpl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.talnezo.sdk.driver.config.DriverSingleConfig;
import io.github.talnezo.sdk.driver.data.DataSender;
import io.github.talnezo.sdk.driver.listener.BatchCmd;
import io.github.talnezo.sdk.driver.listener.Cmd;
import io.github.talnezo.sdk.driver.model.Field;
import io.github.talnezo.sdk.driver.model.FieldType;
import io.github.talnezo.sdk.driver.model.Point;
import io.github.talnezo.sdk.driver.model.RunLog;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Every job of the OPC UA driver, through the real beans against Milo's example server.
 */
@SpringBootTest(properties = {"opcua.reconnect-interval=500ms", "server.port=0"})
@AutoConfigureMockMvc
class OpcuaDriverJobsTest {

    // Settings fields without enclosing braces, so tests can splice them into a settings object
    // and append more fields. The None policy and mode select no security.
    private static final String SETTINGS = "\"endPointUrl\":\"" + ExampleServer.URL + "\",\"securityPolicy\":\"None\",\"securityMode\":\"None\"";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ObjectMapper mapper;

    @Autowired
    private OpcuaDriverAppImpl driver;

    // A spy rather than a mock: the real sender still runs, while verify can inspect writePoint
    // and writeRunLog calls. clearInvocations resets the record within a test.
    @SpyBean
    private DataSender dataSender;

    @BeforeAll
    static void startServer() throws Exception {
        ExampleServer.start();
    }

    @AfterEach
    void stopDriver() {
        driver.stop();
    }

    // Requires status 200 and returns the response's data node, which holds the list of nodes
    // found.
    private JsonNode scanData(String body) throws Exception {
        String json = mvc.perform(post("/variables").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return mapper.readTree(json).get("data");
    }

    private List<String> scan(String body) throws Exception {
        return identifiers(scanData(body));
    }

    private List<SimpleNode> nodes(JsonNode data) {
        return mapper.convertValue(data, new TypeReference<List<SimpleNode>>() {
        });
    }

    // Keeps only identifiers, in the order they were answered, so page comparisons below depend on
    // order.
    private List<String> identifiers(JsonNode data) {
        return nodes(data).stream().map(SimpleNode::getIdentifier).collect(Collectors.toList());
    }

    @Test
    void scanPagesVariablesAcrossFoldersAndFromTheRoot() throws Exception {
        // Left open so each scan can append offset and limit. Scanning starts from the ns=2
        // HelloWorld node.
        String from = "{\"settings\":{" + SETTINGS + "},\"namespaceIndex\":2,\"identifier\":\"HelloWorld\"";
        // The first 30 nodes must include BooleanArray and, through the index check below, the
        // Boolean scalar.
        List<String> all = scan(from + ",\"offset\":0,\"limit\":30}");
        int scalars = all.indexOf("HelloWorld/ScalarTypes/Boolean");
        assertThat(all).hasSize(30).contains("HelloWorld/ArrayTypes/BooleanArray");
        // indexOf gives -1 when the item is absent, and an index of 0 would make the offset -1, so
        // a positive index guarantees that scalars - 1 is a valid offset.
        assertThat(scalars).isPositive();

        // the page spans two folders, and the proxy answers the same page
        String paged = from + ",\"offset\":" + (scalars - 1) + ",\"limit\":3}";
        // Example: with Boolean at index 10, offset 9 and limit 3 ask for indices 9 to 11, so the
        // page must equal all.subList(9, 12), which is one node before Boolean and two from it on.
        List<String> page = scan(paged);
        assertThat(page).isEqualTo(all.subList(scalars - 1, scalars + 2));
        byte[] body = paged.getBytes(StandardCharsets.UTF_8);
        // httpProxy takes the job name, query parameters and the raw JSON body, and returns a
        // TagResponse whose data holds the nodes.
        TagResponse proxied = (TagResponse) driver.httpProxy("scanTags", Collections.emptyMap(), body);
        assertThat(identifiers(mapper.valueToTree(proxied.getData()))).isEqualTo(page);

        // no start node: from the root, filtered by name
        assertThat(scan("{\"settings\":{" + SETTINGS + "},\"exclude\":\"Array\",\"regex\":\"U?Int32\",\"limit\":2}"))
                .containsExactly("HelloWorld/ScalarTypes/Int32", "HelloWorld/ScalarTypes/UInt32");

        // every variable answers its data type, through /variables and the proxy
        String scalarTypes = "{\"settings\":{" + SETTINGS + "},\"namespaceIndex\":2,\"identifier\":\"HelloWorld/ScalarTypes\",\"regex\":\"Int32|Double\"}";
        // toMap would throw on a duplicate name. The regex Int32|Double is matched against whole
        // names, so only the Int32 and Double variables come back, one of each.
        Map<String, String> dataTypes = nodes(scanData(scalarTypes)).stream().collect(Collectors.toMap(SimpleNode::getName, SimpleNode::getDataType));
        // Int32 reports Integer, so the answered type is a driver type name rather than the node's
        // own type name.
        assertThat(dataTypes).containsOnly(entry("Int32", "Integer"), entry("Double", "Double"));
        proxied = (TagResponse) driver.httpProxy("scanTags", Collections.emptyMap(), scalarTypes.getBytes(StandardCharsets.UTF_8));
        // Proxy answers are compared without regard to order, and only by their data types.
        assertThat(nodes(mapper.valueToTree(proxied.getData()))).extracting(SimpleNode::getDataType).containsExactlyInAnyOrderElementsOf(dataTypes.values());
    }

    @Test
    void scanAnswersBadRegexAndUnusableServerConfig() throws Exception {
        // An unparsable regex still answers 200, and the failure appears only in msg.
        mvc.perform(post("/variables").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"settings\":{" + SETTINGS + "},\"regex\":\"[\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.msg").value("解析正则匹配条件失败"));
        // BACKUP_ONLY with no servers list leaves no usable server, which answers 400 and a
        // connect-failure message. The same connect type with one enabled backup entry and no
        // top-level endpoint then scans normally.
        mvc.perform(post("/variables").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"settings\":{" + SETTINGS + ",\"connectType\":\"BACKUP_ONLY\"}}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.msg")
                        .value("连接服务器失败: 服务器配置有误, 配置不正确. 请检查服务器配置是否正确并且是否和连接类型是否匹配"));
        // backups only, with no top-level endpoint
        assertThat(scan("{\"settings\":{\"connectType\":\"BACKUP_ONLY\",\"servers\":[{" + SETTINGS + ",\"enabled\":true}]},"
                + "\"namespaceIndex\":2,\"identifier\":\"HelloWorld/ScalarTypes\",\"regex\":\"Int32\"}")).containsExactly("HelloWorld/ScalarTypes/Int32");
    }

    // Starts collection with one table t1 and one device d1 whose own config holds the given tags.
    // settings must be a brace-less fragment like SETTINGS, and interval 1 is appended to it.
    private void start(String settings, String tags) throws Exception {
        String json = "{\"config\":{\"settings\":{" + settings + ",\"interval\":1}},\"tables\":[{\"id\":\"t1\",\"devices\":"
                + "[{\"id\":\"d1\",\"config\":{\"tags\":[" + tags + "]}}]}]}";
        driver.start(mapper.readValue(json, new TypeReference<DriverSingleConfig<Config>>() {
        }));
    }

    // Tag JSON whose name equals its id and whose namespace index is the string 2. dataType and
    // storageDataType are passed through as given.
    private static String tag(String id, String identifier, String dataType, String storageDataType) {
        return String.format("{\"id\":\"%s\",\"name\":\"%s\",\"namespaceIndex\":\"2\",\"identifier\":\"%s\",\"dataType\":\"%s\",\"storageDataType\":\"%s\"}",
                id, id, identifier, dataType, storageDataType);
    }

    @Test
    void startSendsPointsWithTheServersValues() throws Exception {
        start(SETTINGS, tag("int32", "HelloWorld/ScalarTypes/Int32", "SIGNED_INTEGER", "INTEGER") + ","
                + tag("dyn", "HelloWorld/Dynamic/Double", "DOUBLE", "DOUBLE"));

        ArgumentCaptor<Point> captor = ArgumentCaptor.forClass(Point.class);
        // Waits up to 40 seconds for at least two writePoint calls. getValue returns the last
        // point captured.
        verify(dataSender, timeout(40_000).atLeast(2)).writePoint(captor.capture());
        Point point = captor.getValue();
        assertThat(point.getTable()).isEqualTo("t1");
        assertThat(point.getId()).isEqualTo("d1");
        // The test expects storageDataType to set the field type: INTEGER and DOUBLE in the tag
        // JSON map to FieldType.INTEGER and FieldType.DOUBLE.
        assertThat(point.getFieldTypes()).containsEntry("int32", FieldType.INTEGER).containsEntry("dyn", FieldType.DOUBLE);
        // Fields are keyed by tag id; toMap would throw if a tag appeared twice in one point.
        Map<String, Object> values = point.getFields().stream().collect(Collectors.toMap(f -> f.getTag().getId(), Field::getValue));
        // The static Int32 is compared with a direct read. The dynamic Double is read by the
        // driver and by the test at different moments, so only its type is checked.
        assertThat(values.get("int32")).isEqualTo(ExampleServer.read("HelloWorld/ScalarTypes/Int32"));
        assertThat(values.get("dyn")).isInstanceOf(Double.class);
    }

    // Reads the current-server JSON for a table and device. A connected answer carries name, host
    // and master, and any other answer carries message; the two CurrentServerInfo constructors
    // follow that split.
    private CurrentServerInfo currentServer(String tableId, String deviceId) throws Exception {
        String json = mvc.perform(get("/server/{tableId}/{deviceId}", tableId, deviceId)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        JsonNode node = mapper.readTree(json);
        return node.get("connected").asBoolean()
                ? new CurrentServerInfo(node.get("name").asText(), node.get("host").asText(), node.get("master").asBoolean())
                : new CurrentServerInfo(node.get("message").asText());
    }

    @Test
    void currentServerIsTheBackupWhenTheMasterIsDown() throws Exception {
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so the master endpoint refuses connections.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String master = "opc.tcp://127.0.0.1:" + closedPort + "/milo";
        // The top-level endpoint acts as master, and the single enabled entry, named backup,
        // points at the example server.
        start("\"endPointUrl\":\"" + master + "\",\"securityPolicy\":\"None\",\"securityMode\":\"None\",\"servers\":[{"
                        + "\"name\":\"backup\",\"endPointUrl\":\"" + ExampleServer.URL + "\",\"securityPolicy\":\"None\","
                        + "\"securityMode\":\"None\",\"enabled\":true}]",
                tag("int32", "HelloWorld/ScalarTypes/Int32", "SIGNED_INTEGER", "INTEGER"));

        // The connection is made in the background, so the test polls for up to 20 seconds.
        // Request errors count as not connected yet.
        ExampleServer.await(20_000, () -> {
            try {
                return currentServer("t1", "d1").isConnected();
            } catch (Exception e) {
                return false;
            }
        });
        CurrentServerInfo info = currentServer("t1", "d1");
        assertThat(info.getName()).isEqualTo("backup");
        // The host is the backup's endpoint URL and master is false, because the master port has
        // no listener.
        assertThat(info.getHost()).isEqualTo(ExampleServer.URL);
        assertThat(info.isMaster()).isFalse();

        byte[] params = "{\"tableId\":\"t1\",\"deviceId\":\"d1\"}".getBytes(StandardCharsets.UTF_8);
        // The proxy job takes tableId and deviceId from the JSON body instead of path variables.
        assertThat(((CurrentServerInfo) driver.httpProxy("currentServer", Collections.emptyMap(), params)).getName()).isEqualTo("backup");
        // An unknown device id gives a not-connected answer that carries the device-does-not-exist
        // message.
        assertThat(currentServer("t1", "d2").getMessage()).isEqualTo("设备不存在");
    }

    /**
     * Repeats a write until the device's subscription is up and the write goes through.
     */
    private void awaitWritten(Callable<Object> write, String expected) throws Exception {
        // Retries every 200 ms for up to 30 seconds. A write that throws or returns any other text
        // counts as not done yet.
        ExampleServer.await(30_000, () -> {
            try {
                return expected.equals(write.call());
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void runWritesEveryOpWithParamsByName() throws Exception {
        // Only the String tag is configured, yet the Int16 op below is still expected to be
        // written, so ops are not limited to the device's tags.
        start(SETTINGS, tag("str", "HelloWorld/ScalarTypes/String", "STRING", "STRING"));
        // Each run uses a unique value, so the later read cannot pass because of a value left by
        // an earlier run.
        String text = "run-" + System.nanoTime();
        // Op text names the params key text, so the test expects the parameter's value instead of
        // x. Op n has no params entry, so its own value 21 is written and converted by dataType
        // INT16 to a short.
        Cmd<Command> cmd = mapper.readValue("{\"serialNo\":\"r1\",\"modelId\":\"t1\",\"deviceId\":\"d1\",\"command\":{\"id\":\"c1\","
                + "\"params\":{\"text\":\"" + text + "\"},\"ops\":["
                + "{\"param\":\"text\",\"namespaceIndex\":\"2\",\"identifier\":\"HelloWorld/ScalarTypes/String\",\"dataType\":\"STRING\",\"value\":\"x\"},"
                + "{\"param\":\"n\",\"namespaceIndex\":\"2\",\"identifier\":\"HelloWorld/ScalarTypes/Int16\",\"dataType\":\"INT16\",\"value\":\"21\"}]}}",
                new TypeReference<Cmd<Command>>() {
                });

        awaitWritten(() -> driver.run(cmd), "指令执行成功");
        assertThat(ExampleServer.read("HelloWorld/ScalarTypes/String")).isEqualTo(text);
        assertThat(ExampleServer.read("HelloWorld/ScalarTypes/Int16")).isEqualTo((short) 21);
        // At least one run log with serial r1 and status OK must have been sent; the retries in
        // awaitWritten may send more than one.
        verify(dataSender, atLeastOnce()).writeRunLog(argThat(log -> "r1".equals(log.getSerialNo()) && "OK".equals(log.getStatus())));

        // Device d9 is not configured. The test expects a message and exactly one run log with
        // status DEVICE_NOT_EXIST, since verify without a count means once.
        cmd.setDeviceId("d9");
        assertThat(driver.run(cmd)).isEqualTo("设备不存在");
        verify(dataSender).writeRunLog(argThat(log -> "DEVICE_NOT_EXIST".equals(log.getStatus())));
    }

    @Test
    void writeTagAddsThePrefixAndRefusesATagWithoutDataType() throws Exception {
        // the device has no config of its own and takes its table's
        driver.start(mapper.readValue("{\"config\":{\"settings\":{" + SETTINGS + ",\"interval\":1,\"itemPrefix\":\"HelloWorld/ScalarTypes/\"}},"
                + "\"tables\":[{\"id\":\"t1\",\"config\":{\"tags\":[" + tag("dbl", "Double", "DOUBLE", "DOUBLE") + "]},\"devices\":[{\"id\":\"d1\"}]}]}",
                new TypeReference<DriverSingleConfig<Config>>() {
                }));
        // A fresh value per run: a nanoTime ending in 789 gives 789.5. The fraction keeps it a
        // true double.
        double value = System.nanoTime() % 1000 + 0.5;
        // The identifier Double is expected to reach HelloWorld/ScalarTypes/Double because the
        // table's itemPrefix is put in front of it. params carries the value to write.
        Cmd<Tag> cmd = mapper.readValue("{\"serialNo\":\"w1\",\"modelId\":\"t1\",\"deviceId\":\"d1\",\"command\":"
                + "{\"namespaceIndex\":\"2\",\"identifier\":\"Double\",\"dataType\":\"DOUBLE\",\"params\":" + value + "}}", new TypeReference<Cmd<Tag>>() {
        });

        awaitWritten(() -> driver.writeTag(cmd), "数据点写入成功");
        assertThat(ExampleServer.read("HelloWorld/ScalarTypes/Double")).isEqualTo(value);

        // Clears earlier calls, so the never check below sees only the refused write.
        clearInvocations(dataSender);
        // Without a dataType the write is expected to be refused before any run log is sent.
        cmd.getCommand().setDataType(null);
        assertThat(driver.writeTag(cmd)).isEqualTo("数据点未配置数据类型");
        verify(dataSender, never()).writeRunLog(any(RunLog.class));
    }

    @Test
    void batchRunSchemaAndStop() throws Exception {
        // Batch commands are refused with a message. schema answers text that names config fields
        // such as endPointUrl, itemPrefix and storageDataType.
        assertThat(driver.batchRun(new BatchCmd<>())).isEqualTo("不支持批量执行指令");
        assertThat(driver.schema()).contains("endPointUrl", "itemPrefix", "storageDataType");

        start(SETTINGS, tag("int32", "HelloWorld/ScalarTypes/Int32", "SIGNED_INTEGER", "INTEGER"));
        // One point proves that collection is running before stop.
        verify(dataSender, timeout(40_000)).writePoint(any(Point.class));
        driver.stop();
        // The 500 ms pause lets a collection already under way finish before the record is
        // cleared. The 2.5 s window after that must then see no new point.
        Thread.sleep(500);
        clearInvocations(dataSender);
        Thread.sleep(2500);
        verify(dataSender, never()).writePoint(any(Point.class));
    }
}
