/*
 * Forwards each ehcache event to the local cache actor as a map holding the cache name, a
 * timestamped key, a marker key and the new value. Keys containing "clusterCache" are skipped,
 * because they are the helper entries the actors write themselves. The actor reference is fetched
 * from the Spring context on first use.
 */
package line.thearchy.ehcacheCommon.listener.cache;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import line.thearchy.akkaEx.common.SpringContext;
import line.thearchy.akkaEx.di.SpringExtension;

import live.thearchy.stone.commmon.util.ValueUtils;

import org.ehcache.Cache;
import org.ehcache.event.CacheEvent;
import org.ehcache.event.CacheEventListener;
import org.ehcache.impl.config.event.DefaultCacheEventDispatcherConfiguration;
import org.ehcache.spi.service.ServiceConfiguration;
import org.springframework.util.CollectionUtils;

public class EhcacheEventListener implements CacheEventListener<Object, Object> {

    private ActorSystem actorSystem;

    private SpringExtension springExtension;

    ActorRef ehcacheActorLocalRef;

    @Override
    public void onEvent(CacheEvent<?, ?> event) {
        Cache<?, ?> cache = event.getSource();
        // The cache name is the event dispatcher's thread pool alias up to its first "-", so
        // "orders-pool" gives "orders". Without that configuration the name stays "clientCache".
        List<ServiceConfiguration<?>> list = cache.getRuntimeConfiguration().getServiceConfigurations().stream().filter(v -> v instanceof DefaultCacheEventDispatcherConfiguration).collect(Collectors.toList());
        String ehcacheName = "clientCache";
        if (!CollectionUtils.isEmpty(list)) {
            DefaultCacheEventDispatcherConfiguration defaultCacheEventDispatcherConfiguration = (DefaultCacheEventDispatcherConfiguration) list.stream().filter(v -> v instanceof DefaultCacheEventDispatcherConfiguration).collect(Collectors.toList()).get(0);
            ehcacheName = defaultCacheEventDispatcherConfiguration.getThreadPoolAlias().split("-")[0];
        }

        initAkka();
        // Without this check, the actors' own writes of timestamped, marker and time keys would
        // come back here and be published again.
        if (ValueUtils.isStringNull(event.getKey()).contains("clusterCache")) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("clusterCache").append("_");
        String cacheSb = sb.toString() + event.getKey();
        // For key "user1" at time 100, cacheSb is "clusterCache_user1" and key is
        // "clusterCache_100_user1".
        sb.append(System.currentTimeMillis()).append("_");
        String key = sb.append(event.getKey()).toString();


        Map json = new HashMap<>();
        json.put("key", key);
        json.put("cacheSb", cacheSb);
        json.put("value", event.getNewValue());
        json.put("ehcacheName", ehcacheName);
        ehcacheActorLocalRef.tell(json, ActorRef.noSender());

    }

    /**
     * The beans are looked up only while the actor reference is still null, which is on the first
     * event.
     */
    private void initAkka() {
        if (null == ehcacheActorLocalRef) {
            actorSystem = (ActorSystem) SpringContext.getApplication().getBean("actorSystem");
            springExtension = (SpringExtension) SpringContext.getApplication().getBean("springExtension");
            ehcacheActorLocalRef = (ActorRef) SpringContext.getApplication().getBean("ehcacheLocalActorRef");
        }
    }
}
