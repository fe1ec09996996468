/*
 * Tests the New BPMN-VP Diagram wizard that ExampleHost opens with ShopProcess selected, after
 * setup creates FeatureModels and ShopProcess. The page test checks project listing, the feature
 * project chosen through the provider, name validation, mapping file names and the preview. Finish
 * tests check the diagram, mapping files and binding written on success. They also check that
 * mapping files are removed when a later write fails, failures being staged by placing files or
 * folders on disk that the workspace does not know about. finishShowingError answers the error
 * dialog from a display timer.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.wizard;

import static id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture.button;
import static id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture.click;
import static id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture.find;
import static id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.ac.ui.cs.prices.bpmn.vp.modeler.example.ExampleHost;
import id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture;
import id.ac.ui.cs.prices.bpmn.vp.modeler.featureide.WorkspaceFeatureModelProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.bpmn2.BaseElement;
import org.eclipse.bpmn2.Definitions;
import org.eclipse.bpmn2.DocumentRoot;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The "New BPMN-VP Diagram" wizard, created from its plugin.xml registration as the host opens it. */
class NewBpmnVpDiagramWizardTest {

    private IProject features;
    private IProject shop;
    private WizardDialog wizard;

    @BeforeEach
    void sampleProjects() throws Exception {
        ui(() -> {
            List<IProject> projects = HostFixture.sampleProjects("FeatureModels", "ShopProcess");
            features = projects.get(0);
            shop = projects.get(1);
        });
    }

    private Shell openWizard() throws Exception {
        // Each wizard gets a new parent shell from the host.
        wizard = ExampleHost.openWizard(new Shell(HostFixture.start()), new StructuredSelection(shop));
        return wizard.getShell();
    }

    @Test
    void pageListsProjectsChecksTheNameAndPlansMappings() throws Exception {
        ui(() -> {
            IProject other = HostFixture.featureProject("Other", "features\n    X\n");
            // Binding ShopProcess to Other makes the wizard preselect Other instead of
            // FeatureModels.
            WorkspaceFeatureModelProvider.getInstance().bindProject(shop, other);
            Shell shell = openWizard();
            Combo projectCombo = find(shell, Combo.class).get(0);
            // The selected BPMN-VP project comes first; the feature projects are listed too,
            // marked as not BPMN-VP projects.
            assertEquals(List.of("ShopProcess", "FeatureModels (not a BPMN-VP project)", "Other (not a BPMN-VP project)"),
                    List.of(projectCombo.getItems()));
            assertEquals("ShopProcess", projectCombo.getText());
            Combo featureProjectCombo = find(shell, Combo.class).get(1);
            assertEquals("Other", featureProjectCombo.getText());
            Table featureTable = find(shell, Table.class).get(0);
            // Other's model has the single feature X, so the table has one row.
            assertEquals(1, featureTable.getItemCount());
            // Another BPMN project brings the FeatureIDE project it resolves to, with its features.
            projectCombo.select(1);
            // Combo.select sends no event, so the click makes the wizard react to the new project.
            click(projectCombo);
            // FeatureModels resolves to itself, so its five-feature model fills the table,
            // starting with Catalog.
            assertEquals("FeatureModels", featureProjectCombo.getText());
            assertEquals("Catalog", featureTable.getItem(0).getText(0));
            assertEquals(5, featureTable.getItemCount());
            projectCombo.select(0);
            click(projectCombo);
            // Item 0 of the feature project combo is FeatureModels, as the preview's binding line
            // below confirms.
            featureProjectCombo.select(0);
            click(featureProjectCombo);

            Text name = find(shell, Text.class).get(0);
            // A colon is rejected as an invalid filename character.
            name.setText("Or:der");
            assertEquals("Diagram name contains invalid filename characters.", page().getErrorMessage());
            name.setText("Order");
            // Order.bpmn2 already exists in the sample ShopProcess, so the name is refused.
            assertEquals("File src/bpmnvp/Order.bpmn2 already exists in project \"ShopProcess\".", page().getErrorMessage());
            name.setText("Returns");
            assertNull(page().getErrorMessage());
            assertTrue(button(shell, IDialogConstants.FINISH_LABEL).isEnabled());

            // Select All plans a mapping file for every feature, so row 1 shows credit_card.json.
            click(button(shell, "Select All"));
            assertEquals("src/feature_to_bpmnvp/credit_card.json", featureTable.getItem(1).getText(1));
            String preview = find(shell, Text.class).get(1).getText();
            // The preview lists the diagram with its kind, then the FeatureIDE binding, then each
            // mapping file with its feature and target diagram.
            assertTrue(preview.startsWith("• ShopProcess/src/bpmnvp/Returns.bpmn2 (Process)\n"
                    + "• FeatureIDE binding: FeatureModels/model.uvl\n"), preview);
            assertTrue(preview.contains("• ShopProcess/src/feature_to_bpmnvp/bank_transfer.json  (feature: \"BankTransfer\","
                    + " targetBPMN: \"Returns.bpmn2\")"), preview);
            click(button(shell, "Clear"));
            // Clear unchecks the rows and puts the dash placeholder back in the file column.
            assertEquals("—", featureTable.getItem(1).getText(1));
            wizard.close();
        });
    }

