// Stand-in for SpringExtension of the maker's "akkaEx" library, which can't be had: the ActorSystem
// (bean "actorSystem", settings from application.conf), Props that make an actor from its prototype
// bean, and the start of every bean marked @ActorName, its ActorRef registered as "<beanName>Ref".
package line.thearchy.akkaEx.di;

import akka.actor.Actor;
import akka.actor.ActorSystem;
import akka.actor.Props;

import line.thearchy.akkaEx.common.ActorName;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component("springExtension")
public class SpringExtension implements SmartInitializingSingleton {

    @Autowired
    private ConfigurableApplicationContext context;

    @Bean(destroyMethod = "terminate")
    public ActorSystem actorSystem() {
        return ActorSystem.create();
    }

    /**
     * The bean is created inside Akka, so its constructor and field initialisers may use getContext();
     * its constructor takes (Object... cache), here empty.
     */
    public Props props(String beanName) {
        return Props.create(Actor.class, () -> (Actor) context.getBean(beanName, (Object) new Object[0]));
    }

    @Override
    public void afterSingletonsInstantiated() {
        ActorSystem actorSystem = context.getBean(ActorSystem.class);
        for (String beanName : context.getBeanNamesForAnnotation(ActorName.class)) {
            String name = context.findAnnotationOnBean(beanName, ActorName.class).value();
            context.getBeanFactory().registerSingleton(beanName + "Ref", actorSystem.actorOf(props(beanName), name));
        }
    }
}
