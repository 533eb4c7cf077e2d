/*
 * Applies cache changes published by other nodes and cleans up after this node's own ones. The
 * constructor subscribes to the "cache_ehcacheName" topic, so every map published by any
 * EhcacheLocalActor arrives here, this node's included. Message keys look like
 * "clusterCache_<millis>_<key>". A stored per-entry time means only newer changes are applied. A
 * marker entry is written before the real key changes, so EhcacheLocalActor swallows the resulting
 * event instead of republishing it.
 */
package line.thearchy.ehcacheCommon.cache;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.cluster.pubsub.DistributedPubSub;
import akka.cluster.pubsub.DistributedPubSubMediator;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import line.thearchy.akkaEx.common.ActorName;
import line.thearchy.akkaEx.common.BaseActor;

import live.thearchy.stone.commmon.util.ValueUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.jcache.JCacheCacheManager;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each actor its own bean instance.
 */
@Component("ehcacheClusterActor")
@ActorName("ehcache-actor-cluster")
@Scope("prototype")

public class EhcacheClusterActor extends BaseActor {

    private String ehcacheName;


    @Autowired
    JCacheCacheManager jCacheCacheManager;

    /**
     * Field initializers run before the constructor body, so the subscription there can already
     * use this.
     */
    private ActorRef mediator = DistributedPubSub.get(getContext().system()).mediator();


    public EhcacheClusterActor(Object... cache) {
        mediator.tell(new DistributedPubSubMediator.Subscribe("cache_ehcacheName", getSelf()), getSelf());
    }


    @Override
    public AbstractActor.Receive createReceive() {
        return receiveBuilder()
                .match(Map.class, map -> {
                    String key = ValueUtils.isStringNull(map.get("key"));
                    Cache ehcache = jCacheCacheManager.getCache(ValueUtils.isStringNull(map.get("ehcacheName")));

                    if (Objects.isNull(ehcache)) {
                        return;
                    }
                    // For "clusterCache_100_user1", keys[0] is "clusterCache" and keys[1] is
                    // "100". sb becomes "clusterCache_100_" and cacheSB becomes
                    // "clusterCache_user1". Taking the rest of the key after sb keeps real keys
                    // that contain underscores whole.
                    String[] keys = ValueUtils.stringSplit(key, "_");

                    StringBuilder sb = new StringBuilder();
                    sb.append(keys[0]).append("_").append(keys[1]).append("_");

                    StringBuilder cacheSB = new StringBuilder();
                    // The marker key, e.g. "clusterCache_user1", tells the local actor that the
                    // change came from the cluster; the local actor consumes it.
                    cacheSB.append(keys[0]).append("_").append(key.substring(sb.length()));

                    String realKey = key.replaceAll(sb.toString(), "");
                    // Holds the last applied timestamp for that entry, e.g. "clusterCacheTime_user1".
                    String timeKey = keys[0] + "Time_" + realKey;


                    // The timestamped key is present only on the node whose EhcacheLocalActor
                    // stored it before publishing, so that node does not reapply its own change.
                    if (ValueUtils.isNull(ehcache.get(key))) {
                        Long current = Optional.ofNullable(ehcache.get(timeKey)).map(wrapper -> ValueUtils.isLongNull(wrapper.get())).orElse(0L);
                        // Equal or older timestamps are dropped, so late messages cannot overwrite
                        // a newer value. A missing time counts as 0.
                        if (current < ValueUtils.isLongNull(keys[1])) {
                            ehcache.put(cacheSB.toString(), keys[1]); //记录最新时间戳
                            ehcache.put(timeKey, keys[1]);
                            if (ValueUtils.isNotNull(map.get("value")) && !"null".equals(map.get("value"))) {
                                ehcache.put(realKey, map.get("value"));
                            } else if (!ehcache.evictIfPresent(realKey)) {
                                // Nothing was removed, so no event reaches the local actor to consume the marker.
                                ehcache.evict(cacheSB.toString());
                            }
                        }
                    } else {
                        // Removes the temporary timestamped entry. Its key contains
                        // "clusterCache", so the listener ignores this eviction.
                        ehcache.evict(key);
                    }

                })
                .matchAny(s -> unhandled(s))
                .build();


    }


}
