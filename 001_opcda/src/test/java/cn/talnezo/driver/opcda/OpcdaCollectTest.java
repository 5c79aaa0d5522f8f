/*
 * Spring Boot tests of collection from start to sent point. The real OpcDaDriverImpl is started,
 * and its first OpcDaClient runs its connect task on the test thread against a Server built under
 * mockConstruction. A mocked Group serves reads from the states map, keyed by prefixed item id.
 * Points that reach the spied DataSender are captured and checked for table, device, field values
 * and field types. The connected flag ties the mocked server's disconnect to the group's reads,
 * and each test stops the shared driver bean afterwards.
 */
package cn.talnezo.driver.opcda;

import cn.talnezo.driver.opcda.models.Config;
import cn.talnezo.driver.opcda.services.OpcDaClient;
import cn.talnezo.driver.opcda.services.OpcDaDriverImpl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.talnezo.sdk.driver.config.DriverSingleConfig;
import io.github.talnezo.sdk.driver.data.DataSender;
import io.github.talnezo.sdk.driver.model.Field;
import io.github.talnezo.sdk.driver.model.FieldType;
import io.github.talnezo.sdk.driver.model.Point;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.openscada.opc.lib.da.Group;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.da.ServerConnectionStateListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Collection from a connected server: Mockito mocks stand in for utgard's Server, Group and Item,
 * and the real client, CustomSyncAccess and driver do the rest, down to the point sent.
 */
@SpringBootTest(properties = "logging.level.cn.talnezo.driver.opcda.services=debug")
class OpcdaCollectTest {

    /**
     * Quality word of a good reading in OPC DA. The Bad item uses quality 0, and its field is
     * expected to arrive as null.
     */
    private static final short GOOD = 0xC0;

    @Autowired
    private ObjectMapper mapper;

    @Autowired
    private OpcDaDriverImpl driver;

    /**
     * Wraps the context's real DataSender, so writePoint and writeRunLog calls can be verified and
     * isRunning can be stubbed, while calls that are not stubbed still reach the real bean.
     */
    @SpyBean
    private DataSender dataSender;

    /**
     * What the mocked server answers for each item id.
     */
    private final Map<String, ItemState> states = new HashMap<>();

    /**
     * Cleared when the client disconnects the mocked server; its group then fails to read.
     */
    private volatile boolean connected = true;

    /**
     * The driver is a context bean shared by every test here, so it is stopped after each test to
     * end the clients and threads that test started.
     */
    @AfterEach
    void stopDriver() {
        driver.stop();
    }

    /**
     * Starts the driver, then connects its client to a mocked server. mockConstruction acts on the
     * calling thread only, so the client's connect task runs here instead of on its own thread.
     */
    private void startConnected(String tables) throws Exception {
        // start has to run first. connect needs the client whose own connect thread start has
        // already ended.
        connect(start(tables));
    }

    @SuppressWarnings("unchecked")
    private OpcDaClient start(String tables) throws Exception {
        // A half-second interval and the Channel1. prefix, so tag itemid "Int" is read as
        // "Channel1.Int".
        driver.start(mapper.readValue("{\"config\":{\"settings\":{" + OpcdaDriverJobsTest.SERVER + ",\"interval\":0.5,"
                + "\"itemPrefixName\":\"Channel1.\"}},\"tables\":[" + tables + "]}", new TypeReference<DriverSingleConfig<Config>>() {
        }));
        // Reads the driver's private clients list and takes the first client, which is the one
        // connected to the mocked server.
        OpcDaClient client = ((List<OpcDaClient>) ReflectionTestUtils.getField(driver, "clients")).get(0);
        Thread connectThread = (Thread) ReflectionTestUtils.getField(client, "connectThread");
        // Interrupts the client's own connect thread and waits up to 10 seconds for it to end, so
        // its attempt is over before connect() runs the same task on this thread.
        connectThread.interrupt();
        connectThread.join(10_000);
        return client;
    }

