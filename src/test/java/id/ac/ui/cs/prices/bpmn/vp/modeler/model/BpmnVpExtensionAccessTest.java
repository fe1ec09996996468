/*
 * Tests the static helper that reads and edits BPMN-VP rules kept in a BPMN element's extension
 * values. The first test edits an in-memory Task built through the BPMN factory and checks that an
 * extension from another namespace survives every rule edit. The second loads XML through EMF and
 * checks how reading normalises stored rules. It trims feature names and accepts values, skips a
 * rule without a feature, drops an empty accepts entry and turns a negative or non-numeric
 * priority into 0.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.bpmn2.BaseElement;
import org.eclipse.bpmn2.Bpmn2Factory;
import org.eclipse.bpmn2.Bpmn2Package;
import org.eclipse.bpmn2.Task;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BpmnVpExtensionAccessTest {

    /** EMF decides at first use whether it runs in Eclipse, so the runtime comes first. */
    @BeforeAll
    static void startRuntime() throws Exception {
        HostFixture.start();
    }

    /**
     * Record fixtures compared through equals: A carries a presence, B only an accepts value, C
     * the presence skip.
     */
    private static final BpmnVpRule A = new BpmnVpRule("A", 0, "include", null, null, List.of());
    private static final BpmnVpRule B = new BpmnVpRule("B", 1, null, null, null, List.of("x"));
    private static final BpmnVpRule C = new BpmnVpRule("C", 2, "skip", null, null, List.of());

    @Test
    void editsFollowStorageOrderAndKeepForeignExtensions() {
        // The Task is created by looking up its EClass and calling the factory's generic create.
        Task task = (Task) Bpmn2Factory.eINSTANCE.create(Bpmn2Package.eClass(Task.class));
        var foreign = Bpmn2Factory.eINSTANCE.createExtensionAttributeValue();
        // demandFeature declares an element feature note in the namespace urn:other; its AnyType
        // value stands for extension content that is not a BPMN-VP rule.
        foreign.getValue().add(ExtendedMetaData.INSTANCE.demandFeature("urn:other", "note", true),
                XMLTypeFactory.eINSTANCE.createAnyType());
        // The foreign extension value is added before any rule, so rule edits must work alongside
        // it.
        task.getExtensionValues().add(foreign);

        BpmnVpExtensionAccess.addRule(task, A);
        BpmnVpExtensionAccess.addRule(task, B);
        // Rules are addressed by storage position: index 1 is B, so the list becomes A, C.
        BpmnVpExtensionAccess.replaceRule(task, 1, C);
        assertEquals(List.of(A, C), BpmnVpExtensionAccess.readRules(task));
        BpmnVpExtensionAccess.removeRule(task, 0);
        assertEquals(List.of(C), BpmnVpExtensionAccess.readRules(task));
        // After removing index 0 only C is left, so index 1 is out of range and the helper throws
        // rather than ignoring it.
        assertThrows(IndexOutOfBoundsException.class, () -> BpmnVpExtensionAccess.removeRule(task, 1));

        // Setting an empty list removes every rule.
        BpmnVpExtensionAccess.setRules(task, List.of());
        assertEquals(List.of(), BpmnVpExtensionAccess.readRules(task));
        // The foreign extension value stays as the only entry and still holds its single feature
        // value.
        assertEquals(List.of(foreign), task.getExtensionValues());
        assertEquals(1, foreign.getValue().size());
    }

    @Test
    void readingSkipsRulesWithoutAFeatureAndClampsPriorities() throws Exception {
        // Three stored rules: feature " A " with priority -5; one with no feature; and B with
        // priority "high", an accepts of " x " and an empty accepts.
        String xml = """
                <bpmn2:definitions xmlns:bpmn2="http://www.omg.org/spec/BPMN/20100524/MODEL"
                    xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:bpmnvp="http://bpmn-vp/bpmn/extensions">
                  <rootElements xsi:type="bpmn2:Process" id="P">
                    <flowElements xsi:type="bpmn2:Task" id="T"><extensionValues>
                      <bpmnvp:rule feature=" A " priority="-5" presence="include"/>
                      <bpmnvp:rule presence="include"/>
                      <bpmnvp:rule feature="B" priority="high"><bpmnvp:accepts> x </bpmnvp:accepts><bpmnvp:accepts/></bpmnvp:rule>
                    </extensionValues></flowElements>
                  </rootElements>
                </bpmn2:definitions>
                """;
        // Loading the package registers it and its resource factory, as the host does before loading.
        Bpmn2Package.eINSTANCE.getName();
        // The memory: URI is only the resource's name; the content comes from the stream loaded
        // next, never from a file.
        Resource resource = new ResourceSetImpl().createResource(URI.createURI("memory:/rules.bpmn2"));
        resource.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
        // Expected trace: " A " becomes A with -5 raised to 0; the featureless rule is skipped; B
        // gets priority 0 from "high" and accepts x, with the empty entry dropped.
        assertEquals(List.of(A, new BpmnVpRule("B", 0, null, null, null, List.of("x"))),
                BpmnVpExtensionAccess.readRules((BaseElement) resource.getEObject("T")));
    }
}
