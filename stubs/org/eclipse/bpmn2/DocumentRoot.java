/*
 * Stand-in for the BPMN 2.0 EMF metamodel, which no registry serves: written from the callers in
 * this project, with only the members they use. See Bpmn2Package.
 */
package org.eclipse.bpmn2;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

public interface DocumentRoot extends EObject {

    /** Namespace prefixes that a save declares on the root element. */
    @SuppressWarnings("unchecked")
    default EMap<String, String> getXMLNSPrefixMap() {
        return (EMap<String, String>) Bpmn2Package.get(this, "xMLNSPrefixMap");
    }

    default Definitions getDefinitions() {
        return (Definitions) Bpmn2Package.get(this, "definitions");
    }

    default void setDefinitions(Definitions value) {
        Bpmn2Package.set(this, "definitions", value);
    }
}
