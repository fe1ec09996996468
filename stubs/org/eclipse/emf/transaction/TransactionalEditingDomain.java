/*
 * Stand-in for EMF Transaction's editing domain, whose only registry release is too old to compile
 * against and does not start outside OSGi: written from the callers in this project. It owns a
 * command stack for one resource set and, as a content adapter on that set, collects the
 * notifications that each command, undo and redo causes; when the step ends, every listener gets
 * them in one ResourceSetChangeEvent. TransactionUtil finds the domain among the set's adapters.
 */
package org.eclipse.emf.transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EContentAdapter;

public class TransactionalEditingDomain extends EContentAdapter {

    private final ResourceSet resourceSet;
    private final List<ResourceSetListener> listeners = new CopyOnWriteArrayList<>();
    /** Non-null while a command, undo or redo runs. */
    private List<Notification> collecting;

    private final CommandStack commandStack = new BasicCommandStack() {
        @Override
        public void execute(Command command) {
            runAndNotify(() -> super.execute(command));
        }

        @Override
        public void undo() {
            runAndNotify(super::undo);
        }

        @Override
        public void redo() {
            runAndNotify(super::redo);
        }
    };

    public TransactionalEditingDomain(ResourceSet resourceSet) {
        this.resourceSet = resourceSet;
        resourceSet.eAdapters().add(this);
    }

    public ResourceSet getResourceSet() {
        return resourceSet;
    }

    public CommandStack getCommandStack() {
        return commandStack;
    }

    public void addResourceSetListener(ResourceSetListener listener) {
        listeners.add(listener);
    }

    public void removeResourceSetListener(ResourceSetListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void notifyChanged(Notification notification) {
        super.notifyChanged(notification);
        if (collecting != null && !notification.isTouch()) {
            collecting.add(notification);
        }
    }

    private void runAndNotify(Runnable step) {
        List<Notification> notifications = new ArrayList<>();
        collecting = notifications;
        try {
            step.run();
        } finally {
            collecting = null;
        }
        if (!notifications.isEmpty()) {
            ResourceSetChangeEvent event = new ResourceSetChangeEvent(this, notifications);
            for (ResourceSetListener listener : listeners) {
                listener.resourceSetChanged(event);
            }
        }
    }
}
