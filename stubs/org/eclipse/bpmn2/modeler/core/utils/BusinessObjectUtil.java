/*
 * Stand-in for BPMN2 Modeler's business object lookup, the host program that no registry serves;
 * written from the callers in this project: the EObject of a structured selection.
 */
package org.eclipse.bpmn2.modeler.core.utils;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class BusinessObjectUtil {

    private BusinessObjectUtil() {
    }

    public static EObject getBusinessObjectForSelection(ISelection selection) {
        return selection instanceof IStructuredSelection structured
                && structured.getFirstElement() instanceof EObject object ? object : null;
    }
}
