/*
 * Maps BPMN-VP rules to and from the extension values of BPMN model elements, with BpmnVpRule as
 * the in-memory form. Reading walks each element's extension attribute values, keeps entries whose
 * feature is in the bpmnvp namespace with local name rule, and parses each AnyType into a rule.
 * Writing removes every such entry and serializes the given list into one reusable container. All
 * mutating entry points go through executeEdit, so changes become undoable commands when a
 * transactional editing domain owns the element. Both directions use the same ExtendedMetaData,
 * resolved from the resource options, so the features demanded on read and on write are the same.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.bpmn2.BaseElement;
import org.eclipse.bpmn2.Bpmn2Factory;
import org.eclipse.bpmn2.DocumentRoot;
import org.eclipse.bpmn2.EndEvent;
import org.eclipse.bpmn2.ExtensionAttributeValue;
import org.eclipse.bpmn2.FlowElement;
import org.eclipse.bpmn2.FlowElementsContainer;
import org.eclipse.bpmn2.FlowNode;
import org.eclipse.bpmn2.Group;
import org.eclipse.bpmn2.StartEvent;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;

/**
 * Reads and writes BPMN-VP {@code bpmnvp:rule}, {@code bpmnvp:connector} and {@code bpmnvp:accepts}
 * extension elements on BPMN model elements.
 */
public final class BpmnVpExtensionAccess {
    /**
     * Flow node that can be chosen as a connector target.
     *
     * <p>{@link #displayLabel()} joins multi-line names onto one line and appends the id.</p>
     */
    public record FlowNodeOption(String id, String name) {
        /**
         * Returns the bare id when the name is null or blank. Otherwise it trims the name and
         * collapses each run of line breaks, with its surrounding whitespace, into one space; for
         * example the name "Check\n  order" with id "T1" becomes "Check order (T1)".
         */
        public String displayLabel() {
            if (name == null || name.isBlank()) {
                return id;
            }
            String singleLine = name
                    .trim()
                    .replaceAll("\\s*[\\r\\n]+\\s*", " ");
            return singleLine + " (" + id + ")";
        }
    }

    private BpmnVpExtensionAccess() {
    }

    /**
     * Whether rules can be attached to the object: flow nodes and groups.
     */
    public static boolean isSupportedElement(EObject object) {
        return object instanceof FlowNode || object instanceof Group;
    }

    /**
     * True for {@link StartEvent} and {@link EndEvent}.
     */
    public static boolean isStandaloneStartOrEndEvent(EObject object) {
        return object instanceof StartEvent || object instanceof EndEvent;
    }

    /**
     * Reads the {@code bpmnvp:rule} entries from the element's extension values.
     */
    public static List<BpmnVpRule> readRules(BaseElement element) {
        // A null element yields an empty immutable list instead of failing.
        if (element == null) {
            return List.of();
        }

        ExtendedMetaData emd = resolveExtendedMetaData(element);
        List<BpmnVpRule> rules = new ArrayList<>();
        for (ExtensionAttributeValue extVal : element.getExtensionValues()) {
            for (FeatureMap.Entry entry : extVal.getValue()) {
                EStructuralFeature feature = entry.getEStructuralFeature();
                // Entries from other namespaces, and bpmnvp elements other than rule, are left
                // alone here.
                if (!isBpmnVpElement(emd, feature, "rule")) {
                    continue;
                }
                Object value = entry.getValue();
                // A rule entry whose value isn't an AnyType is skipped and not returned;
                // writeRulesInternal matches by feature only, so it still removes such an entry on
                // the next write.
                if (!(value instanceof AnyType ruleAny)) {
                    continue;
                }
                // Normalizing during a read retypes the feature to AnyType and sets its package
                // prefix to bpmnvp, so a later save writes the element under that prefix.
                normalizeBpmnVpFeature(feature);
                BpmnVpRule parsed = parseRule(emd, ruleAny);
                // parseRule returns null for a missing or blank feature attribute, so such rules
                // are dropped.
                if (parsed != null) {
                    rules.add(parsed);
                }
            }
        }
        // Returns an immutable copy; callers change rules only through the edit methods below.
        return List.copyOf(rules);
    }

    /**
     * Replaces all rules on the element in one edit.
     */
    public static void setRules(BaseElement element, List<BpmnVpRule> rules) {
        Objects.requireNonNull(element, "element");
        Objects.requireNonNull(rules, "rules");
        // The list is copied before the deferred edit runs, so later changes to the caller's list
        // don't reach it; List.copyOf also throws on null items.
        List<BpmnVpRule> copy = List.copyOf(rules);
        executeEdit(element, "Update BPMN-VP rules", () -> writeRulesInternal(element, copy));
    }

