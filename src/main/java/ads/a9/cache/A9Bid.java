/*
 * Holds one cached bid value with its slot id, creation time and lifetime; isAlive compares their
 * sum with a clock reading the caller supplies.
 */
package ads.a9.cache;

public class A9Bid<T> {

    private final T value;
    private final long creationTime;
    private final long ttl;

    private final String slotId;


    public A9Bid(T value, long creationTime, long ttl, String slotId) {
        this.value = value;
        this.creationTime = creationTime;
        this.ttl = ttl;
        this.slotId = slotId;
    }


    public String getSlotId() {
        return slotId;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public T getValue() {
        return value;
    }

    /**
     * now must use the same clock and unit as creationTime; e.g. created at 1000 with ttl 600000,
     * the bid is dead from now = 601000 on.
     */
    public boolean isAlive(long now) {
        return creationTime + ttl > now;
    }

    @Override
    public String toString() {
        return "A9Bid [SlotID='" + slotId + "', CreationTime='" + creationTime + "', TTL='" + ttl + "', Value=" + value + "]";
    }

}
