/*
 * Stand-in for BPMN2 Modeler's model utilities, the host program that no registry serves; written
 * from the callers in this project: the diagram types.
 */
package org.eclipse.bpmn2.modeler.core.utils;

public final class ModelUtil {

    private ModelUtil() {
    }

    public enum Bpmn2DiagramType {
        PROCESS,
        COLLABORATION
    }
}