    @Test
    void finishWritesDiagramBindingAndMappings() throws Exception {
        ui(() -> {
            Shell shell = openWizard();
            find(shell, Text.class).get(0).setText("Returns");
            Table featureTable = find(shell, Table.class).get(0);
            // Rows 0 and 3 are Catalog and Discount, which produce catalog.json and discount.json.
            featureTable.getItem(0).setChecked(true);
            featureTable.getItem(3).setChecked(true);
            // Setting one radio button by code does not clear the other in SWT, so both are set
            // explicitly.
            button(shell, "Process — single workflow on one canvas (no pools)").setSelection(false);
            button(shell, "Collaboration — multiple pools (participants) communicating via message flows").setSelection(true);
            click(button(shell, IDialogConstants.FINISH_LABEL));
            // A disposed wizard shell shows Finish completed without an error dialog.
            assertTrue(shell.isDisposed());

            assertTrue(shop.getFile("src/bpmnvp/Returns.bpmn2").exists());
            Resource diagram = ExampleHost.loadDiagram("ShopProcess/src/bpmnvp/Returns.bpmn2");
            Definitions definitions = ((DocumentRoot) diagram.getContents().get(0)).getDefinitions();
            // The collaboration choice gives the default collaboration target namespace and a
            // Collaboration root element followed by a Process.
            assertEquals("http://org.eclipse.bpmn2/default/collaboration", definitions.getTargetNamespace());
            assertEquals(List.of("Collaboration", "Process"),
                    definitions.getRootElements().stream().map(BaseElement::eClass).map(c -> c.getName()).toList());
            assertEquals("{\n  \"feature\": \"Catalog\",\n  \"targetBPMN\": \"Returns.bpmn2\",\n  \"mappings\": []\n}\n",
                    Files.readString(location("src/feature_to_bpmnvp/catalog.json")));
            assertTrue(shop.getFile("src/feature_to_bpmnvp/discount.json").exists());
            // After finishing, the provider resolves ShopProcess to FeatureModels.
            assertEquals(features, WorkspaceFeatureModelProvider.getInstance().resolve(shop).activeProject());
        });
    }

    @Test
    void failedDiagramRemovesTheWrittenMappingsAndShowsTheError() throws Exception {
        ui(() -> {
            // A folder on disk, unknown to the workspace, stands where the diagram file should go.
            Files.createDirectories(location("src/bpmnvp/Broken.bpmn2"));
            Shell shell = openWizard();
            find(shell, Text.class).get(0).setText("Broken");
            find(shell, Table.class).get(0).getItem(0).setChecked(true);
            // The error is read from the dialog that Finish opens.
            String shown = finishShowingError(shell);
            assertTrue(shown.startsWith("Could not create BPMN-VP diagram \"Broken.bpmn2\":"), shown);
            // catalog.json, written before the diagram failed, has been removed again.
            assertFalse(Files.exists(location("src/feature_to_bpmnvp/catalog.json")));
            // On failure the wizard stays open so the user can change the input.
            assertFalse(shell.isDisposed());
            wizard.close();
        });
    }

    @Test
    void failedMappingRemovesTheMappingsWrittenBeforeIt() throws Exception {
        ui(() -> {
            // A file on disk, unknown to the workspace, stands where the second mapping should go.
            shop.getFolder("src/feature_to_bpmnvp").create(false, true, null);
            // discount.json exists on disk only, so writing the second mapping fails.
            Files.writeString(location("src/feature_to_bpmnvp/discount.json"), "{}");
            Shell shell = openWizard();
            find(shell, Text.class).get(0).setText("Returns");
            Table featureTable = find(shell, Table.class).get(0);
            featureTable.getItem(0).setChecked(true);
            // Catalog is written first and Discount second, so the failure comes after one mapping
            // is already on disk.
            featureTable.getItem(3).setChecked(true);
            String shown = finishShowingError(shell);
            wizard.close();
            assertTrue(shown.startsWith("Could not create BPMN-VP diagram \"Returns.bpmn2\":"), shown);
            // The mapping written before the failure is removed as well.
            assertFalse(Files.exists(location("src/feature_to_bpmnvp/catalog.json")));
        });
    }

    /** Presses Finish and closes the error dialog that it opens, returning the dialog's message. */
    private static String finishShowingError(Shell shell) {
        // A one-element array lets the anonymous timer Runnable hand back the text it reads.
        String[] shown = new String[1];
        Display display = shell.getDisplay();
        // The timer runs while the modal error dialog is open, looking for it every 50
        // milliseconds.
        display.timerExec(50, new Runnable() {
            @Override
            public void run() {
                for (Shell open : display.getShells()) {
                    // The error dialog is the visible shell with the wizard's title that is not
                    // the wizard shell itself.
                    if (open != shell && open.isVisible() && "New BPMN-VP Diagram".equals(open.getText())) {
                        // The message is the first label starting with "Could not", or null if
                        // none does.
                        shown[0] = find(open, org.eclipse.swt.widgets.Label.class).stream()
                                .map(label -> label.getText()).filter(text -> text.startsWith("Could not"))
                                .findFirst().orElse(null);
                        click(button(open, "OK"));
                        return;
                    }
                }
                // Until the dialog appears, the runnable reschedules itself.
                display.timerExec(50, this);
            }
        });
        // The click returns only after the error dialog has been answered, so shown[0] is set by
        // the time it is returned.
        click(button(shell, IDialogConstants.FINISH_LABEL));
        return shown[0];
    }

    private Path location(String path) {
        // Paths resolve against ShopProcess's location on disk, bypassing the workspace.
        return shop.getLocation().toPath().resolve(path);
    }

    private org.eclipse.jface.wizard.IWizardPage page() {
        // The current page is the one whose error message the page test checks.
        return wizard.getCurrentPage();
    }
}