    /** Appends a rule to the element. */
    public static void addRule(BaseElement element, BpmnVpRule rule) {
        Objects.requireNonNull(element, "element");
        Objects.requireNonNull(rule, "rule");
        executeEdit(element, "Add BPMN-VP rule", () -> {
            // The read happens inside the edit, so the read-modify-write sees the model as it is
            // when the command executes, within the same transaction.
            List<BpmnVpRule> updated = new ArrayList<>(readRules(element));
            updated.add(rule);
            writeRulesInternal(element, updated);
        });
    }

    /** Replaces the rule at the given index. */
    public static void replaceRule(BaseElement element, int index, BpmnVpRule rule) {
        Objects.requireNonNull(element, "element");
        Objects.requireNonNull(rule, "rule");
        executeEdit(element, "Edit BPMN-VP rule", () -> {
            List<BpmnVpRule> updated = new ArrayList<>(readRules(element));
            // The bounds check runs inside the mutation; with no editing domain the exception
            // reaches the caller directly.
            if (index < 0 || index >= updated.size()) {
                throw new IndexOutOfBoundsException("Rule index " + index + " out of bounds for size " + updated.size());
            }
            updated.set(index, rule);
            writeRulesInternal(element, updated);
        });
    }

    /** Removes the rule at the given index. */
    public static void removeRule(BaseElement element, int index) {
        Objects.requireNonNull(element, "element");
        executeEdit(element, "Remove BPMN-VP rule", () -> {
            List<BpmnVpRule> updated = new ArrayList<>(readRules(element));
            if (index < 0 || index >= updated.size()) {
                throw new IndexOutOfBoundsException("Rule index " + index + " out of bounds for size " + updated.size());
            }
            // The index is an int, so this removes by position, not by value.
            updated.remove(index);
            writeRulesInternal(element, updated);
        });
    }

    /**
     * Runs the mutation as a recording command when the element has a {@link TransactionalEditingDomain},
     * otherwise runs it directly.
     */
    public static void executeEdit(BaseElement element, String label, Runnable mutation) {
        Objects.requireNonNull(element, "element");
        Objects.requireNonNull(mutation, "mutation");

        // The domain is looked up from the element; an element outside any transactional domain is
        // changed in place, without undo.
        TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(element);
        if (domain != null) {
            // Writes in a transactional domain must run inside a write transaction, and the
            // command stack provides one; the label names the command on the stack.
            domain.getCommandStack().execute(new RecordingCommand(domain, label) {
                @Override
                protected void doExecute() {
                    mutation.run();
                }
            });
        } else {
            mutation.run();
        }
    }

    /** Other {@link FlowNode}s with an id in the same container as the element. */
    public static List<FlowNodeOption> samePoolFlowNodes(BaseElement element) {
        // Only a flow node that sits directly in a FlowElementsContainer has siblings here;
        // groups, detached nodes and other containers give an empty list.
        if (!(element instanceof FlowNode) || !(element.eContainer() instanceof FlowElementsContainer container)) {
            return List.of();
        }

        List<FlowNodeOption> options = new ArrayList<>();
        for (FlowElement flowElement : container.getFlowElements()) {
            // Skips the element itself and any node with a null or blank id, because options are
            // identified by id.
            if (flowElement instanceof FlowNode node
                    && node != element
                    && node.getId() != null
                    && !node.getId().isBlank()) {
                options.add(new FlowNodeOption(node.getId(), node.getName()));
            }
        }
        return List.copyOf(options);
    }

    /**
     * Connector options and accepted option ids declared by rules anywhere in the element's resource.
     */
    public static List<String> definedOptionIds(BaseElement element) {
        if (element == null) {
            return List.of();
        }

        // LinkedHashSet drops duplicates and keeps first-seen order, so an option declared on
        // several elements appears once, in traversal order.
        Set<String> options = new LinkedHashSet<>();

        Resource resource = element.eResource();
        // Every top-level object of the resource is scanned, so options declared anywhere in the
        // same resource are found, not only those in the element's own container.
        if (resource != null && !resource.getContents().isEmpty()) {
            for (EObject root : resource.getContents()) {
                collectDefinedOptionsFromTree(root, options);
            }
        } else {
            // Fallback for elements not attached to a resource
            EObject root = EcoreUtil.getRootContainer(element);
            collectDefinedOptionsFromTree(root, options);
        }
        
        return List.copyOf(options);
    }

