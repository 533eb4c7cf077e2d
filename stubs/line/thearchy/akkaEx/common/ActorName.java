// Stand-in for ActorName of the maker's "akkaEx" library, which can't be had: the name a Spring actor
// bean is started under (see SpringExtension).
package line.thearchy.akkaEx.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActorName {
    String value();
}
