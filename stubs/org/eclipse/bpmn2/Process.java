/*
 * Stand-in for the BPMN 2.0 EMF metamodel, which no registry serves: written from the callers in
 * this project, with only the members they use. See Bpmn2Package.
 */
package org.eclipse.bpmn2;

public interface Process extends FlowElementsContainer {
}
