/*
 * Stand-in for EMF Transaction's listener (see TransactionalEditingDomain): told after each
 * command, undo and redo that changed the resource set.
 */
package org.eclipse.emf.transaction;

public interface ResourceSetListener {

    void resourceSetChanged(ResourceSetChangeEvent event);
}
