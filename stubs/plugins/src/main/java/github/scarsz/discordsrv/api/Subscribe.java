// Stand-in for DiscordSRV's github.scarsz.discordsrv.api.Subscribe: marks a method that hears a DiscordSRV event.
package github.scarsz.discordsrv.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A public method of one parameter, the event it hears; called in priority order. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    ListenerPriority priority() default ListenerPriority.NORMAL;
}
