// OPC DA 驱动配置
module.exports = {
  settings: {
    host: { title: '服务器主机地址', type: 'string' },
    domain: { title: '服务器域', type: 'string' },
    user: { title: '服务器用户名', type: 'string' },
    password: { title: '服务器密码', type: 'string' },
    progid: { title: '服务器ProgID', type: 'string' },
    clsid: { title: '服务器ClsID', type: 'string' },
    servers: {
      title: '服务器列表',
      type: 'array',
      items: {
        name: { title: '服务器名称', type: 'string' },
        host: { title: '服务器主机地址', type: 'string' },
        domain: { title: '服务器域', type: 'string' },
        user: { title: '服务器用户名', type: 'string' },
        password: { title: '服务器密码', type: 'string' },
        progid: { title: '服务器ProgID', type: 'string' },
        clsid: { title: '服务器ClsID', type: 'string' },
        enabled: { title: '是否启用', type: 'boolean' },
        master: { title: '是否为主服务器', type: 'boolean' }
      }
    },
    connectType: { title: '连接类型', type: 'string', enum: ['MASTER_ONLY', 'BACKUP_ONLY', 'AUTO'], default: 'AUTO' },
    recoveryToMaster: { title: '是否恢复到主服务器', type: 'boolean', default: false },
    uniqueConnection: { title: '是否使用独立的连接', type: 'boolean', default: false },
    tagCountPerConnection: { title: '每个连接的标签数量', type: 'integer' },
    overWrite: { title: '是否覆盖标签配置', type: 'boolean', default: false },
    itemPrefixName: { title: '元素名称前缀', type: 'string' },
    interval: { title: '任务间隔(秒)', type: 'number', default: 5 }
  },
  tags: {
    id: { title: '标签ID', type: 'string' },
    name: { title: '标签名称', type: 'string' },
    itemid: { title: 'OPC的ID', type: 'string' },
    rw: { title: '读写属性', type: 'boolean' },
    storageDataType: { title: '存储的数据类型', type: 'string' }
  }
};
