/*
 * Stand-in for the BPMN 2.0 metamodel's factory (see Bpmn2Package): creates the objects of the
 * stand-in package, each a dynamic EMF object that implements its interface.
 */
package org.eclipse.bpmn2;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Unlike the library, where Bpmn2Factory is an interface backed by a generated factory, this stub
 * is a final class whose create builds dynamic EMF objects for only nine classes.
 */
public final class Bpmn2Factory extends EFactoryImpl {

    public static final Bpmn2Factory eINSTANCE = new Bpmn2Factory();

    private Bpmn2Factory() {
    }

    @Override
    public EObject create(EClass eClass) {
        return switch (eClass.getName()) {
            case "ExtensionAttributeValue" -> new ExtensionAttributeValueImpl(eClass);
            case "StartEvent" -> new StartEventImpl(eClass);
            case "EndEvent" -> new EndEventImpl(eClass);
            case "Task" -> new TaskImpl(eClass);
            case "Group" -> new GroupImpl(eClass);
            case "Collaboration" -> new CollaborationImpl(eClass);
            case "Process" -> new ProcessImpl(eClass);
            case "Definitions" -> new DefinitionsImpl(eClass);
            case "DocumentRoot" -> new DocumentRootImpl(eClass);
            default -> throw new IllegalArgumentException("Not a concrete BPMN 2.0 class: " + eClass.getName());
        };
    }

    /**
     * Only five typed creators exist here, so StartEvent, EndEvent, Task and Group come only from
     * create(EClass), unlike the library's factory, which has a creator for each class.
     */
    public ExtensionAttributeValue createExtensionAttributeValue() {
        return create(ExtensionAttributeValue.class);
    }

    public Collaboration createCollaboration() {
        return create(Collaboration.class);
    }

    public Process createProcess() {
        return create(Process.class);
    }

    public Definitions createDefinitions() {
        return create(Definitions.class);
    }

    public DocumentRoot createDocumentRoot() {
        return create(DocumentRoot.class);
    }

    private <T> T create(Class<T> type) {
        return type.cast(create(Bpmn2Package.eClass(type)));
    }

    private static final class ExtensionAttributeValueImpl extends DynamicEObjectImpl implements ExtensionAttributeValue {
        ExtensionAttributeValueImpl(EClass eClass) {
            super(eClass);
        }
    }

    private static final class StartEventImpl extends DynamicEObjectImpl implements StartEvent {
        StartEventImpl(EClass eClass) {
            super(eClass);
        }
    }

    private static final class EndEventImpl extends DynamicEObjectImpl implements EndEvent {
        EndEventImpl(EClass eClass) {
            super(eClass);
        }
    }

    private static final class TaskImpl extends DynamicEObjectImpl implements Task {
        TaskImpl(EClass eClass) {
            super(eClass);
        }
    }

    private static final class GroupImpl extends DynamicEObjectImpl implements Group {
        GroupImpl(EClass eClass) {
            super(eClass);
        }
    }

    private static final class CollaborationImpl extends DynamicEObjectImpl implements Collaboration {
        CollaborationImpl(EClass eClass) {
            super(eClass);
        }
    }

    private static final class ProcessImpl extends DynamicEObjectImpl implements Process {
        ProcessImpl(EClass eClass) {
            super(eClass);
        }
    }

    private static final class DefinitionsImpl extends DynamicEObjectImpl implements Definitions {
        DefinitionsImpl(EClass eClass) {
            super(eClass);
        }
    }

    private static final class DocumentRootImpl extends DynamicEObjectImpl implements DocumentRoot {
        DocumentRootImpl(EClass eClass) {
            super(eClass);
        }
    }
}
