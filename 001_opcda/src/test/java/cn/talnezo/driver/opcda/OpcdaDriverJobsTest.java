/*
 * Spring Boot tests of each driver job through the real beans and MockMvc: the variable scan over
 * POST /variables, start with config merging and server failover, the current-server endpoint,
 * run, batchRun, writeTag, schema and stop. Nothing answers OPC DA on the configured host, so each
 * job is checked on its failure paths: connect errors, the not-connected message and the
 * unknown-device message, plus the run logs sent to the spied DataSender. Connect failures are
 * recorded by client threads, so the tests poll for them with await.
 */
package cn.talnezo.driver.opcda;

import cn.talnezo.driver.opcda.models.Command;
import cn.talnezo.driver.opcda.models.Config;
import cn.talnezo.driver.opcda.models.Tag;
import cn.talnezo.driver.opcda.services.OpcDaClient;
import cn.talnezo.driver.opcda.services.OpcDaDriverImpl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.talnezo.sdk.driver.config.DriverSingleConfig;
import io.github.talnezo.sdk.driver.data.DataSender;
import io.github.talnezo.sdk.driver.listener.BatchCmd;
import io.github.talnezo.sdk.driver.listener.Cmd;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Every job of the OPC DA driver through the real beans. No DCOM server listens on 127.0.0.1, so
 * the server-facing steps end in the code's own error paths.
 */
@SpringBootTest
@AutoConfigureMockMvc
class OpcdaDriverJobsTest {

    /**
     * Server settings shared with OpcdaCollectTest: host, domain, user, password and ClsID, with
     * no ProgID.
     */
    static final String SERVER = "\"host\":\"127.0.0.1\",\"domain\":\"localhost\",\"user\":\"opc\",\"password\":\"secret\","
            + "\"clsid\":\"F8582CF2-88FB-11D0-B850-00C0F0104305\"";

    /**
     * Message that run, batchRun and writeTag give back for a known device whose client has no
     * connection yet.
     */
    static final String NOT_CONNECTED = "与服务器连接尚未建立";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ObjectMapper mapper;

    @Autowired
    private OpcDaDriverImpl driver;

    @SpyBean
    private DataSender dataSender;

    /**
     * Stops the shared driver bean after each test, so clients started by one test don't keep
     * trying to connect during the next.
     */
    @AfterEach
    void stopDriver() {
        driver.stop();
    }

