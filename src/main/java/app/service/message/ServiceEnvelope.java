package app.service.message;

import app.event.CoreResult;

/**
 * Pairs an outbound service request with its result event; toString dereferences both, so both
 * must be set first.
 */
public class ServiceEnvelope {
    public ServiceMessage request = null;
    public CoreResult event = null;

    @Override
    public String toString() {
        return "Data: " + event.getClass().getSimpleName() + request.toString();
    }
}