    /**
     * Visits the root itself first, because eAllContents yields only descendants.
     */
    private static void collectDefinedOptionsFromTree(EObject root, Set<String> out) {
        if (root == null) {
            return;
        }
        collectDefinedOptionsFromObject(root, out);
        TreeIterator<EObject> it = root.eAllContents();
        while (it.hasNext()) {
            collectDefinedOptionsFromObject(it.next(), out);
        }
    }

    private static void collectDefinedOptionsFromObject(EObject candidate, Set<String> out) {
        // Objects that aren't BaseElements have no extension values and are skipped.
        if (!(candidate instanceof BaseElement baseElement)) {
            return;
        }
        // Each rule adds its connector option, when set, and every accepted option; for example,
        // connector option "a" with accepts [b, a] adds a and b once each.
        for (BpmnVpRule rule : readRules(baseElement)) {
            if (rule.connectorOption() != null) {
                out.add(rule.connectorOption());
            }
            out.addAll(rule.accepts());
        }
    }

    /** Removes existing rule entries, writes the given ones and drops empty extension containers. */
    private static void writeRulesInternal(BaseElement element, List<BpmnVpRule> rules) {
        ExtendedMetaData emd = resolveExtendedMetaData(element);
        // Demanding rule, connector and accepts up front makes sure their features exist and are
        // normalized before any matching or serializing.
        normalizeExistingBpmnVpElements(emd);

        ExtensionAttributeValue reusableContainer = null;
        // Rule entries are removed from every container, not only the first, so a write leaves no
        // stale rules behind.
        for (ExtensionAttributeValue extVal : element.getExtensionValues()) {
            Iterator<FeatureMap.Entry> it = extVal.getValue().iterator();
            while (it.hasNext()) {
                FeatureMap.Entry entry = it.next();
                if (isBpmnVpElement(emd, entry.getEStructuralFeature(), "rule")) {
                    it.remove();
                }
            }
            // The first container bound to neither a value reference nor an extension attribute
            // definition receives the new rules; this keeps them in one place instead of creating
            // a new container per write.
            if (reusableContainer == null
                    && extVal.getValueRef() == null
                    && extVal.getExtensionAttributeDefinition() == null) {
                reusableContainer = extVal;
            }
        }

        // With an empty list nothing is added and no container is created, so writing an empty
        // list only clears the rules.
        if (!rules.isEmpty()) {
            if (reusableContainer == null) {
                reusableContainer = Bpmn2Factory.eINSTANCE.createExtensionAttributeValue();
                element.getExtensionValues().add(reusableContainer);
            }
            EStructuralFeature ruleFeature = demandBpmnVpElement(emd, "rule");
            for (BpmnVpRule rule : rules) {
                AnyType ruleAny = serializeRule(emd, rule);
                // Rules are appended in list order, which is the order readRules returns and the
                // index space used by replaceRule and removeRule.
                reusableContainer.getValue().add(ruleFeature, ruleAny);
            }
            // The namespace prefix is registered only when something was written.
            ensureNamespacePrefix(element);
        }

        // This final sweep drops every container that is empty and unbound, including ones emptied
        // by the removal above.
        Iterator<ExtensionAttributeValue> extIt = element.getExtensionValues().iterator();
        while (extIt.hasNext()) {
            ExtensionAttributeValue extVal = extIt.next();
            if (extVal.getValue().isEmpty()
                    && extVal.getValueRef() == null
                    && extVal.getExtensionAttributeDefinition() == null) {
                extIt.remove();
            }
        }
    }

