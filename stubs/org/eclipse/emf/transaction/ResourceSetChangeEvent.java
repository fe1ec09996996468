/*
 * Stand-in for EMF Transaction's change event (see TransactionalEditingDomain): the notifications
 * of one command, undo or redo.
 */
package org.eclipse.emf.transaction;

import java.util.EventObject;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;

public class ResourceSetChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient List<Notification> notifications;

    public ResourceSetChangeEvent(TransactionalEditingDomain source, List<Notification> notifications) {
        super(source);
        this.notifications = List.copyOf(notifications);
    }

    public List<Notification> getNotifications() {
        return notifications;
    }
}
