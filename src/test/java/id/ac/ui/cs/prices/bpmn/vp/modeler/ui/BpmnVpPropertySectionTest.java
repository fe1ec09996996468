/*
 * Drives the BPMN-VP property tab inside ExampleHost's DiagramView showing the sample Order.bpmn2
 * of ShopProcess. Before each test the sample projects are created, the diagram loaded and the
 * view's shell opened; afterwards that shell is disposed. Tests select an element by its index in
 * the view, then check the tab's table and labels. They also check the rules stored on the element
 * through BpmnVpExtensionAccess. Dialogs the tab opens are handled by a whenOpen callback
 * registered before the button click that opens them. flush is called after selections and model
 * edits so the tab can refresh before it is inspected.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.ui;

import static id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture.button;
import static id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture.click;
import static id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture.find;
import static id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture.ui;
import static id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture.flush;
import static id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture.whenOpen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.ac.ui.cs.prices.bpmn.vp.modeler.example.ExampleHost;
import id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture;
import id.ac.ui.cs.prices.bpmn.vp.modeler.featureide.WorkspaceFeatureModelProvider;
import id.ac.ui.cs.prices.bpmn.vp.modeler.model.BpmnVpExtensionAccess;
import id.ac.ui.cs.prices.bpmn.vp.modeler.model.BpmnVpRule;

import java.nio.file.Files;
import java.util.List;

import org.eclipse.bpmn2.BaseElement;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The BPMN-VP tab as the example host shows it beside the sample diagram. */
class BpmnVpPropertySectionTest {

    /**
     * Positions in the view's element list for the sample diagram, used both for view.select and
     * view.elements().get.
     */
    private static final int PROCESS = 1;
    private static final int TASK_1 = 3;
    private static final int TASK_2 = 4;
    private static final int END_EVENT = 6;
    private static final int GROUP = 7;

    /**
     * Index 0 is FeatureModels and index 1 is ShopProcess, the order passed to sampleProjects.
     */
    private List<IProject> projects;
    private ExampleHost.DiagramView view;

    @BeforeEach
    void openDiagram() throws Exception {
        // Setup and every test body run inside HostFixture.ui.
        ui(() -> {
            projects = HostFixture.sampleProjects("FeatureModels", "ShopProcess");
            Resource diagram = ExampleHost.loadDiagram("ShopProcess/src/bpmnvp/Order.bpmn2");
            view = new ExampleHost.DiagramView(HostFixture.start(), diagram);
            view.shell().open();
        });
    }

    @AfterEach
    void close() throws Exception {
        ui(() -> {
            // Disposing the view's shell ends the test's diagram view; the next test opens a new
            // one.
            view.shell().dispose();
        });
    }

    @Test
    void tabShowsForFlowNodesAndGroupsWithFeatureModelStatusAndRules() throws Exception {
        ui(() -> {
            select(PROCESS);
            // Selecting the process leaves no table in the shell, so the tab is not shown for
            // processes.
            assertTrue(find(view.shell(), Table.class).isEmpty());
            select(GROUP);
            // A Group shows the tab, with an empty rules table.
            assertEquals(0, table().getItemCount());
            select(TASK_2);
            // The header names the active model file and its concrete feature count, five for the
            // sample model.
            assertTrue(labelTexts().contains("FeatureModels/model.uvl (5 concrete features)"), labelTexts().toString());
            // Column 0 holds the rule's feature and column 3 the connector, rendered as an arrow
            // and the target's name with its id in parentheses.
            assertEquals("Discount", table().getItem(0).getText(0));
            assertEquals("-> Ship order (Task_3)", table().getItem(0).getText(3));
        });
    }

