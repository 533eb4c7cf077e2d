/*
 * Starts the Spring Boot context with caching, scheduling and proxying enabled, loads the XML
 * configs matching config/spring*.xml, and scans all of line.thearchy for components.
 */
package line.thearchy.ehcacheCommon.common;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.jcache.JCacheCacheManager;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.ImportResource;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableAspectJAutoProxy(proxyTargetClass = true, exposeProxy = true)
@ImportResource(value = {"classpath*:config/spring*.xml"})
@ComponentScan(basePackages = "line.thearchy")
@EnableScheduling
@EnableCaching
public class Application {
    public static void main(String[] args) {
        ConfigurableApplicationContext app = SpringApplication.run(Application.class, args);
        JCacheCacheManager jCacheCacheManager = app.getBean(JCacheCacheManager.class);

        // Writes through the underlying javax.cache manager rather than Spring's Cache wrapper.
        // getCache returns null for an unknown name, so a cache called "clientCache" must be
        // configured.
        jCacheCacheManager.getCacheManager().getCache("clientCache").put("a", "b");
    }

}
