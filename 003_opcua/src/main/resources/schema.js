// OPC UA 驱动配置
module.exports = {
  settings: {
    endPointUrl: { title: '节点路径', type: 'string' },
    securityPolicy: { title: '安全策略', type: 'string', enum: ['None', 'Basic128Rsa15', 'Basic256', 'Basic256Sha256', 'Aes128_Sha256_RsaOaep', 'Aes256_Sha256_RsaPss'] },
    securityMode: { title: '安全模式', type: 'string', enum: ['None', 'Sign', 'SignAndEncrypt'] },
    providerUserName: { title: '用户名', type: 'string' },
    providerPassword: { title: '密码', type: 'string' },
    servers: {
      title: '备用OPC服务器信息',
      type: 'array',
      items: {
        name: { title: '服务器名称', type: 'string' },
        endPointUrl: { title: '节点路径', type: 'string' },
        securityPolicy: { title: '安全策略', type: 'string' },
        securityMode: { title: '安全模式', type: 'string' },
        providerUserName: { title: '用户名', type: 'string' },
        providerPassword: { title: '密码', type: 'string' },
        enabled: { title: '是否启用', type: 'boolean' },
        master: { title: '是否是主服务器', type: 'boolean' }
      }
    },
    connectType: { title: '连接类型', type: 'string', enum: ['MASTER_ONLY', 'BACKUP_ONLY', 'AUTO'], default: 'AUTO' },
    recoveryToMaster: { title: '是否优先尝试恢复连接到主服务器', type: 'boolean', default: false },
    disableReportBadQuality: { title: '是否禁用上报非良好的质量数据', type: 'boolean', default: false },
    disableReportLatestIfNull: { title: '值为空时是否禁用上报最近的值', type: 'boolean', default: false },
    uniqueConnection: { title: '与其它设备共享客户端', type: 'boolean', default: false },
    overWrite: { title: '覆盖原位号', type: 'boolean', default: false },
    itemPrefix: { title: '标签名称前缀', type: 'string' },
    interval: { title: '数据采集间隔(秒)', type: 'number', default: 5 }
  },
  tags: {
    id: { title: '标签ID', type: 'string' },
    name: { title: '标签名称', type: 'string' },
    namespaceIndex: { title: '命名空间', type: 'string' },
    identifier: { title: '位号值', type: 'string' },
    idType: { title: 'id类型', type: 'string' },
    rw: { title: '读写权限', type: 'boolean' },
    dataType: { title: '数据类型', type: 'string' },
    storageDataType: { title: '存储的媒体类型', type: 'string' }
  }
};
