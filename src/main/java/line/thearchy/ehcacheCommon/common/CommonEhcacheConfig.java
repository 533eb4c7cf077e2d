/*
 * Exposes the inherited EhcacheConfig to component scanning as a Spring bean.
 */
package line.thearchy.ehcacheCommon.common;

import live.thearchy.stone.commmon.component.EhcacheConfig;

import org.springframework.stereotype.Component;

@Component
public class CommonEhcacheConfig extends EhcacheConfig {

}
