/*
 * Stand-in for the BPMN 2.0 EMF metamodel, which no registry serves: written from the callers in
 * this project, with only the members they use. See Bpmn2Package.
 */
package org.eclipse.bpmn2;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

public interface ExtensionAttributeValue extends EObject {

    /** The extension elements, held in a wildcard feature map. */
    default FeatureMap getValue() {
        return (FeatureMap) Bpmn2Package.get(this, "value");
    }

    default EObject getValueRef() {
        return (EObject) Bpmn2Package.get(this, "valueRef");
    }

    default EObject getExtensionAttributeDefinition() {
        return (EObject) Bpmn2Package.get(this, "extensionAttributeDefinition");
    }
}
