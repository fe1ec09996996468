/*
 * Stand-in for the BPMN 2.0 EMF metamodel, which no registry serves: written from the callers in
 * this project, with only the members they use. See Bpmn2Package.
 */
package org.eclipse.bpmn2;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface BaseElement extends EObject {

    default String getId() {
        return (String) Bpmn2Package.get(this, "id");
    }

    default void setId(String value) {
        Bpmn2Package.set(this, "id", value);
    }

    default EList<ExtensionAttributeValue> getExtensionValues() {
        return Bpmn2Package.list(this, "extensionValues");
    }
}
