/*
 * Bridges OPC DA server settings and values to the openscada OPC and j-Interop libraries.
 * Connection setup resolves the class id and copies host, domain, credentials and prog id into a
 * ConnectionInformation. The class id is taken from the config, or looked up by prog id through a
 * remote ServerList. The two converters turn JIVariant values into plain Java objects and back,
 * treating arrays and collections element by element.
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
     * Joins the two ids with a '#', so tableId "t1" and deviceId "d7" give "t1#d7".
     */
    public static String getDeviceIdentifier(String tableId, String deviceId) {
        return String.format("%s#%s", tableId, deviceId);
    }
    public static String getClsId(OpcServerConfig server) {
        return getClsId(server, false);
    }

    /**
     * A non-blank configured clsid wins, trimmed, unless force is true. Otherwise a blank prog id
     * throws IllegalArgumentException, and a lookup that fails with UnknownHostException or
     * JIException is rethrown as IllegalStateException with the cause kept.
     */
    public static String getClsId(OpcServerConfig server, boolean force) {
        if (StringUtils.hasText(server.getClsid()) && !force) {
            return server.getClsid().trim();
        }
        String progId = server.getProgid();
        if (!StringUtils.hasText(progId)) {
            throw new IllegalArgumentException("progId 不能为空");
        }
        try {
            // The lookup connects to the configured host with the same user, password and domain
            // used later for the OPC connection.
            ServerList serverList = new ServerList(server.getHost(), server.getUser(), server.getPassword(), server.getDomain());
            return serverList.getClsIdFromProgId(progId);
        } catch (UnknownHostException | JIException e) {
            throw new IllegalStateException("根据 progId[" + progId + "]获取 ClsId 失败, " + e.getMessage(), e);
        }
    }

    public static ConnectionInformation createConnectionInfo(OpcServerConfig server) {
        // Because force is false, the remote lookup runs only when no clsid is configured.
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
     * Null and VT_EMPTY variants give null. Arrays give a List, and an empty array gives an
     * immutable empty list. Any exception during conversion is wrapped in an
     * IllegalArgumentException that names the variant.
     */
    public static Object convertToNativeType(JIVariant variant) throws IllegalArgumentException {
        if (variant.isNull() || variant.equals(JIVariant.EMPTY())) {
            return null;
        }
        try {
            if (variant.isArray()) {
                Object[] array = (Object[]) variant.getObjectAsArray().getArrayInstance();
                if (array.length == 0) {
                    return Collections.emptyList();
                }
                ArrayList<Object> objs = new ArrayList<>(array.length);
                for (Object element : array) {
                    if (element instanceof JIVariant) {
                        // Nested variants are converted recursively, so an array of variants
                        // holding arrays yields nested lists.
                        objs.add(convertToNativeType((JIVariant) element));
                    } else if (element instanceof JIString) {
                        objs.add(((JIString) element).getString());
                    } else {
                        objs.add(element);
                    }
                }
                return objs;
            }
            // 无符号类型的值先单独处理，直接取其数值
            if (variant.getObject() instanceof IJIUnsigned) {
                return ((IJIUnsigned) variant.getObject()).getValue();
            }
            // Types map to the narrowest Java type that can hold them: VT_UI1 becomes Short,
            // VT_UI2 becomes Integer, and VT_UI4 or VT_UINT becomes Long. Unsigned wrappers are
            // handled before this switch, so these cases only see variants whose object is not an
            // IJIUnsigned.
            switch (variant.getType()) {
                case JIVariant.VT_EMPTY:
                case JIVariant.VT_NULL:
                    return null;
                case JIVariant.VT_I2:
                case JIVariant.VT_UI1:
                    return variant.getObjectAsShort();
                case JIVariant.VT_I4:
                case JIVariant.VT_UI2:
                case JIVariant.VT_INT:
                    return variant.getObjectAsInt();
                case JIVariant.VT_R4:
                    return variant.getObjectAsFloat();
                case JIVariant.VT_DECIMAL:
                case JIVariant.VT_R8:
                    // VT_DECIMAL is read as a double, so digits beyond double precision are lost.
                    return variant.getObjectAsDouble();
                case JIVariant.VT_CY:
                    JICurrency currency = (JICurrency) variant.getObject();
                    // Currency is returned as a string with four decimals, not as a number; the
                    // fractional units are ten-thousandths, so units 12 and fractional units 5 give
                    // "12.0005".
                    return BigDecimal.valueOf(currency.getUnits() * 10000L + currency.getFractionalUnits(), 4).toPlainString();
                case JIVariant.VT_DATE:
                    return variant.getObjectAsDate();
                case JIVariant.VT_BSTR:
                    return variant.getObjectAsString2();
                case JIVariant.VT_BOOL:
                    return variant.getObjectAsBoolean();
                case JIVariant.VT_I1:
                    // VT_I1 comes back as a Character, not a number.
                    return variant.getObjectAsChar();
                case JIVariant.VT_UI4:
                case JIVariant.VT_I8:
                case JIVariant.VT_UINT:
                    return variant.getObjectAsLong();
            }
            // Types not listed above, such as dispatch or error codes, are returned as the raw
            // library object.
            return variant.getObject();
        } catch (Exception e) {
            throw new IllegalArgumentException("转换数据异常: " + variant, e);
        }
    }

    /**
     * Null becomes the NULL variant. Scalars go straight to JIVariant.makeVariant. Collections and
     * arrays become one array variant with each element wrapped separately, so a List of 1 and 2
     * gives an array of two variants.
     */
    public static JIVariant toJIVariant(Object value) throws Exception {
        if (value == null) {
            return JIVariant.NULL();
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            Object[] values;
            if (value instanceof Collection) {
                // The collection's iteration order sets the element order in the resulting array.
                values = ((Collection<?>) value).toArray(new Object[0]);
            } else {
                // A primitive array such as int[] is boxed element by element.
                values = new Object[Array.getLength(value)];
                Arrays.setAll(values, i -> Array.get(value, i));
            }
            JIVariant[] variants = new JIVariant[values.length];
            for (int i = 0; i < values.length; i++) {
                // Each element is converted by makeVariant, not recursively by this method, so a
                // nested collection is passed to makeVariant as is.
                variants[i] = JIVariant.makeVariant(values[i]);
            }
            return new JIVariant(new JIArray(variants, true));
        }
        return JIVariant.makeVariant(value);
    }
}
