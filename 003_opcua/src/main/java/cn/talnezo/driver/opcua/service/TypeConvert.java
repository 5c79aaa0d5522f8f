/*
 * Converts values in both directions between Milo's OPC UA types and plain Java types. convert
 * maps a read value through a table of per-class functions, filled once in a static block. Wrapper
 * types and strings pass through unchanged, unsigned types widen to signed ones, DateTime becomes
 * epoch milliseconds, and the remaining structured types become strings. toVariant goes the other
 * way, parsing text or a number into a Variant of a named data type; it accepts every name that
 * OpcuaUtils.backingClass2dataType produces.
 */
package cn.talnezo.driver.opcua.service;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.DiagnosticInfo;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.XmlElement;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;

public class TypeConvert {
    /**
     * Keyed by exact runtime class. The static initializer is the only place that writes to it;
     * afterwards it is only read.
     */
    private static final Map<Class<?>, Function<Object, Object>> converts = new HashMap<>();

    static {
        converts.put(Byte.class, value -> value);
        converts.put(Short.class, value -> value);
        converts.put(Integer.class, value -> value);
        converts.put(Long.class, value -> value);
        converts.put(Float.class, value -> value);
        converts.put(Double.class, value -> value);
        converts.put(Boolean.class, value -> value);
        converts.put(String.class, value -> value);
        // UByte and UShort widen to Integer, and UInteger to Long, types large enough for every
        // value; a UShort of 65535 becomes Integer 65535.
        converts.put(UByte.class, value -> ((UByte) value).intValue());
        converts.put(UShort.class, value -> ((UShort) value).intValue());
        converts.put(UInteger.class, value -> ((UInteger) value).longValue());
        converts.put(ULong.class, value -> ((ULong) value).longValue());
        // getJavaTime returns milliseconds since the Java epoch as a long.
        converts.put(DateTime.class, value -> ((DateTime) value).getJavaTime());
        converts.put(ByteString.class, value -> {
            // bytesOrEmpty turns a ByteString with no content into "" instead of failing, and the
            // bytes are read as UTF-8 text.
            byte[] bytes = ((ByteString) value).bytesOrEmpty();
            return new String(bytes, StandardCharsets.UTF_8);
        });
        // Only the name part is kept; the namespace index is dropped.
        converts.put(QualifiedName.class, value -> ((QualifiedName) value).getName());
        converts.put(LocalizedText.class, value -> ((LocalizedText) value).toString());
        converts.put(XmlElement.class, value -> ((XmlElement) value).toString());
        converts.put(NodeId.class, value -> ((NodeId) value).toString());
        converts.put(ExpandedNodeId.class, value -> ((ExpandedNodeId) value).toString());
        converts.put(DiagnosticInfo.class, value -> {
            // 这些值都是索引, 直接返回意义不大, 可以根据序列化的字符串表再根据索引找到数组找到原本的值
            DiagnosticInfo info = (DiagnosticInfo) value;
            return String.format(
                    "namespaceUri=%d,symbolicId=%d,locale=%d,localizedText=%d",
                    info.getNamespaceUri(),
                    info.getSymbolicId(),
                    info.getLocale(),
                    info.getLocalizedText()
            );
        });
    }

    /**
     * 数据类型转换, 将 OpcUa 内置类型转换为基础 Java 类型
     * <p>
     * 复杂数据类型转换为字符串, 未支持的类型抛出 IllegalArgumentException
     *
     * @param value Object
     * @return 转换后的值
     */
    public static Object convert(Object value) {
        // A null value passes through as null, so a missing read value never throws.
        if (value == null) {
            return null;
        }
        // The lookup uses the exact class, so subclasses and arrays such as Integer[] have no
        // entry and are rejected below.
        Class<?> tClass = value.getClass();
        // 获取到转换函数
        Function<Object, Object> convert = converts.get(tClass);
        if (convert == null) {
            throw new IllegalArgumentException("不支持的数据类型: " + tClass.getName());
        }
        return convert.apply(value);
    }

