/*
 * Stand-in for the BPMN 2.0 EMF metamodel, which no registry serves: written from the callers in
 * this project, with only the members they use. See Bpmn2Package.
 */
package org.eclipse.bpmn2;

import org.eclipse.emf.common.util.EList;

public interface Definitions extends BaseElement {

    default String getTargetNamespace() {
        return (String) Bpmn2Package.get(this, "targetNamespace");
    }

    default void setTargetNamespace(String value) {
        Bpmn2Package.set(this, "targetNamespace", value);
    }

    /** Processes and collaborations of the diagram. */
    default EList<BaseElement> getRootElements() {
        return Bpmn2Package.list(this, "rootElements");
    }
}
