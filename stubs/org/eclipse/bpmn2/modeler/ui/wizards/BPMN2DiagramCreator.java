/*
 * Stand-in for BPMN2 Modeler's diagram creator, the host program that no registry serves; written
 * from the callers in this project. It writes an empty diagram at a platform URI, through the
 * workspace, with the BPMN 2.0 metamodel stand-in: Definitions with the target namespace and a
 * Process, with a Collaboration before it for a collaboration diagram.
 */
package org.eclipse.bpmn2.modeler.ui.wizards;

import java.io.IOException;

import org.eclipse.bpmn2.Bpmn2Factory;
import org.eclipse.bpmn2.Collaboration;
import org.eclipse.bpmn2.Definitions;
import org.eclipse.bpmn2.DocumentRoot;
import org.eclipse.bpmn2.Process;
import org.eclipse.bpmn2.modeler.core.utils.ModelUtil.Bpmn2DiagramType;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

public final class BPMN2DiagramCreator {

    private BPMN2DiagramCreator() {
    }

    public static void createDiagram(URI modelUri, Bpmn2DiagramType diagramType, String targetNamespace)
            throws CoreException {
        Bpmn2Factory factory = Bpmn2Factory.eINSTANCE;
        Definitions definitions = factory.createDefinitions();
        definitions.setId("Definitions_1");
        definitions.setTargetNamespace(targetNamespace);
        if (diagramType == Bpmn2DiagramType.COLLABORATION) {
            Collaboration collaboration = factory.createCollaboration();
            collaboration.setId("Collaboration_1");
            definitions.getRootElements().add(collaboration);
        }
        Process process = factory.createProcess();
        process.setId("Process_1");
        definitions.getRootElements().add(process);
        DocumentRoot root = factory.createDocumentRoot();
        root.setDefinitions(definitions);

        Resource resource = new ResourceSetImpl().createResource(modelUri);
        resource.getContents().add(root);
        try {
            resource.save(null);
        } catch (IOException ex) {
            throw new CoreException(Status.error("Could not write " + modelUri, ex));
        }
    }
}