    private static AnyType serializeRule(ExtendedMetaData emd, BpmnVpRule rule) {
        AnyType ruleAny = XMLTypeFactory.eINSTANCE.createAnyType();
        setAttribute(emd, ruleAny, "feature", rule.feature());
        // Priority 0 is omitted, and parsePriority reads a missing attribute back as 0; priority 3
        // is written as priority="3".
        if (rule.priority() != 0) {
            setAttribute(emd, ruleAny, "priority", Integer.toString(rule.priority()));
        }
        if (rule.presence() != null) {
            setAttribute(emd, ruleAny, "presence", rule.presence());
        }

        // A half-set connector is still written, carrying only the attribute that is set;
        // parseRule reads the missing one back as null.
        if (rule.hasConnector()) {
            AnyType connectorAny = XMLTypeFactory.eINSTANCE.createAnyType();
            if (rule.connectorOption() != null) {
                setAttribute(emd, connectorAny, "option", rule.connectorOption());
            }
            if (rule.connectorTarget() != null) {
                setAttribute(emd, connectorAny, "target", rule.connectorTarget());
            }
            ruleAny.getAny().add(demandBpmnVpElement(emd, "connector"), connectorAny);
        }

        // Each accepted option becomes its own accepts child holding the value as text, so accepts
        // [x, y] writes two children.
        if (!rule.accepts().isEmpty()) {
            EStructuralFeature acceptsFeature = demandBpmnVpElement(emd, "accepts");
            for (String accepted : rule.accepts()) {
                AnyType acceptsAny = XMLTypeFactory.eINSTANCE.createAnyType();
                FeatureMapUtil.addText(acceptsAny.getMixed(), accepted);
                ruleAny.getAny().add(acceptsFeature, acceptsAny);
            }
        }
        return ruleAny;
    }

    private static BpmnVpRule parseRule(ExtendedMetaData emd, AnyType ruleAny) {
        String feature = getAttribute(emd, ruleAny, "feature");
        // Returns null rather than throwing, because the BpmnVpRule constructor would reject a
        // blank feature.
        if (feature == null || feature.isBlank()) {
            return null;
        }

        int priority = parsePriority(getAttribute(emd, ruleAny, "priority"));
        String presence = getAttribute(emd, ruleAny, "presence");
        String connectorOption = null;
        String connectorTarget = null;
        List<String> accepts = new ArrayList<>();

        // The mixed map holds text and element entries together; text entries fail the AnyType
        // check and are skipped.
        for (FeatureMap.Entry child : ruleAny.getMixed()) {
            Object value = child.getValue();
            if (!(value instanceof AnyType childAny)) {
                continue;
            }
            EStructuralFeature childFeature = child.getEStructuralFeature();

            if (isBpmnVpElement(emd, childFeature, "connector")) {
                normalizeBpmnVpFeature(childFeature);
                // If there are several connector children, the last one read wins.
                connectorOption = getAttribute(emd, childAny, "option");
                connectorTarget = getAttribute(emd, childAny, "target");
            } else if (isBpmnVpElement(emd, childFeature, "accepts")) {
                normalizeBpmnVpFeature(childFeature);
                String text = textContent(childAny);
                // Blank accepts elements are ignored, and values are trimmed.
                if (text != null && !text.isBlank()) {
                    accepts.add(text.trim());
                }
            }
        }

        // parsePriority never returns a negative number and the feature is non-blank, so the
        // constructor's checks pass; presence is passed through without being checked against
        // VALID_PRESENCES.
        return new BpmnVpRule(feature, priority, presence, connectorOption, connectorTarget, accepts);
    }

