// Stand-in for BaseActor of the maker's "akkaEx" library, which can't be had: the base of the project's actors.
package line.thearchy.akkaEx.common;

import akka.actor.AbstractActor;

public abstract class BaseActor extends AbstractActor {
}