    /**
     * 数据类型转换
     * <p>
     * value 一般来说是数字
     *
     * @param dataType 数据类型
     * @param value    值
     * @return 数据变量
     * @throws NumberFormatException    数字转换异常, 值不是数字
     * @throws IllegalArgumentException 数据转换异常, 数据类型未定义
     */
    public static Variant toVariant(String dataType, Object value) throws NumberFormatException, IllegalArgumentException {
        // Unlike OpcuaUtils.object2Variant, a null value is rejected with
        // IllegalArgumentException, and the text is trimmed before use.
        if (value == null) {
            throw new IllegalArgumentException("value is null");
        }
        String valueStr = value.toString().trim();
        // STRING is checked before the empty test, so blank input is allowed for strings and
        // becomes "".
        if ("STRING".equalsIgnoreCase(dataType)) {
            // 不转换大小写
            return new Variant(valueStr);
        }
        // Every other type needs non-blank text, so "   " is rejected here with a clear message.
        if (valueStr.isEmpty()) {
            throw new IllegalArgumentException("cannot parse \"\" to " + dataType);
        }
        switch (dataType.toUpperCase()) {
            // ============================= 无符号 ============================
            case "UBYTE":
            case "UNSIGNED_BYTE":
                // Numbers are parsed as double first and then narrowed, so decimal text is
                // accepted and truncated toward zero: "12.7" for INT16 gives 12, and "-3.9" for
                // INT32 gives -3.
                return new Variant(Unsigned.ubyte(Double.valueOf(valueStr).byteValue()));
            case "UINT16":
            case "UNSIGNED_SHORT":
                return new Variant(Unsigned.ushort(Double.valueOf(valueStr).shortValue()));
            case "UINT32":
            case "UNSIGNED_INTEGER":
                return new Variant(Unsigned.uint(Double.valueOf(valueStr).longValue()));
            case "UINT64":
            case "UNSIGNED_LONG":
                return new Variant(Unsigned.ulong(Double.valueOf(valueStr).longValue()));

            // ============================= 有符号 ============================
            case "SBYTE":
            case "SIGNED_BYTE":
                return new Variant(Double.valueOf(valueStr).byteValue());
            case "INT16":
            case "SIGNED_SHORT":
                return new Variant(Double.valueOf(valueStr).shortValue());
            case "INT32":
            case "SIGNED_INTEGER":
                return new Variant(Double.valueOf(valueStr).intValue());
            case "INT64":
            case "SIGNED_LONG":
                return new Variant(Double.valueOf(valueStr).longValue());

            // ============================= 浮点数 ============================
            case "FLOAT":
                // FLOAT goes through double before narrowing to float.
                return new Variant(Double.valueOf(valueStr).floatValue());
            case "DOUBLE":
                return new Variant(Double.valueOf(valueStr));

            // ============================= 布尔 ============================
            case "BOOLEAN":
            case "BOOL":
                try {
                    // 小于 0.5 为 false
                    double n = Double.parseDouble(valueStr);
                    // Follows the same threshold rule as object2Variant but parses as double:
                    // "0.5" gives true and "0.49" gives false, while non-numeric text is tried as
                    // the words true or false.
                    return new Variant(n >= 0.5);
                } catch (NumberFormatException | NullPointerException e) {
                    if (valueStr.equalsIgnoreCase("true") || valueStr.equalsIgnoreCase("false")) {
                        return new Variant(Boolean.valueOf(valueStr));
                    }
                    // The message shows the original, untrimmed value.
                    throw new IllegalArgumentException("数据类型转换失败, dataType=" + dataType + ", value=" + value, e);
                }
            default:
                throw new IllegalArgumentException("数据类型转换失败, 不支持的数据类型, dataType=" + dataType + ", value=" + value);
        }
    }
}