    private static int parsePriority(String raw) {
        if (raw == null || raw.isBlank()) {
            return 0;
        }
        try {
            // Negative numbers clamp to 0, and non-numeric or overflowing text falls back to 0:
            // "-5" gives 0, " 7 " gives 7, "high" gives 0.
            return Math.max(0, Integer.parseInt(raw.trim()));
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }

    private static String getAttribute(ExtendedMetaData emd, AnyType any, String localName) {
        for (FeatureMap.Entry attr : any.getAnyAttribute()) {
            EStructuralFeature f = attr.getEStructuralFeature();
            String ns = emd.getNamespace(f);
            // Attributes with no namespace, the form setAttribute writes, or with the bpmnvp
            // namespace are matched; attributes from any other namespace are skipped.
            if (ns != null && !"http://bpmn-vp/bpmn/extensions".equals(ns)) {
                continue;
            }
            String xmlName = emd.getName(f);
            // Matches either the XML name from the metadata or the Ecore feature name.
            if (localName.equals(xmlName) || localName.equals(f.getName())) {
                return attr.getValue() == null ? null : attr.getValue().toString();
            }
        }
        return null;
    }

    private static void setAttribute(ExtendedMetaData emd, AnyType any, String localName, String value) {
        // A null namespace with isElement false demands an unqualified attribute feature, matching
        // what getAttribute accepts.
        EStructuralFeature attrFeature = emd.demandFeature(null, localName, false);
        any.getAnyAttribute().add(attrFeature, value);
    }

    private static String textContent(AnyType any) {
        StringBuilder sb = new StringBuilder();
        for (FeatureMap.Entry entry : any.getMixed()) {
            EStructuralFeature f = entry.getEStructuralFeature();
            // Only text and CDATA entries count, and split segments are concatenated; nested
            // elements and comments are ignored.
            if ((f == XMLTypePackage.Literals.XML_TYPE_DOCUMENT_ROOT__TEXT
                    || f == XMLTypePackage.Literals.XML_TYPE_DOCUMENT_ROOT__CDATA)
                    && entry.getValue() != null) {
                sb.append(entry.getValue());
            }
        }
        return sb.toString();
    }

    /** Whether the feature is a bpmnvp element with the given local name. */
    private static boolean isBpmnVpElement(ExtendedMetaData emd, EStructuralFeature feature, String localName) {
        if (feature == null) {
            return false;
        }
        String ns = emd.getNamespace(feature);
        // The namespace must match exactly, and a null namespace never matches here, unlike in
        // getAttribute.
        if (!"http://bpmn-vp/bpmn/extensions".equals(ns)) {
            return false;
        }
        String xmlName = emd.getName(feature);
        return localName.equals(xmlName) || localName.equals(feature.getName());
    }

    private static EStructuralFeature demandBpmnVpElement(ExtendedMetaData emd, String localName) {
        // Demanding the element feature for this namespace and name is how the same feature is
        // shared by serializeRule, readRules and writeRulesInternal.
        EStructuralFeature feature = emd.demandFeature("http://bpmn-vp/bpmn/extensions", localName, true);
        normalizeBpmnVpFeature(feature);
        return feature;
    }

    /** Demands the known bpmnvp element features so that they are normalized. */
    private static void normalizeExistingBpmnVpElements(ExtendedMetaData emd) {
        demandBpmnVpElement(emd, "rule");
        demandBpmnVpElement(emd, "connector");
        demandBpmnVpElement(emd, "accepts");
    }

    /** Retypes EObject-typed references to AnyType and sets the owning package prefix to bpmnvp. */
    private static void normalizeBpmnVpFeature(EStructuralFeature feature) {
        if (feature == null) {
            return;
        }
        // A reference typed as EObject is retyped to AnyType, matching the AnyType values this
        // class stores and reads.
        if (feature instanceof EReference ref && ref.getEType() == EcorePackage.Literals.EOBJECT) {
            ref.setEType(XMLTypePackage.Literals.ANY_TYPE);
        }
        if (feature.getEContainingClass() != null) {
            EPackage ePackage = feature.getEContainingClass().getEPackage();
            // Sets the package prefix so that saved bpmnvp elements use the bpmnvp prefix.
            if (ePackage != null && !"bpmnvp".equals(ePackage.getNsPrefix())) {
                ePackage.setNsPrefix("bpmnvp");
            }
        }
    }

    /** Uses the resource's save or load extended metadata, falling back to the global instance. */
    private static ExtendedMetaData resolveExtendedMetaData(BaseElement element) {
        Resource resource = element == null ? null : element.eResource();
        if (resource instanceof XMLResource xmlResource) {
            // Save options are preferred over load options, so the features written come from the
            // metadata used on save; the global instance is the fallback, including for detached
            // elements.
            Object saveEmd = xmlResource.getDefaultSaveOptions().get(XMLResource.OPTION_EXTENDED_META_DATA);
            if (saveEmd instanceof ExtendedMetaData emd) {
                return emd;
            }
            Object loadEmd = xmlResource.getDefaultLoadOptions().get(XMLResource.OPTION_EXTENDED_META_DATA);
            if (loadEmd instanceof ExtendedMetaData emd) {
                return emd;
            }
        }
        return ExtendedMetaData.INSTANCE;
    }

    /** Registers the bpmnvp prefix on the document root. */
    private static void ensureNamespacePrefix(BaseElement element) {
        EObject root = EcoreUtil.getRootContainer(element);
        // The element's own root is tried first; otherwise the resource's top-level contents are
        // searched for a DocumentRoot, and if none is found nothing is registered.
        if (root instanceof DocumentRoot docRoot) {
            docRoot.getXMLNSPrefixMap().put("bpmnvp", "http://bpmn-vp/bpmn/extensions");
            return;
        }
        Resource resource = element.eResource();
        if (resource == null) {
            return;
        }
        for (EObject content : resource.getContents()) {
            if (content instanceof DocumentRoot docRoot) {
                docRoot.getXMLNSPrefixMap().put("bpmnvp", "http://bpmn-vp/bpmn/extensions");
                return;
            }
        }
    }
}
