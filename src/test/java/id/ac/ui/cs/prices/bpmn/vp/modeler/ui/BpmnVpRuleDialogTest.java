/*
 * Exercises BpmnVpRuleDialog directly, outside the property tab. Setup loads the sample diagram,
 * resolves the feature model for ShopProcess and makes a parent shell. open builds a non-blocking
 * dialog for one element from that resolution and the element's same-pool flow nodes and defined
 * option ids, then returns its combos. Tests type into the combos and tell errors, shown through
 * getErrorMessage with OK disabled, from warnings, shown through getMessage with OK still enabled.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.ui;

import static id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture.button;
import static id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture.click;
import static id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture.find;
import static id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture.ui;
import static id.ac.ui.cs.prices.bpmn.vp.modeler.ui.BpmnVpPropertySectionTest.choose;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.ac.ui.cs.prices.bpmn.vp.modeler.example.ExampleHost;
import id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture;
import id.ac.ui.cs.prices.bpmn.vp.modeler.featureide.WorkspaceFeatureModelProvider;
import id.ac.ui.cs.prices.bpmn.vp.modeler.model.BpmnVpExtensionAccess;
import id.ac.ui.cs.prices.bpmn.vp.modeler.model.BpmnVpRule;

import java.util.List;

import org.eclipse.bpmn2.BaseElement;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rule dialog as the tab opens it, on elements of the sample diagram. */
class BpmnVpRuleDialogTest {

    /**
     * Positions of the five combos in the order find returns them from the dialog's shell.
     */
    private static final int FEATURE = 0;
    private static final int PRESENCE = 1;
    private static final int TARGET = 2;
    private static final int OPTION = 3;
    private static final int ACCEPTS = 4;

    private Resource diagram;
    /**
     * Resolved once per test for ShopProcess, so the dialog sees the five-feature sample model.
     */
    private WorkspaceFeatureModelProvider.Resolution resolution;
    private Shell shell;
    /**
     * Replaced by every open call, so the helpers always act on the dialog opened last.
     */
    private BpmnVpRuleDialog dialog;

    @BeforeEach
    void loadDiagram() throws Exception {
        ui(() -> {
            List<IProject> projects = HostFixture.sampleProjects("FeatureModels", "ShopProcess");
            diagram = ExampleHost.loadDiagram("ShopProcess/src/bpmnvp/Order.bpmn2");
            resolution = WorkspaceFeatureModelProvider.getInstance().resolve(projects.get(1));
            shell = new Shell(HostFixture.start());
        });
    }

    @AfterEach
    void close() throws Exception {
        ui(() -> {
            shell.dispose();
        });
    }

    @Test
    void errorsDisableOk() throws Exception {
        ui(() -> {
            List<Combo> combos = open("Task_2");
            // On an empty dialog the missing feature is reported first.
            assertEquals("Feature name is required.", dialog.getErrorMessage());
            assertFalse(okEnabled());
            combos.get(FEATURE).setText("Catalog");
            // A feature alone is not a rule: it needs at least one of presence, connector or
            // accepts.
            assertEquals("Specify at least one of presence, connector, or accepts.", dialog.getErrorMessage());
            // Setting only the target clears every error.
            combos.get(TARGET).setText("Ship order (Task_3)");
            assertNull(dialog.getErrorMessage());
            assertTrue(okEnabled());
            // A space is not allowed in a connector option id, and the error disables OK.
            combos.get(OPTION).setText("bad id");
            assertTrue(dialog.getErrorMessage().startsWith("Connector option may only contain"));
            assertFalse(okEnabled());
            combos.get(OPTION).setText("");
            // With the option cleared and the target still set, the connector is incomplete.
            assertEquals("Connector requires both an option and a target.", dialog.getErrorMessage());
            combos.get(TARGET).setText("");
            // A closing bracket is not allowed in an accepts value.
            combos.get(ACCEPTS).setText("a]b");
            assertTrue(dialog.getErrorMessage().startsWith("Accepts value may only contain"));
            // The first dialog is closed before open builds a new one for the Group.
            dialog.close();

            // For a Group, presence is mandatory even once a feature is given.
            open("Group_1").get(FEATURE).setText("Catalog");
            assertEquals("Presence is required for Group rules.", dialog.getErrorMessage());
            assertFalse(okEnabled());
        });
    }

