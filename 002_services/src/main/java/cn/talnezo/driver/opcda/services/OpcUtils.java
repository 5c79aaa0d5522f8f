/*
 * Static helpers for the OPC DA connection code. They resolve a server's class id, either from
 * configuration or by asking the host to map the progId through the openscada ServerList, and
 * build the ConnectionInformation used to connect. They also convert j-Interop JIVariant values
 * read from a server into plain Java values, and convert Java values, collections and arrays into
 * JIVariant for writing.
 */
package cn.talnezo.driver.opcda.services;

import cn.talnezo.driver.opcda.models.OpcServerConfig;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIUnsigned;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JICurrency;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.list.ServerList;
import org.springframework.util.StringUtils;

public class OpcUtils {

    /**
     * 获取服务类ID
     *
     * @param server OPC服务地址信息
     * @return 服务类ID
     */
    public static String getClsId(OpcServerConfig server) {
        // Uses a configured clsid when present instead of querying the host.
        return getClsId(server, false);
    }

    /**
     * 获取服务类ID
     *
     * @param server OPC服务地址信息
     * @param force  是否忽略已配置的类ID, 强制根据 progId 查询
     * @return 服务类ID
     */
    public static String getClsId(OpcServerConfig server, boolean force) {
        String clsId = null;
        // A configured clsid is trimmed and used as is unless force is set. Otherwise the progId
        // is resolved on the remote host with the configured user, password and domain.
        if (StringUtils.hasText(server.getClsid()) && !force) {
            clsId = server.getClsid().trim();
        } else {
            String progId = server.getProgid();
            // The lookup needs a progId, so a blank one fails with IllegalArgumentException before
            // any network call.
            if (!StringUtils.hasText(progId)) {
                throw new IllegalArgumentException("progId 不能为空");
            }
            try {
                ServerList serverList = new ServerList(server.getHost(),
                                                       server.getUser(),
                                                       server.getPassword(),
                                                       server.getDomain());
                clsId = serverList.getClsIdFromProgId(progId);
            } catch (UnknownHostException | JIException e) {
                // Host or DCOM errors become an IllegalStateException naming the progId, with the
                // original as cause.
                throw new IllegalStateException("根据 progId[" + progId + "]获取 ClsId 失败, " + e.getMessage(),  e);
            }
        }
        return clsId;
    }

    /**
     * 创建连接信息
     * @param server 服务配置
     * @return 连接信息
     */
    public static ConnectionInformation createConnectionInfo( OpcServerConfig server) {
        // The class id is resolved first, so a failed lookup throws before any
        // ConnectionInformation is built.
        String clsId = getClsId(server);
        final ConnectionInformation ci = new ConnectionInformation();
        ci.setHost(server.getHost());
        ci.setDomain(server.getDomain());
        ci.setUser(server.getUser());
        ci.setPassword(server.getPassword());
        ci.setProgId(server.getProgid());
        ci.setClsid(clsId);
        return ci;
    }

    /**
     * 转换JIVariant对象为原生类型
     *
     * @param variant JIVariant数据
     * @return Java原生类型数据
     * @throws IllegalArgumentException 无法转换类型
     */
    public static Object convertToNativeType(final JIVariant variant) throws IllegalArgumentException {
        // Both a null variant and the EMPTY variant map to Java null.
        if (variant.isNull() || variant.equals(JIVariant.EMPTY())) {
            return null;
        }
        try {
            if (variant.isArray()) {
                // The array instance is cast to Object[]. Any other array type fails the cast, and
                // that error is rethrown as IllegalArgumentException.
                Object[] array = (Object[]) variant.getObjectAsArray().getArrayInstance();
                if (array.length == 0) {
                    return Collections.emptyList();
                } else {
                    ArrayList<Object> objs = new ArrayList<>(array.length);
                    for (Object element : array) {
                        // Nested variants are converted recursively, JIString elements are
                        // unwrapped to String, and other elements pass through unchanged.
                        if (element instanceof JIVariant) {
                            objs.add(convertToNativeType((JIVariant) element));
                        } else if (element instanceof JIString) {
                            objs.add(((JIString) element).getString());
                        } else {
                            objs.add(element);
                        }
                    }
                    return objs;
                }
            } else if (variant.getObject() instanceof IJIUnsigned) {
                return ((IJIUnsigned) variant.getObject()).getValue();
            } else {
                // Each type code maps to a getter. Unsigned codes go to a wider Java type: UI1 to
                // short, UI2 to int, and UI4 to long.
                switch (variant.getType()) {
                    case 1: // VT_NULL
                        return null;
                    case 2: // VT_I2
                    case 17: // VT_UI1
                        return variant.getObjectAsShort();
                    case 11: // VT_BOOL
                        return variant.getObjectAsBoolean();
                    case 16: // VT_I1
                        return variant.getObjectAsChar();
                    case 3: // VT_I4
                    case 18: // VT_UI2
                    case 22: // VT_INT
                        return variant.getObjectAsInt();
                    case 19: // VT_UI4
                    case 20: // VT_I8
                    case 23: // VT_UINT
                        return variant.getObjectAsLong();
                    case 4: // VT_R4
                        return variant.getObjectAsFloat();
                    case 5: // VT_R8
                    case 14: // VT_DECIMAL
                        return variant.getObjectAsDouble();
                    case 8: // VT_BSTR
                        return variant.getObjectAsString2();
                    case 7: // VT_DATE
                        return variant.getObjectAsDate();
                    case 6: // VT_CY
                        JICurrency currency = (JICurrency) variant.getObject();
                        // Currency is returned as text with four decimals, not as a number. The
                        // fraction counts ten-thousandths, so a fraction of 5 gives "1.0005".
                        return BigDecimal.valueOf(currency.getUnits() * 10000L + currency.getFractionalUnits(), 4).toPlainString();
                    // Unlisted types return the raw wrapped object.
                    default:
                        return variant.getObject();
                }
            }
        } catch (Exception e) {
            // Any failure in conversion is rethrown with the variant's text so the bad value shows
            // in the log.
            throw new IllegalArgumentException("转换数据异常: " + variant, e);
        }
    }

    /**
     * 转换数据为 JIVariant
     * @param value 数据
     * @return JIVariant
     */
    public static JIVariant toJIVariant(Object value) throws Exception {
        // Null is sent as the NULL variant, not as an empty one.
        if (value == null) {
            return JIVariant.NULL();
        } else if (value instanceof Collection || value.getClass().isArray()) {
            Object[] values;
            if (value instanceof Collection) {
                values = ((Collection<?>) value).toArray(new Object[0]);
            } else {
                // A primitive array such as int[] is boxed element by element.
                values = new Object[Array.getLength(value)];
                Arrays.setAll(values, i -> Array.get(value, i));
            }
            final JIVariant[] variants = new JIVariant[values.length];
            for (int i = 0; i < values.length; i++) {
                variants[i] = JIVariant.makeVariant(values[i]);
            }
            return new JIVariant(new JIArray(variants, true));
        } else {
            // Scalars use makeVariant directly, so their variant type follows the Java type of the
            // value.
            return JIVariant.makeVariant(value);
        }
    }
}
