/*
 * Stand-in for the BPMN 2.0 EMF metamodel, which no registry serves: written from the callers in
 * this project, with only the types and features they use. It is a real EMF package, built at
 * class load with Ecore's own factory: the interfaces beside it are the instance classes, whose
 * accessors read and write the features reflectively. Extended metadata makes an XML resource
 * save a diagram under the bpmn2 prefix, with EMF's own element names, and keeps any foreign
 * element, such as bpmnvp:rule, in an extension value's wildcard feature map.
 * Loading the class registers the package and the .bpmn2 resource factory.
 */
package org.eclipse.bpmn2;

import java.util.List;

import org.eclipse.bpmn2.util.Bpmn2ResourceFactoryImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.ExtendedMetaData;

/**
 * Unlike the library, where Bpmn2Package is an interface extending EPackage with a literal
 * accessor for each class and feature, this stub is a final class whose eINSTANCE is a plain
 * EPackage built at class load with only thirteen classes.
 */
public final class Bpmn2Package {

    public static final String eNS_URI = "http://www.omg.org/spec/BPMN/20100524/MODEL";
    public static final String eNS_PREFIX = "bpmn2";
    public static final EPackage eINSTANCE = createPackage();

    private Bpmn2Package() {
    }

    private static EPackage createPackage() {
        EPackage pkg = EcoreFactory.eINSTANCE.createEPackage();
        pkg.setName("bpmn2");
        pkg.setNsPrefix(eNS_PREFIX);
        pkg.setNsURI(eNS_URI);
        pkg.setEFactoryInstance(Bpmn2Factory.eINSTANCE);
        ExtendedMetaData emd = ExtendedMetaData.INSTANCE;

        EClass baseElement = eClass(pkg, BaseElement.class, true);
        EClass extensionValue = eClass(pkg, ExtensionAttributeValue.class, false);
        EClass flowElement = eClass(pkg, FlowElement.class, true, baseElement);
        EClass flowNode = eClass(pkg, FlowNode.class, true, flowElement);
        EClass container = eClass(pkg, FlowElementsContainer.class, true, baseElement);
        eClass(pkg, StartEvent.class, false, flowNode);
        eClass(pkg, EndEvent.class, false, flowNode);
        eClass(pkg, Task.class, false, flowNode);
        eClass(pkg, Group.class, false, baseElement);
        eClass(pkg, Collaboration.class, false, baseElement);
        EClass process = eClass(pkg, Process.class, false, container);
        EClass definitions = eClass(pkg, Definitions.class, false, baseElement);
        EClass documentRoot = eClass(pkg, DocumentRoot.class, false);

        attribute(baseElement, "id", EcorePackage.Literals.ESTRING, 1).setID(true);
        reference(baseElement, "extensionValues", extensionValue, true, -1);
        EAttribute value = attribute(extensionValue, "value", EcorePackage.Literals.EFEATURE_MAP_ENTRY, -1);
        emd.setName(value, ":0");
        emd.setFeatureKind(value, ExtendedMetaData.ELEMENT_WILDCARD_FEATURE);
        emd.setWildcards(value, List.of("##any"));
        emd.setProcessingKind(value, ExtendedMetaData.LAX_PROCESSING);
        reference(extensionValue, "valueRef", EcorePackage.Literals.EOBJECT, false, 1);
        reference(extensionValue, "extensionAttributeDefinition", EcorePackage.Literals.EOBJECT, false, 1);
        attribute(flowElement, "name", EcorePackage.Literals.ESTRING, 1);
        reference(container, "flowElements", flowElement, true, -1);
        reference(process, "artifacts", baseElement, true, -1);
        attribute(definitions, "targetNamespace", EcorePackage.Literals.ESTRING, 1);
        reference(definitions, "rootElements", baseElement, true, -1);

        // The document root holds the top element and the namespace prefixes declared on it.
        emd.setName(documentRoot, "");
        emd.setContentKind(documentRoot, ExtendedMetaData.MIXED_CONTENT);
        EAttribute mixed = attribute(documentRoot, "mixed", EcorePackage.Literals.EFEATURE_MAP_ENTRY, -1);
        emd.setName(mixed, ":mixed");
        emd.setFeatureKind(mixed, ExtendedMetaData.ELEMENT_WILDCARD_FEATURE);
        EReference prefixes = reference(documentRoot, "xMLNSPrefixMap",
                EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, true, -1);
        prefixes.setTransient(true);
        emd.setName(prefixes, "xmlns:prefix");
        emd.setFeatureKind(prefixes, ExtendedMetaData.ATTRIBUTE_FEATURE);
        EReference root = reference(documentRoot, "definitions", definitions, true, -2);
        root.setTransient(true);
        root.setVolatile(true);
        root.setDerived(true);
        emd.setName(root, "definitions");
        emd.setNamespace(root, eNS_URI);
        emd.setFeatureKind(root, ExtendedMetaData.ELEMENT_FEATURE);

        EPackage.Registry.INSTANCE.put(eNS_URI, pkg);
        Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap()
                .putIfAbsent("bpmn2", new Bpmn2ResourceFactoryImpl());
        return pkg;
    }

    /** The class of a metamodel type, by its interface. */
    public static EClass eClass(Class<?> type) {
        // This lookup by an interface's simple name has no counterpart in the library's package,
        // whose classes come from typed accessors.
        return (EClass) eINSTANCE.getEClassifier(type.getSimpleName());
    }

    static Object get(EObject object, String feature) {
        return object.eGet(object.eClass().getEStructuralFeature(feature));
    }

    static void set(EObject object, String feature, Object value) {
        object.eSet(object.eClass().getEStructuralFeature(feature), value);
    }

    @SuppressWarnings("unchecked")
    static <T> EList<T> list(EObject object, String feature) {
        return (EList<T>) get(object, feature);
    }

    private static EClass eClass(EPackage pkg, Class<?> type, boolean isAbstract, EClass... superTypes) {
        EClass eClass = EcoreFactory.eINSTANCE.createEClass();
        eClass.setName(type.getSimpleName());
        eClass.setInstanceClass(type);
        eClass.setAbstract(isAbstract);
        eClass.getESuperTypes().addAll(List.of(superTypes));
        pkg.getEClassifiers().add(eClass);
        return eClass;
    }

    private static EAttribute attribute(EClass owner, String name, EClassifier type, int upperBound) {
        EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
        attribute.setName(name);
        attribute.setEType(type);
        attribute.setUpperBound(upperBound);
        owner.getEStructuralFeatures().add(attribute);
        return attribute;
    }

    private static EReference reference(EClass owner, String name, EClassifier type, boolean containment,
            int upperBound) {
        EReference reference = EcoreFactory.eINSTANCE.createEReference();
        reference.setName(name);
        reference.setEType(type);
        reference.setContainment(containment);
        reference.setUpperBound(upperBound);
        owner.getEStructuralFeatures().add(reference);
        return reference;
    }
}
