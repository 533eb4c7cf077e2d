/*
 * Handles change maps sent by EhcacheEventListener. A change caused by the cluster actor is
 * recognised by its marker entry and dropped. A local change is stored under its timestamped key
 * and then published to every subscribed EhcacheClusterActor.
 */
package line.thearchy.ehcacheCommon.cache;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.cluster.pubsub.DistributedPubSub;
import akka.cluster.pubsub.DistributedPubSubMediator;

import java.util.Map;

import line.thearchy.akkaEx.common.ActorName;
import line.thearchy.akkaEx.common.BaseActor;

import live.thearchy.stone.commmon.util.ValueUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.jcache.JCacheCacheManager;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("ehcacheLocalActor")
@ActorName("ehcache-actor-local")
@Scope("prototype")
public class EhcacheLocalActor extends BaseActor {


    @Autowired
    JCacheCacheManager jCacheCacheManager;
    private String ehcacheName;


    private ActorRef mediator = DistributedPubSub.get(getContext().system()).mediator();

    public EhcacheLocalActor(Object... cache) {
    }

    @Override
    public AbstractActor.Receive createReceive() {
        return receiveBuilder()
                .match(Map.class, map -> {
                    Cache ehcache = jCacheCacheManager.getCache(ValueUtils.isStringNull(map.get("ehcacheName")));
                    // The marker exists only while EhcacheClusterActor applies a remote change.
                    // Evicting it here and returning stops that change being published back to the
                    // cluster.
                    if (ValueUtils.isNotNull(ehcache.get(map.get("cacheSb")))) { //集群内部判空
                        ehcache.evict(map.get("cacheSb"));
                        return;
                    }
                    // Stored before publishing, so when this node's own cluster actor receives the
                    // message it finds the key and only evicts it.
                    ehcache.put(map.get("key"), map.get("value"));

                    DistributedPubSubMediator.Publish publish = new DistributedPubSubMediator.Publish("cache_ehcacheName", map);
                    mediator.tell(publish, getSelf());
                })
                .matchAny(s -> unhandled(s))
                .build();

    }


}