    @Test
    void warningsLeaveOkEnabled() throws Exception {
        ui(() -> {
            List<Combo> combos = open("Task_2");
            choose(combos.get(PRESENCE), "include");
            combos.get(FEATURE).setText("Payment");
            // Abstract features raise a warning through getMessage, not an error.
            assertTrue(dialog.getMessage().contains("is an abstract feature"), dialog.getMessage());
            combos.get(FEATURE).setText("Gift");
            assertTrue(dialog.getMessage().contains("is not a known concrete feature"), dialog.getMessage());
            combos.get(FEATURE).setText("Catalog");
            combos.get(TARGET).setText("Elsewhere");
            // A target that is not a sibling flow node in the same process or subprocess only
            // warns.
            assertEquals("Connector target \"Elsewhere\" is not a sibling flow node in the same process/subprocess.",
                    dialog.getMessage());
            assertTrue(okEnabled());
            dialog.close();

            // Excluding a start event is also only a warning, so OK stays enabled.
            combos = open("StartEvent_1");
            combos.get(FEATURE).setText("Catalog");
            choose(combos.get(PRESENCE), "exclude");
            assertTrue(dialog.getMessage().startsWith("Start and end events cannot be excluded or skipped"));
            assertTrue(okEnabled());
        });
    }

    @Test
    void connectorOptionAutoFillsAndAcceptsAreAddedAndRemoved() throws Exception {
        ui(() -> {
            List<Combo> combos = open("Task_1");
            combos.get(FEATURE).setText("Catalog");
            combos.get(TARGET).setText("Ship order (Task_3)");
            // Choosing a target fills the option with the dialog's own element, shown as name and
            // id.
            assertEquals("Check stock (Task_1)", combos.get(OPTION).getText());
            // Clearing the target clears the auto-filled option again.
            combos.get(TARGET).setText("");
            assertEquals("", combos.get(OPTION).getText());

            // The accepts pick-list offers options declared anywhere in the diagram.
            assertTrue(List.of(combos.get(ACCEPTS).getItems()).contains("opt-a"));
            // The accepted-values list is an SWT List, named in full because java.util.List is
            // imported.
            org.eclipse.swt.widgets.List accepted = find(dialog.getShell(), org.eclipse.swt.widgets.List.class).get(0);
            combos.get(ACCEPTS).setText("opt-b");
            click(button(dialog.getShell(), "Add"));
            // A flow node's display label can be added as an accepts value beside a plain option
            // id.
            combos.get(ACCEPTS).setText("Apply discount (Task_2)");
            click(button(dialog.getShell(), "Add"));
            assertEquals(List.of("opt-b", "Apply discount (Task_2)"), List.of(accepted.getItems()));
            accepted.select(0);
            // The click lets the dialog register the selected entry before Remove.
            click(accepted);
            click(button(dialog.getShell(), "Remove"));
            assertEquals(List.of("Apply discount (Task_2)"), List.of(accepted.getItems()));

            click(button(dialog.getShell(), "OK"));
            // The label "Apply discount (Task_2)" is stored as the id Task_2; with no presence or
            // connector set, the priority is 0.
            assertEquals(new BpmnVpRule("Catalog", 0, null, null, null, List.of("Task_2")), dialog.getRule());
        });
    }

    private List<Combo> open(String elementId) {
        BaseElement element = (BaseElement) diagram.getEObject(elementId);
        // The dialog gets null as its third argument, plus the flow nodes and option ids the
        // helper derives from the element.
        dialog = new BpmnVpRuleDialog(shell, element, null, resolution,
                BpmnVpExtensionAccess.samePoolFlowNodes(element), BpmnVpExtensionAccess.definedOptionIds(element));
        // Without blocking, open returns at once, so the test can drive the widgets while the
        // dialog is showing.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return find(dialog.getShell(), Combo.class);
    }

    private boolean okEnabled() {
        // The OK button is found by JFace's standard label.
        return button(dialog.getShell(), IDialogConstants.OK_LABEL).isEnabled();
    }
}
