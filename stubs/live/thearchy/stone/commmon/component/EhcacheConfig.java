// Stand-in for EhcacheConfig of the maker's "stone" library, which can't be had: the JCache manager
// that the project takes, built by Ehcache's JSR-107 provider from classpath:ehcache.xml.
package live.thearchy.stone.commmon.component;

import java.net.URISyntaxException;

import javax.cache.Caching;

import org.springframework.cache.jcache.JCacheCacheManager;
import org.springframework.context.annotation.Bean;

public class EhcacheConfig {

    @Bean
    public JCacheCacheManager jCacheCacheManager() throws URISyntaxException {
        return new JCacheCacheManager(Caching.getCachingProvider().getCacheManager(
                getClass().getResource("/ehcache.xml").toURI(), getClass().getClassLoader()));
    }
}
