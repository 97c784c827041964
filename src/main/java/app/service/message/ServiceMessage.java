/*
 * Describes one request to a core service: the fixed target service, an action name, and an
 * optional Bundle of arguments.
 */
package app.service.message;

import android.os.Bundle;

import com.ixnenex.core.domain.interactor.communication.Service;

public class ServiceMessage {
    public final Service service;
    public String action;
    public Bundle arguments;

    public ServiceMessage(Service service) {
        this.service = service;
    }

    @Override
    public String toString() {
        return "Service:" + service.name() + "/nMessage:" + action;
    }
}