    /**
     * Runs the client's connect task on this thread against a mocked server, and answers the
     * server it made.
     */
    private Server connect(OpcDaClient client) throws Exception {

        // One mocked group serves the whole server. addItems makes one mocked Item per requested
        // id, and each Item reports that id.
        Group group = mock(Group.class);
        when(group.isActive()).thenReturn(true);
        when(group.addItems(any())).thenAnswer(call -> {
            Map<String, Item> items = new HashMap<>();
            for (Object id : varargs(call.getArguments(), 0)) {
                Item item = mock(Item.class);
                when(item.getId()).thenReturn((String) id);
                items.put((String) id, item);
            }
            return items;
        });
        // read(boolean, Item...) takes its items from argument index 1. After disconnect it throws
        // JIException, so reads fail once the client has let the server go.
        when(group.read(anyBoolean(), any())).thenAnswer(call -> {
            if (!connected) {
                throw new JIException(-1);
            }
            Map<Item, ItemState> result = new HashMap<>();
            for (Object item : varargs(call.getArguments(), 1)) {
                // An item whose id has no entry in states is answered with a null state.
                result.put((Item) item, states.get(((Item) item).getId()));
            }
            return result;
        });
        // Every Server constructed on this thread while the try block is open is a mock stubbed by
        // this lambda: addGroup returns the group above, and disconnect clears connected.
        try (MockedConstruction<Server> servers = mockConstruction(Server.class, (server, context) -> {
            when(server.addGroup()).thenReturn(group);
            // the server reports itself connected to the client that listens
            doAnswer(call -> {
                ((ServerConnectionStateListener) call.getArgument(0)).connectionStateChanged(true);
                return null;
            }).when(server).addStateListener(any(OpcDaClient.class));
            doAnswer(call -> connected = false).when(server).disconnect();
        })) {
            // connectTask is private and is invoked by reflection. It has to make exactly one
            // Server, which is returned so tests can verify calls on it after the scope closes.
            ReflectionTestUtils.invokeMethod(client, "connectTask");
            assertThat(servers.constructed()).hasSize(1);
            return servers.constructed().get(0);
        }
    }

    /**
     * The variable arguments of a mocked call, whether Mockito hands them over expanded or as one array.
     */
    private static Object[] varargs(Object[] arguments, int from) {
        // Mockito may hand varargs over either expanded or as one trailing array, so a lone array
        // at the vararg position is unwrapped. With from 1, read(true, [i1, i2]) and read(true,
        // i1, i2) both give [i1, i2].
        if (arguments.length == from + 1 && arguments[from] instanceof Object[]) {
            return (Object[]) arguments[from];
        }
        return Arrays.copyOfRange(arguments, from, arguments.length);
    }

    private static ItemState state(Object value, short quality) throws Exception {
        // Error code 0, the value wrapped by JIVariant.makeVariant, no timestamp, and the given
        // quality.
        return new ItemState(0, JIVariant.makeVariant(value), null, quality);
    }

    /**
     * Maps each field's tag id to its value. HashMap keeps null values, so a field sent as null
     * still shows up as a key.
     */
    private static Map<String, Object> values(Point point) {
        Map<String, Object> values = new HashMap<>();
        point.getFields().forEach(field -> values.put(field.getTag().getId(), field.getValue()));
        return values;
    }