    @Test
    void addedRuleIsWrittenShownAndUndoable() throws Exception {
        ui(() -> {
            select(TASK_1);
            // The callback types a feature, picks a presence and confirms; the assertions after
            // the Add... click expect the dialog already closed with OK.
            whenOpen("Add BPMN-VP Rule", dialog -> {
                combos(dialog).get(0).setText("Shipping");
                // choose is used for the presence combo so a Modify event reaches the dialog.
                choose(combos(dialog).get(1), "include");
                click(button(dialog, "OK"));
            });
            click(button(view.shell(), "Add..."));
            BaseElement task = view.elements().get(TASK_1);
            // The new rule gets priority 0 and no connector or accepts, since the dialog set only
            // feature and presence.
            assertEquals(List.of(new BpmnVpRule("Shipping", 0, "include", null, null, List.of())),
                    BpmnVpExtensionAccess.readRules(task));
            assertEquals("Shipping", table().getItem(0).getText(0));

            // Undo removes the rule from the element; flush lets the tab refresh before its empty
            // table is checked.
            click(button(view.shell(), "Undo"));
            flush();
            assertEquals(List.of(), BpmnVpExtensionAccess.readRules(task));
            assertEquals(0, table().getItemCount());
            click(button(view.shell(), "Redo"));
            flush();
            assertEquals(1, table().getItemCount());
        });
    }

    @Test
    void editedRuleIsReplacedInPlaceAndRemovedRuleIsGone() throws Exception {
        ui(() -> {
            select(TASK_2);
            BaseElement task = view.elements().get(TASK_2);
            whenOpen("Edit BPMN-VP Rule", dialog -> {
                // The first spinner in the edit dialog holds the priority, set here to 7.
                find(dialog, Spinner.class).get(0).setSelection(7);
                click(button(dialog, "OK"));
            });
            // The row is selected first so the default-selection event acts on rule 0.
            table().select(0);
            // A DefaultSelection event on the table opens the edit dialog for the selected row.
            table().notifyListeners(SWT.DefaultSelection, new Event());
            BpmnVpRule edited = BpmnVpExtensionAccess.readRules(task).get(0);
            // Only the priority changed; the presence, the connector from Task_2 to Task_3 and the
            // accepts list keep their stored values.
            assertEquals(new BpmnVpRule("Discount", 7, "include", "Task_2", "Task_3", List.of("opt-a", "Task_1")), edited);
            assertEquals("7", table().getItem(0).getText(1));

            table().select(0);
            // A Selection event lets the tab register the selected row before Remove is pressed.
            table().notifyListeners(SWT.Selection, new Event());
            click(button(view.shell(), "Remove"));
            assertEquals(List.of(), BpmnVpExtensionAccess.readRules(task));
            assertEquals(0, table().getItemCount());
        });
    }

    @Test
    void tableAndWarningsFollowChangesMadeOutsideTheTab() throws Exception {
        ui(() -> {
            select(END_EVENT);
            BaseElement end = view.elements().get(END_EVENT);
            // The rules are written straight to the model, bypassing the tab, so the refresh after
            // flush must come from model change notifications.
            BpmnVpExtensionAccess.setRules(end, List.of(
                    new BpmnVpRule("Payment", 0, "exclude", null, null, List.of()),
                    new BpmnVpRule("Gift", 0, "include", null, null, List.of())));
            flush();
            assertEquals(2, table().getItemCount());
            // All warnings are joined into one label starting with "Warning: ".
            String banner = labelTexts().stream().filter(text -> text.startsWith("Warning: ")).findFirst().orElseThrow();
            // Payment is abstract in the sample model, exclude on a standalone EndEvent draws its
            // own warning, and Gift is not in the model; all three appear in one banner.
            assertTrue(banner.contains("Feature \"Payment\" is abstract in model.uvl."), banner);
            assertTrue(banner.contains("sets exclude on a standalone EndEvent"), banner);
            assertTrue(banner.contains("Feature \"Gift\" is not in the active model.uvl."), banner);
        });
    }

