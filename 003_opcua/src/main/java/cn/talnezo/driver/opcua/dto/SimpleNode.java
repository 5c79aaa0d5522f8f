/*
 * Flat description of an OPC UA node, built from plain values or from an Eclipse Milo client node,
 * and convertible to a driver Tag. The node constructors copy the browse name, namespace index,
 * identifier text, node class name and a formatted id type. Only the variable-node constructor
 * resolves a data type; the others keep unknown.
 */
package cn.talnezo.driver.opcua.dto;

import cn.talnezo.driver.opcua.models.Tag;
import cn.talnezo.driver.opcua.service.OpcuaUtils;

import org.eclipse.milo.opcua.sdk.client.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.client.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.BuiltinDataType;

public class SimpleNode {
    private String name;
    private Integer namespaceIndex;
    private String identifier;
    private String nodeClass;
    private String idType;
    /**
     * Stays at this value unless a setter or the variable-node constructor replaces it.
     */
    private String dataType = "unknown";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getNamespaceIndex() {
        return namespaceIndex;
    }

    public void setNamespaceIndex(Integer namespaceIndex) {
        this.namespaceIndex = namespaceIndex;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getNodeClass() {
        return nodeClass;
    }

    public void setNodeClass(String nodeClass) {
        this.nodeClass = nodeClass;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public SimpleNode() {
    }

    public SimpleNode(String name, Integer namespaceIndex, String identifier, String nodeClass) {
        this(name, namespaceIndex, identifier, nodeClass, "s");
    }

    public SimpleNode(String name, Integer namespaceIndex, String identifier, String nodeClass, String idType) {
        this.name = name;
        this.namespaceIndex = namespaceIndex;
        this.identifier = identifier;
        this.nodeClass = nodeClass;
        this.idType = idType;
    }

    /**
     * Java picks constructors by static type. A UaVariableNode held in a UaNode-typed variable
     * therefore comes here and gets dataType unknown instead of its backing class.
     */
    public SimpleNode(UaNode node) {
        this.name = node.getBrowseName().getName();
        this.namespaceIndex = node.getNodeId().getNamespaceIndex().intValue();
        this.identifier = node.getNodeId().getIdentifier().toString();
        this.nodeClass = node.getNodeClass().name();
        this.idType = OpcuaUtils.formatIdType(node.getNodeId().getType());
        this.dataType = "unknown";
    }

    public SimpleNode(UaVariableNode node) {
        this.name = node.getBrowseName().getName();
        this.namespaceIndex = node.getNodeId().getNamespaceIndex().intValue();
        this.identifier = node.getNodeId().getIdentifier().toString();
        this.nodeClass = node.getNodeClass().name();
        this.idType = OpcuaUtils.formatIdType(node.getNodeId().getType());
        // For a built-in data type this stores the simple name of Milo's backing Java class, for
        // example Boolean for the Boolean type. Any other data type NodeId gets the fixed
        // non-builtin text.
        if (BuiltinDataType.isBuiltin(node.getDataType())) {
            this.dataType = BuiltinDataType.getBackingClass(node.getDataType()).getSimpleName();
        } else {
            this.dataType = "unknown or not builtin";
        }
    }

    /**
     * Copies identifier into both id and identifier and renders namespaceIndex as text, so a null
     * index becomes the string null. dataType is mapped through OpcuaUtils.backingClass2dataType,
     * and nodeClass is not carried over.
     */
    public Tag toTag() {
        Tag tag = new Tag();
        tag.setNamespaceIndex(String.valueOf(namespaceIndex));
        tag.setIdentifier(identifier);
        tag.setId(identifier);
        tag.setName(name);
        tag.setIdType(idType);
        tag.setDataType(OpcuaUtils.backingClass2dataType(dataType));
        return tag;
    }
}
