/*
 * Stand-in for BPMN2 Modeler's target runtime, the host program that no registry serves; written
 * from the callers in this project. The default runtime has no runtime extension, so callers fall
 * back to their own target namespace.
 */
package org.eclipse.bpmn2.modeler.core.runtime;

import org.eclipse.bpmn2.modeler.core.utils.ModelUtil.Bpmn2DiagramType;

public final class TargetRuntime {

    public static final TargetRuntime DEFAULT = new TargetRuntime();

    /** What a runtime plug-in contributes. */
    public interface RuntimeExtension {
        String getTargetNamespace(Bpmn2DiagramType diagramType);
    }

    private TargetRuntime() {
    }

    public RuntimeExtension getRuntimeExtension() {
        return null;
    }
}
