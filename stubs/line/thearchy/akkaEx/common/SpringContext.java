// Stand-in for SpringContext of the maker's "akkaEx" library, which can't be had: keeps the
// ApplicationContext for code that Spring does not create.
package line.thearchy.akkaEx.common;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringContext implements ApplicationContextAware {

    private static ApplicationContext application;

    public static ApplicationContext getApplication() {
        return application;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        application = applicationContext;
    }
}