    @Test
    void changePicksTheFeatureProjectAndReloadsHeaderAndWarnings() throws Exception {
        ui(() -> {
            // A second feature project leaves ShopProcess ambiguous, so the header asks for a
            // choice.
            IProject other = HostFixture.featureProject("Other", "features\n    X\n");
            select(TASK_2);
            assertTrue(labelTexts().stream().anyMatch(text -> text.startsWith("Multiple FeatureIDE projects found")));

            // chooseOther handles the project picker that Change... opens.
            whenOpen("Select FeatureIDE Project", this::chooseOther);
            click(button(view.shell(), "Change..."));
            // After the change, the provider resolves ShopProcess (projects index 1) to Other, so
            // the choice goes through the provider's binding.
            assertEquals(other, WorkspaceFeatureModelProvider.getInstance().resolve(projects.get(1)).activeProject());
            // The header is rebuilt from Other's model, with the singular word for a count of one.
            assertTrue(labelTexts().contains("Other/model.uvl (1 concrete feature)"), labelTexts().toString());
            // The table's Discount rule is re-checked against the new model and is now reported as
            // missing.
            assertTrue(labelTexts().contains("Warning: Feature \"Discount\" is not in the active model.uvl."),
                    labelTexts().toString());
        });
    }

    @Test
    void savedDiagramKeepsRulesUnderTheBpmnvpPrefix() throws Exception {
        ui(() -> {
            select(TASK_1);
            BaseElement task = view.elements().get(TASK_1);
            BpmnVpRule rule = new BpmnVpRule("Catalog", 3, null, "Task_1", "Task_3", List.of("opt-b"));
            // The rule has priority 3, no presence, a connector from Task_1 to Task_3 and one
            // accepts value.
            BpmnVpExtensionAccess.addRule(task, rule);
            click(button(view.shell(), "Save"));

            // The saved file is read from its location on disk, not through EMF.
            String saved = Files.readString(projects.get(1).getFile("src/bpmnvp/Order.bpmn2").getLocation().toPath());
            assertTrue(saved.contains("xmlns:bpmnvp=\"http://bpmn-vp/bpmn/extensions\""), saved);
            // Expected serialised form: feature and priority as attributes, no presence attribute
            // since presence is null, then a connector element with option and target, then one
            // accepts element.
            assertTrue(saved.contains("<bpmnvp:rule feature=\"Catalog\" priority=\"3\"><bpmnvp:connector option=\"Task_1\""
                    + " target=\"Task_3\"/><bpmnvp:accepts>opt-b</bpmnvp:accepts></bpmnvp:rule>"), saved);
            // Loading the saved file again must give an equal rule on a different Task_1 object.
            Resource reopened = ExampleHost.loadDiagram("ShopProcess/src/bpmnvp/Order.bpmn2");
            BaseElement reloaded = (BaseElement) reopened.getEObject("Task_1");
            assertEquals(List.of(rule), BpmnVpExtensionAccess.readRules(reloaded));
            assertFalse(reloaded == task);
        });
    }

    /** The list fills after the dialog opens, so the choice waits for its rows. */
    private void chooseOther(Shell dialog) {
        // The picker's list is assumed to be the first Table in the dialog.
        Table list = find(dialog, Table.class).get(0);
        // indexOf gives -1 while the Other row has not been added yet.
        int row = List.of(list.getItems()).stream().map(TableItem::getText).toList().indexOf("Other");
        // In that case the handler registers itself again under the same title and returns without
        // touching the dialog.
        if (row < 0) {
            whenOpen("Select FeatureIDE Project", this::chooseOther);
            return;
        }
        list.select(row);
        // The Selection event lets the dialog record the chosen row before OK is clicked.
        list.notifyListeners(SWT.Selection, new Event());
        click(button(dialog, "OK"));
    }

    private void select(int index) {
        // flush after the selection lets the property tab rebuild for the new element.
        view.select(index);
        flush();
    }

    private Table table() {
        // The tab's rules table is taken to be the first Table in the view's shell; selecting the
        // process shows no Table at all.
        return find(view.shell(), Table.class).get(0);
    }

    private List<String> labelTexts() {
        return find(view.shell(), Label.class).stream().map(Label::getText).toList();
    }

    static List<Combo> combos(Shell dialog) {
        return find(dialog, Combo.class);
    }

    /**
     * Combo.select fires no event in SWT, so a Modify event is sent by hand for the dialog's
     * listeners.
     */
    static void choose(Combo combo, String item) {
        combo.select(combo.indexOf(item));
        combo.notifyListeners(SWT.Modify, new Event());
    }
}
