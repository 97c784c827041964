package bus;

/**
 * Settings an EventBus is built with.
 */
public enum BusDefaults {
    DEFAULT
}