    /**
     * Checks condition, then sleeps 200 ms, until the condition is true or the deadline has
     * passed. With 5000 ms that is about 25 checks before the AssertionError.
     */
    static void await(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            TimeUnit.MILLISECONDS.sleep(200);
        }
    }

    /**
     * Parses the JSON into DriverSingleConfig<Config> with the context's ObjectMapper, so the same
     * Jackson setup as in production applies.
     */
    private void start(String json) throws Exception {
        driver.start(mapper.readValue(json, new TypeReference<DriverSingleConfig<Config>>() {
        }));
    }

    /**
     * One table t1 with device d1 holding tag v1 on item Tag1, with the Channel1. item prefix.
     */
    private void startOneDevice() throws Exception {
        start("{\"config\":{\"settings\":{" + SERVER + ",\"itemPrefixName\":\"Channel1.\"}},\"tables\":[{\"id\":\"t1\",\"devices\":"
                + "[{\"id\":\"d1\",\"config\":{\"tags\":[{\"id\":\"v1\",\"name\":\"v1\",\"itemid\":\"Tag1\"}]}}]}]}");
    }

    /**
     * Returns "" when getCurrentServer succeeds and the IllegalStateException's message when it
     * fails. Any other exception still propagates.
     */
    private String failure(String tableId, String deviceId) {
        try {
            driver.getCurrentServer(tableId, deviceId);
            return "";
        } catch (IllegalStateException e) {
            return e.getMessage();
        }
    }

    /**
     * Returns the raw response body decoded as UTF-8, since the messages are Chinese text.
     */
    private String scan(String body) throws Exception {
        return mvc.perform(post("/variables").contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void scanAnswersBadConfigurationAndUnreachableServers() throws Exception {
        // BACKUP_ONLY without a servers list leaves nothing to connect to. The scan reports this
        // as a configuration error, not as a connect failure.
        assertThat(mapper.readTree(scan("{\"settings\":{\"connectType\":\"BACKUP_ONLY\"," + SERVER + "}}")).get("msg").asText())
                .isEqualTo("连接服务器失败, 服务器配置有误, 配置不正确. 请检查服务器配置是否正确并且是否和连接类型是否匹配");
        // Valid settings with paging given still end in the all-servers-failed message, because
        // the host does not answer.
        assertThat(mapper.readTree(scan("{\"settings\":{" + SERVER + "},\"offset\":0,\"limit\":10}")).get("msg").asText())
                .isEqualTo("所有 OPC 服务器均连接失败");
        // backups only, with no top-level host
        assertThat(mapper.readTree(scan("{\"settings\":{\"connectType\":\"BACKUP_ONLY\",\"servers\":[{" + SERVER + ",\"enabled\":true}]}}"))
                .get("msg").asText()).isEqualTo("所有 OPC 服务器均连接失败");
    }

    @Test
    @SuppressWarnings("unchecked")
    void startMergesGroupsAndTriesTheServersInTurn() throws Exception {
        // Top-level settings add one enabled backup. Table t1 has table-level tag v1, with d1
        // inheriting it and d2 setting overWrite. Table t2's d1 has its own host, an empty servers
        // list and its own tag.
        start("{\"config\":{\"settings\":{" + SERVER + ",\"servers\":[{\"name\":\"backup\",\"host\":\"127.0.0.3\","
                + "\"clsid\":\"F8582CF2-88FB-11D0-B850-00C0F0104305\",\"enabled\":true}]}},\"tables\":["
                + "{\"id\":\"t1\",\"config\":{\"tags\":[{\"id\":\"v1\",\"itemid\":\"Tag1\"}]},\"devices\":[{\"id\":\"d1\"},"
                + "{\"id\":\"d2\",\"config\":{\"settings\":{\"overWrite\":true}}}]},"
                + "{\"id\":\"t2\",\"devices\":[{\"id\":\"d1\",\"config\":{\"settings\":{\"host\":\"127.0.0.2\",\"servers\":[]},"
                + "\"tags\":[{\"id\":\"v2\",\"itemid\":\"Tag2\"}]}}]}]}");

        List<OpcDaClient> clients = (List<OpcDaClient>) ReflectionTestUtils.getField(driver, "clients");
        // Only clients that hold devices are counted, and they fall into exactly two distinct
        // server groups.
        assertThat(clients.stream().filter(client -> client.getDeviceCount() > 0).map(OpcDaClient::getServerGroup).distinct()).hasSize(2);
        // After overWrite, d2 has no inherited tags, and the driver reports it as an unknown
        // device.
        assertThat(failure("t1", "d2")).isEqualTo("设备不存在");
        // Each group's first failure names its own master host. The messages come from client
        // threads, so they are polled.
        await(20_000, () -> failure("t1", "d1").startsWith("连接服务器 '127.0.0.1' 失败"));
        await(20_000, () -> failure("t2", "d1").startsWith("连接服务器 '127.0.0.2' 失败"));
        // the backup of the first group is tried after the master
        await(20_000, () -> failure("t1", "d1").startsWith("连接服务器 '127.0.0.3' 失败"));
    }

    @Test
    void currentServerShowsTheConnectFailureOrAnUnknownDevice() throws Exception {
        startOneDevice();
        await(20_000, () -> !failure("t1", "d1").isEmpty());
        // GET /server/{table}/{device} reports connected false with the stored failure text, and
        // gives the unknown-device message for d9.
        mvc.perform(get("/server/t1/d1"))
                .andExpect(jsonPath("$.connected").value(false))
                .andExpect(jsonPath("$.message").value(startsWith("连接服务器 '127.0.0.1' 失败")));
        mvc.perform(get("/server/t1/d9")).andExpect(jsonPath("$.message").value("设备不存在"));
    }

    private Cmd<Command> command(String deviceId) throws Exception {
        // Command c1 for table t1 with params {v:5} and two ops: v on Tag1 with value 1, and w on
        // Tag2 with value 2.
        return mapper.readValue("{\"serialNo\":\"r1\",\"modelId\":\"t1\",\"deviceId\":\"" + deviceId + "\",\"command\":{\"id\":\"c1\","
                + "\"params\":{\"v\":5},\"ops\":[{\"param\":\"v\",\"itemid\":\"Tag1\",\"value\":1},{\"param\":\"w\",\"itemid\":\"Tag2\",\"value\":2}]}}",
                new TypeReference<Cmd<Command>>() {
                });
    }

    @Test
    void runReplacesParamsAndReportsTheClientsMessage() throws Exception {
        startOneDevice();
        Cmd<Command> cmd = command("d1");
        // d1 exists but has no connection, so run returns the not-connected text.
        assertThat(driver.run(cmd)).isEqualTo(NOT_CONNECTED);
        // Parameters are substituted before the write is attempted: op v takes 5 from params, and
        // op w has no matching key and keeps 2.
        assertThat(cmd.getCommand().getOps()).extracting(op -> op.getValue()).containsExactly(5, 2);
        // The failed run is logged with status FAILURE and the same message.
        verify(dataSender).writeRunLog(argThat(log -> "FAILURE".equals(log.getStatus()) && NOT_CONNECTED.equals(log.getMessage())));

        // An unknown device returns the not-found text and is logged as DEVICE_NOT_EXIST, with the
        // device id appended to the message.
        assertThat(driver.run(command("d9"))).isEqualTo("设备不存在");
        verify(dataSender).writeRunLog(argThat(log -> "DEVICE_NOT_EXIST".equals(log.getStatus()) && "设备不存在: d9".equals(log.getMessage())));
    }

    @Test
    void batchRunListsSuccessAndFailureDevices() throws Exception {
        startOneDevice();
        BatchCmd<Command> cmd = new BatchCmd<>();
        cmd.setSerialNo("b1");
        cmd.setModelId("t1");
        cmd.setDeviceIds(List.of("d1", "d9"));
        cmd.setCommand(command("d1").getCommand());

        // The result is JSON text with failureDevices mapping each device id to its message, and
        // with successDevices. d9 gets its own DEVICE_NOT_EXIST log, and the whole result is
        // logged once with status OK.
        Object result = driver.batchRun(cmd);

        assertThat(mapper.readTree(result.toString()).get("failureDevices").get("d1").asText()).isEqualTo(NOT_CONNECTED);
        assertThat(mapper.readTree(result.toString()).get("successDevices")).isEmpty();
        verify(dataSender).writeRunLog(argThat(log -> "DEVICE_NOT_EXIST".equals(log.getStatus())));
        verify(dataSender).writeRunLog(argThat(log -> "OK".equals(log.getStatus()) && result.equals(log.getMessage())));
    }

    @Test
    void writeTagAddsThePrefixOnce() throws Exception {
        startOneDevice();
        Cmd<Tag> cmd = mapper.readValue("{\"serialNo\":\"w1\",\"modelId\":\"t1\",\"deviceId\":\"d1\",\"command\":{\"itemid\":\"Tag1\",\"params\":3}}",
                new TypeReference<Cmd<Tag>>() {
                });
        // The same Cmd is written twice. The item id ends as Channel1.Tag1 rather than gaining a
        // second prefix, so the prefix is added only when it is missing.
        assertThat(driver.writeTag(cmd)).isEqualTo(NOT_CONNECTED);
        assertThat(driver.writeTag(cmd)).isEqualTo(NOT_CONNECTED);
        assertThat(cmd.getCommand().getItemid()).isEqualTo("Channel1.Tag1");
        // Each of the two attempts logs FAILURE.
        verify(dataSender, times(2)).writeRunLog(argThat(log -> "FAILURE".equals(log.getStatus())));

        cmd.setDeviceId("d9");
        assertThat(driver.writeTag(cmd)).isEqualTo("设备不存在");
    }

    @Test
    @SuppressWarnings("unchecked")
    void schemaAndStop() throws Exception {
        // schema returns text that names config fields, among them the item prefix, ProgID and
        // storage data type.
        assertThat(driver.schema()).contains("itemPrefixName", "progid", "storageDataType");

        startOneDevice();
        // The clients are copied into a new list so they can still be checked after stop.
        List<OpcDaClient> clients = new ArrayList<>((List<OpcDaClient>) ReflectionTestUtils.getField(driver, "clients"));
        driver.stop();
        // After stop, no device is known.
        assertThat(failure("t1", "d1")).isEqualTo("设备不存在");
        // Each client's private running flag has to turn false within 5 seconds.
        await(5_000, () -> clients.stream().noneMatch(client -> ((AtomicBoolean) ReflectionTestUtils.getField(client, "running")).get()));
    }
}