    @Test
    void collectedValuesAreSentAsPoints() throws Exception {
        // Int gets the prefix added and reads 42 with good quality. Real already carries the
        // prefix and reads NaN. Bad reads 7 with quality 0. Both NaN and bad quality are expected
        // to reach the point as null.
        states.put("Channel1.Int", state(42, GOOD));
        states.put("Channel1.Real", state(Double.NaN, GOOD));
        states.put("Channel1.Bad", state(7, (short) 0));
        startConnected("{\"id\":\"t1\",\"devices\":[{\"id\":\"d1\",\"config\":{\"tags\":["
                + "{\"id\":\"int\",\"itemid\":\"Int\",\"storageDataType\":\"INTEGER\"},"
                + "{\"id\":\"real\",\"itemid\":\"Channel1.Real\",\"storageDataType\":\"DOUBLE\"},"
                + "{\"id\":\"bad\",\"itemid\":\"Bad\"}]}}]}");

        ArgumentCaptor<Point> captor = ArgumentCaptor.forClass(Point.class);
        // Waits up to 10 seconds for at least two writePoint calls. getValue then gives the last
        // point captured.
        verify(dataSender, timeout(10_000).atLeast(2)).writePoint(captor.capture());
        Point point = captor.getValue();
        assertThat(point.getTable()).isEqualTo("t1");
        assertThat(point.getId()).isEqualTo("d1");
        assertThat(values(point)).containsEntry("int", 42).containsEntry("real", null).containsEntry("bad", null);
        // Field types follow each tag's storageDataType. The bad tag sets none, so only int and
        // real are asserted.
        assertThat(point.getFieldTypes()).containsEntry("int", FieldType.INTEGER).containsEntry("real", FieldType.DOUBLE);

        // while the platform is away, a point with unread fields is only logged
        doReturn(false).when(dataSender).isRunning();
        // With isRunning stubbed false on the spy, onCollect on a point that holds null values has
        // to return without throwing.
        assertThatCode(() -> driver.onCollect(point)).doesNotThrowAnyException();
    }

    @Test
    void aConnectionMadeAfterStopIsClosedAndNotUsed() throws Exception {
        OpcDaClient client = start("{\"id\":\"t1\",\"devices\":[{\"id\":\"d1\",\"config\":{\"tags\":[{\"id\":\"a\",\"itemid\":\"A\"}]}}]}");
        // Stopping before the connect task runs means the server that task makes has to be
        // disconnected at once, with no state listener added and no current server set.
        client.stop();
        Server connected = connect(client);
        verify(connected).disconnect();
        verify(connected, never()).addStateListener(any());
        assertThat(client.getCurrentServer()).isEmpty();
        // the master check of a stopped client switches to nothing either
        ReflectionTestUtils.invokeMethod(client, "checkIfMasterAvailable");
        assertThat(client.getCurrentServer()).isEmpty();
    }

    @Test
    void devicesWithTheSameIdInTwoTablesKeepTheirOwnFields() throws Exception {
        states.put("Channel1.A", state(1, GOOD));
        states.put("Channel1.B", state("b", GOOD));
        // Both tables hold a device d1, one with INTEGER tag a on item A and one with STRING tag b
        // on item B. Points are grouped by table below to show that each keeps only its own field.
        startConnected("{\"id\":\"t1\",\"devices\":[{\"id\":\"d1\",\"config\":{\"tags\":[{\"id\":\"a\",\"itemid\":\"A\",\"storageDataType\":\"INTEGER\"}]}}]},"
                + "{\"id\":\"t2\",\"devices\":[{\"id\":\"d1\",\"config\":{\"tags\":[{\"id\":\"b\",\"itemid\":\"B\",\"storageDataType\":\"STRING\"}]}}]}");

        ArgumentCaptor<Point> captor = ArgumentCaptor.forClass(Point.class);
        // At least four writes are captured. Every t1 point must carry only a=1, and every t2
        // point only the value "b".
        verify(dataSender, timeout(10_000).atLeast(4)).writePoint(captor.capture());
        Map<String, List<Point>> byTable = captor.getAllValues().stream().collect(Collectors.groupingBy(Point::getTable));
        assertThat(byTable.get("t1")).allSatisfy(point -> {
            assertThat(values(point)).containsOnly(Map.entry("a", 1));
            assertThat(point.getFieldTypes()).containsOnly(Map.entry("a", FieldType.INTEGER));
        });
        assertThat(byTable.get("t2")).allSatisfy(point -> {
            assertThat(point.getFields()).extracting(Field::getValue).containsExactly("b");
            assertThat(point.getFieldTypes()).containsOnly(Map.entry("b", FieldType.STRING));
        });
    }
}
