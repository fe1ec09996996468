/*
 * Stand-in for BPMN2 Modeler's preferences, the host program that no registry serves; written
 * from the callers in this project: every project uses the default target runtime.
 */
package org.eclipse.bpmn2.modeler.core.preferences;

import org.eclipse.bpmn2.modeler.core.runtime.TargetRuntime;
import org.eclipse.core.resources.IProject;

public final class Bpmn2Preferences {

    private Bpmn2Preferences() {
    }

    public static Bpmn2Preferences getInstance(IProject project) {
        return new Bpmn2Preferences();
    }

    public TargetRuntime getRuntime() {
        return TargetRuntime.DEFAULT;
    }
}
