/*
 * Holds driver settings bound from configuration keys under the opcda prefix. Each field has a
 * default that applies when its key is absent: connection timeout and retry interval, async mode,
 * tags per connection, resubscribe interval, and a nested pool size pair. Spring fills the values
 * through the setters, and @Validated enables bean validation for this class.
 */
package cn.talnezo.driver.opcda.configuration;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@ConfigurationProperties(prefix = "opcda")
public class OpcdaDriverProperties {

    /**
     * 服务连接超时, 默认 15 秒
     */
    private Duration connectTimeout = Duration.ofSeconds(15);

    /**
     * 服务连接失败时，自动重试间隔，默认 30 秒
     */
    private Duration connectRetryInterval = Duration.ofSeconds(30);

    /**
     * 是否采用异步模式, 默认 false
     */
    private boolean async = false;

    /**
     * 每个连接订阅的最大数据点数量, 默认 5000 个
     */
    private int tagsPerConnection = 5000;

    /**
     * 每次重新订阅的间隔, 默认 60 秒
     */
    private Duration resubscribeInterval = Duration.ofSeconds(60);

    /**
     * Created eagerly, so keys under opcda.pool bind into an existing object and getPool returns
     * the defaults when no pool keys are configured.
     */
    private Pool pool = new Pool();

    public Duration getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Duration connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Duration getConnectRetryInterval() {
        return connectRetryInterval;
    }

    public void setConnectRetryInterval(Duration connectRetryInterval) {
        this.connectRetryInterval = connectRetryInterval;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public int getTagsPerConnection() {
        return tagsPerConnection;
    }

    public void setTagsPerConnection(int tagsPerConnection) {
        this.tagsPerConnection = tagsPerConnection;
    }

    public Duration getResubscribeInterval() {
        return resubscribeInterval;
    }

    public void setResubscribeInterval(Duration resubscribeInterval) {
        this.resubscribeInterval = resubscribeInterval;
    }

    public Pool getPool() {
        return pool;
    }

    public void setPool(Pool pool) {
        this.pool = pool;
    }

    /**
     * Core and maximum pool size, both defaulting to 1; the values are only stored here and are
     * not checked against each other.
     */
    public static class Pool {

        private int core = 1;

        private int maxSize = 1;

        public int getCore() {
            return core;
        }

        public void setCore(int core) {
            this.core = core;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }
    }

}
