/*
 * Stand-in for EMF Transaction's utility (see TransactionalEditingDomain): finds the editing
 * domain of an object through its resource set.
 */
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public final class TransactionUtil {

    private TransactionUtil() {
    }

    /** Null for an object outside any resource set that has a domain. */
    public static TransactionalEditingDomain getEditingDomain(EObject object) {
        Resource resource = object == null ? null : object.eResource();
        if (resource == null || resource.getResourceSet() == null) {
            return null;
        }
        for (Adapter adapter : resource.getResourceSet().eAdapters()) {
            if (adapter instanceof TransactionalEditingDomain domain) {
                return domain;
            }
        }
        return null;
    }
}
