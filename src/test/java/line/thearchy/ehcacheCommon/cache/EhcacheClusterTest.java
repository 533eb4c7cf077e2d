package line.thearchy.ehcacheCommon.cache;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.cluster.pubsub.DistributedPubSub;
import akka.cluster.pubsub.DistributedPubSubMediator;

import com.typesafe.config.ConfigFactory;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import line.thearchy.akkaEx.common.SpringContext;
import line.thearchy.ehcacheCommon.common.Application;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.cache.Cache;
import org.springframework.cache.jcache.JCacheCacheManager;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.equalTo;

/**
 * The node under test is the one Application starts (port 2651, from the pom). The other node is a
 * plain ActorSystem on port 2652 that records what is published on the topic and publishes what
 * another node's local actor would.
 */
class EhcacheClusterTest {

    private static final String TOPIC = "cache_ehcacheName";
    private static final String CACHE = "clientCache";
    private static final List<Map<?, ?>> received = new CopyOnWriteArrayList<>();

    private static ConfigurableApplicationContext app;
    private static Cache cache;
    private static ActorSystem otherNode;

    public static class Recorder extends AbstractActor {
        @Override
        public Receive createReceive() {
            return receiveBuilder().match(Map.class, received::add).build();
        }
    }

    @BeforeAll
    static void startNodes() {
        Application.main(new String[0]);
        app = (ConfigurableApplicationContext) SpringContext.getApplication();
        cache = app.getBean(JCacheCacheManager.class).getCache(CACHE);
        otherNode = ActorSystem.create("default", ConfigFactory.parseString("akka.remote.artery.canonical.port = 2652")
                .withFallback(ConfigFactory.load()));
        ActorRef recorder = otherNode.actorOf(Props.create(Recorder.class));
        DistributedPubSub.get(otherNode).mediator().tell(new DistributedPubSubMediator.Subscribe(TOPIC, recorder), recorder);
        // Each node learns of the other's subscribers by gossip: wait until a change crosses each way.
        await().atMost(Duration.ofSeconds(30)).until(() -> {
            publish("ready", System.currentTimeMillis(), "1", CACHE);
            return cache.get("ready") != null;
        });
        await().atMost(Duration.ofSeconds(30)).until(() -> {
            cache.put("ping", "1");
            return received.stream().anyMatch(change -> fromNode(change, "ping"));
        });
    }

    @AfterAll
    static void stopNodes() {
        otherNode.terminate();
        app.close();
    }

    /**
     * What another node's local actor publishes for a change of realKey at the given timestamp.
     */
    private static void publish(String realKey, long timestamp, Object value, String ehcacheName) {
        Map<String, Object> change = new HashMap<>();
        change.put("key", "clusterCache_" + timestamp + "_" + realKey);
        change.put("cacheSb", "clusterCache_" + realKey);
        change.put("value", value);
        change.put("ehcacheName", ehcacheName);
        DistributedPubSub.get(otherNode).mediator().tell(new DistributedPubSubMediator.Publish(TOPIC, change), ActorRef.noSender());
    }

    /**
     * The node under test stamps with the current time in milliseconds; the tests publish smaller stamps.
     */
    private static boolean fromNode(Map<?, ?> change, String realKey) {
        return change.get("key").toString().matches("clusterCache_\\d{13}_" + realKey);
    }

    private static Map<?, ?> publishedByNode(String realKey, Object value) {
        return await().until(() -> received.stream()
                .filter(change -> fromNode(change, realKey) && Objects.equals(change.get("value"), value))
                .findFirst(), Optional::isPresent).get();
    }

    private static Object value(String key) {
        return Optional.ofNullable(cache.get(key)).map(Cache.ValueWrapper::get).orElse(null);
    }

    @Test
    void aNodeStartsWithTheStartupPut() {
        assertThat(value("a")).isEqualTo("b");
    }

    @Test
    void aPutShowsOnTheOtherNode() {
        cache.put("p1", "v1");
        publishedByNode("p1", "v1");

        publish("p2", 1, "v2", CACHE);
        await().until(() -> value("p2"), equalTo("v2"));
    }

    @Test
    void aRemovalIsEvictedOnTheOtherNode() {
        cache.put("r1", "x");
        cache.evict("r1");
        publishedByNode("r1", null);

        cache.put("r2", "x");
        cache.put("r3", "x");
        // The node does not hold r4, so no event follows; its marker must not stop the node's own next put.
        publish("r4", 1, null, CACHE);
        publish("r2", 1, null, CACHE);
        publish("r3", 1, "null", CACHE);
        await().until(() -> value("r2") == null && value("r3") == null);
        cache.put("r4", "x");
        publishedByNode("r4", "x");
    }

    @Test
    void aChangeNoNewerThanTheLastAppliedIsDropped() {
        // The timestamp must outlive the marker, which the node consumes once the put is applied.
        publish("t1", 5, "new", CACHE);
        await().until(() -> "new".equals(value("t1")) && cache.get("clusterCache_t1") == null);
        publish("t1", 4, "older", CACHE);
        publish("t1", 5, "equal", CACHE);
        publish("t2", 5, "done", CACHE);
        await().until(() -> value("t2"), equalTo("done"));
        assertThat(value("t1")).isEqualTo("new");
    }

    @Test
    void noChangeEchoes() {
        cache.put("e1", "v");
        Object ownKey = publishedByNode("e1", "v").get("key");
        await().until(() -> cache.get(ownKey) == null);

        // A key holding "_" is applied, its marker consumed, and it is not published again.
        publish("e_2", 1, "w", CACHE);
        await().until(() -> value("e_2"), equalTo("w"));
        await().until(() -> cache.get("clusterCache_e_2") == null);
        cache.put("clusterCache_e3", "v");
        cache.put("e4", "v");
        publishedByNode("e4", "v");
        assertThat(received).noneMatch(change -> fromNode(change, "e_2") || change.get("key").toString().contains("clusterCache_e3"));
    }

    @Test
    void theCacheNameComesFromTheThreadPoolAliasAndAnUnknownOneIsIgnored() {
        cache.put("n1", "v");
        assertThat(publishedByNode("n1", "v").get("ehcacheName")).isEqualTo(CACHE);

        publish("n2", 1, "v", "noSuchCache");
        publish("n3", 1, "v", CACHE);
        await().until(() -> value("n3"), equalTo("v"));
        assertThat(value("n2")).isNull();
    }
}
