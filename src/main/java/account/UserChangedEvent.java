package account;

/**
 * Posted on the default EventBus when the signed-in user or their account data changes.
 */
public class UserChangedEvent {
}
