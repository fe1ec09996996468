/*
 * Collects the inputs for a new BPMN-VP diagram: the target project, the diagram name, the diagram
 * type, the bound FeatureIDE project and the checked concrete features. It also shows a live
 * preview of the files that will be created. createControl builds three widget sections and then
 * runs a fixed chain: fill both project combos, align the FeatureIDE choice with the BPMN project,
 * load the features, then validate. Each widget listener re-runs the tail of that chain. The two
 * project lists are index-aligned with their combo items, so a combo selection index maps straight
 * to a project. The package-private getters recompute the final choices from the current widget
 * state for the owning wizard.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.wizard;

import id.ac.ui.cs.prices.bpmn.vp.modeler.featureide.WorkspaceFeatureModelProvider;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide.FeatureModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.bpmn2.modeler.core.utils.ModelUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page that creates a BPMN-VP diagram in a selected project, binds it to the
 * FeatureIDE project whose {@code model.uvl} configures the diagram, and optionally plans
 * pre-filled per-feature JSON mapping files for the checked concrete features.
 */
final class NewBpmnVpDiagramWizardPage extends WizardPage {

    private static final Logger LOGGER = Logger.getLogger(NewBpmnVpDiagramWizardPage.class.getName());
    private static final String PAGE_NAME = "newBpmnVpDiagramPage";
    private static final String PAGE_TITLE = "BPMN-VP Diagram";
    private static final String PAGE_DESCRIPTION =
        "Create a BPMN 2.0 diagram in src/bpmnvp/, bind a FeatureIDE project, and optionally generate pre-filled JSON mapping files.";
    /**
     * Shown in the JSON column for every row that is unchecked or got no planned file. It is also
     * the initial text of each freshly loaded row.
     */
    private static final String NOT_CREATED_MARKER = "—";

    /**
     * May be null. It is used only to preselect its combo entry, and only when it is among the
     * open projects found at population time.
     */
    private final IProject initialProject;

    /**
     * Item i of bpmnProjectCombo is openProjects.get(i). The list is replaced as a whole by
     * populateProjects, so the combo and the list must always be refilled together.
     */
    private List<IProject> openProjects = List.of();
    /**
     * Index-aligned with featureIdeProjectCombo in the same way that openProjects is aligned with
     * the BPMN combo.
     */
    private List<IProject> featureIdeProjects = List.of();
    /**
     * Reset together with currentFeatureModelError at the start of every reload. The error is
     * non-null only when model.uvl could not be located or read, and it is fed into validation.
     */
    private List<String> currentConcreteFeatures = List.of();
    private String currentFeatureModelError;

    private Combo bpmnProjectCombo;
    private Text diagramNameText;
    private Button processRadio;
    private Button collaborationRadio;
    private Combo featureIdeProjectCombo;
    private Table featuresTable;
    private Button selectAllButton;
    private Button clearAllButton;
    private Text previewText;

    /**
     * Becomes true on the first modify event of the name field. Until then, an empty name alone
     * does not raise an error message.
     */
    private boolean diagramNameTouched;

    NewBpmnVpDiagramWizardPage(IProject initialProject) {
        super(PAGE_NAME);
        this.initialProject = initialProject;
        setTitle(PAGE_TITLE);
        setDescription(PAGE_DESCRIPTION);
    }

    @Override
    public void createControl(Composite parent) {
        // The sections must exist before the populate calls, because those calls write into the
        // combos and the table. The load must also precede the validation, since validation reads
        // the table's check states and currentFeatureModelError.
        Composite root = new Composite(parent, SWT.NONE);
        GridLayout rootLayout = new GridLayout(1, false);
        rootLayout.marginWidth = 8;
        rootLayout.marginHeight = 8;
        rootLayout.verticalSpacing = 10;
        root.setLayout(rootLayout);

        createDiagramSection(root);
        createFeatureSection(root);
        createPreviewSection(root);

        populateProjects();
        populateFeatureIdeProjects();
        // Runs after both combos are filled, so a resolved FeatureIDE project can be looked up in
        // featureIdeProjects.
        syncFeatureIdeProjectToActiveBpmnProject();
        reloadFeatureModelAndTable();
        refreshPlannedFilesAndValidate();

        setControl(root);
        diagramNameText.setFocus();
    }

    private void createDiagramSection(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("BPMN-VP Diagram");
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 10;
        layout.marginHeight = 8;
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 8;
        group.setLayout(layout);

        new Label(group, SWT.NONE).setText("BPMN-VP Project:");
        bpmnProjectCombo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
        bpmnProjectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Changing the BPMN project can change which FeatureIDE project resolves, so the whole
        // chain runs: sync, reload the features, then revalidate.
        bpmnProjectCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                syncFeatureIdeProjectToActiveBpmnProject();
                reloadFeatureModelAndTable();
                refreshPlannedFilesAndValidate();
            }
        });

        new Label(group, SWT.NONE).setText("Diagram Name:");
        diagramNameText = new Text(group, SWT.BORDER);
        diagramNameText.setMessage("e.g. Order (creates src/bpmnvp/Order.bpmn2)");
        diagramNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Every edit marks the name as touched and recomputes the mapping names, the preview and
        // the page state, since planned file names derive from the diagram name.
        diagramNameText.addModifyListener(e -> {
            diagramNameTouched = true;
            refreshPlannedFilesAndValidate();
        });

        Label typeLabel = new Label(group, SWT.NONE);
        typeLabel.setText("Diagram Type:");
        typeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

        Composite radioContainer = new Composite(group, SWT.NONE);
        radioContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout radioLayout = new GridLayout(1, false);
        radioLayout.marginWidth = 0;
        radioLayout.marginHeight = 0;
        radioLayout.verticalSpacing = 4;
        radioContainer.setLayout(radioLayout);

        // Process is selected by default, matching the fallback of getSelectedDiagramType. SWT
        // fires selection on both the newly selected and the deselected radio, so a switch
        // triggers two refreshes, which is harmless.
        processRadio = new Button(radioContainer, SWT.RADIO);
        processRadio.setText("Process — single workflow on one canvas (no pools)");
        processRadio.setSelection(true);
        processRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                refreshPlannedFilesAndValidate();
            }
        });

        collaborationRadio = new Button(radioContainer, SWT.RADIO);
        collaborationRadio.setText("Collaboration — multiple pools (participants) communicating via message flows");
        collaborationRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                refreshPlannedFilesAndValidate();
            }
        });
    }

    private void createFeatureSection(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("FeatureIDE Binding && JSON Mappings");
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 10;
        layout.marginHeight = 8;
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 8;
        group.setLayout(layout);

        new Label(group, SWT.NONE).setText("FeatureIDE Project:");
        featureIdeProjectCombo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
        featureIdeProjectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // An explicit pick here is not overridden by a sync. Only the feature list and the
        // validation are redone.
        featureIdeProjectCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                reloadFeatureModelAndTable();
                refreshPlannedFilesAndValidate();
            }
        });

        Label featuresLabel = new Label(group, SWT.NONE);
        featuresLabel.setText("Concrete Features (optional):");
        GridData labelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        labelData.horizontalSpan = 2;
        featuresLabel.setLayoutData(labelData);

        Composite tableArea = new Composite(group, SWT.NONE);
        tableArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        GridLayout tableLayout = new GridLayout(2, false);
        tableLayout.marginWidth = 0;
        tableLayout.marginHeight = 0;
        tableLayout.horizontalSpacing = 8;
        tableArea.setLayout(tableLayout);

        featuresTable = new Table(tableArea, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableData.heightHint = 120;
        featuresTable.setLayoutData(tableData);
        featuresTable.setHeaderVisible(true);
        featuresTable.setLinesVisible(true);

        TableColumn featureCol = new TableColumn(featuresTable, SWT.LEFT);
        featureCol.setText("Concrete Feature");
        featureCol.setWidth(210);
        TableColumn jsonCol = new TableColumn(featuresTable, SWT.LEFT);
        jsonCol.setText("JSON Mapping File");
        jsonCol.setWidth(240);

        // Only check-box toggles change the planned mappings. Plain row selection is ignored.
        featuresTable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (e.detail == SWT.CHECK) {
                    refreshPlannedFilesAndValidate();
                }
            }
        });

        Composite buttons = new Composite(tableArea, SWT.NONE);
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        GridLayout buttonLayout = new GridLayout(1, false);
        buttonLayout.marginWidth = 0;
        buttonLayout.marginHeight = 0;
        buttonLayout.verticalSpacing = 6;
        buttons.setLayout(buttonLayout);

        selectAllButton = new Button(buttons, SWT.PUSH);
        selectAllButton.setText("Select All");
        selectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Programmatic setChecked raises no SWT events, so setAllFeaturesChecked triggers the
        // refresh itself.
        selectAllButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setAllFeaturesChecked(true);
            }
        });

        clearAllButton = new Button(buttons, SWT.PUSH);
        clearAllButton.setText("Clear");
        clearAllButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        clearAllButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setAllFeaturesChecked(false);
            }
        });

        Label hint = new Label(group, SWT.WRAP);
        hint.setText("Checked features receive pre-filled JSON files in src/feature_to_bpmnvp/. "
            + "Leave all unchecked to author rules in the BPMN-VP property tab instead.");
        GridData hintData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        hintData.horizontalSpan = 2;
        hintData.widthHint = 440;
        hint.setLayoutData(hintData);
    }

    private void createPreviewSection(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("Files to Be Created");
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 10;
        layout.marginHeight = 8;
        group.setLayout(layout);

        previewText = new Text(group, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.heightHint = 72;
        previewText.setLayoutData(data);
    }

    /**
     * With no workspace the list is empty and nothing is selected, so getSelectedBpmnProject
     * returns null. Closed projects are skipped.
     */
    private void populateProjects() {
        IWorkspaceRoot root = workspaceRoot();
        List<IProject> candidates = new ArrayList<>();
        IProject[] projects = root != null ? root.getProjects() : new IProject[0];
        for (IProject project : projects) {
            if (project.isOpen()) {
                candidates.add(project);
            }
        }
        // BPMN-VP projects first, then alphabetical
        candidates.sort(Comparator.<IProject, Boolean>comparing(project -> !hasBpmnVpNature(project))
            .thenComparing(IProject::getName, String.CASE_INSENSITIVE_ORDER));
        openProjects = List.copyOf(candidates);

        bpmnProjectCombo.removeAll();
        int initialIndex = -1;
        for (int i = 0; i < openProjects.size(); i++) {
            IProject project = openProjects.get(i);
            // Non-BPMN-VP projects stay selectable but are labelled. The nature flag is also
            // passed to validation.
            String label = hasBpmnVpNature(project)
                ? project.getName()
                : project.getName() + " (not a BPMN-VP project)";
            bpmnProjectCombo.add(label);
            if (initialProject != null && initialProject.equals(project)) {
                initialIndex = i;
            }
        }

        // Preselects the initial project when it was found, else the first entry. An empty list
        // leaves the selection at -1.
        if (initialIndex >= 0) {
            bpmnProjectCombo.select(initialIndex);
        } else if (!openProjects.isEmpty()) {
            bpmnProjectCombo.select(0);
        }
    }

    /**
     * Sorts by name case-insensitively and auto-selects only when exactly one project exists.
     * Otherwise the user must choose.
     */
    private void populateFeatureIdeProjects() {
        List<IProject> discovered = new ArrayList<>(WorkspaceFeatureModelProvider.getInstance().discoverFeatureIdeProjects());
        discovered.sort(Comparator.comparing(IProject::getName, String.CASE_INSENSITIVE_ORDER));
        featureIdeProjects = List.copyOf(discovered);

        featureIdeProjectCombo.removeAll();
        for (IProject project : featureIdeProjects) {
            featureIdeProjectCombo.add(project.getName());
        }

        if (featureIdeProjects.size() == 1) {
            featureIdeProjectCombo.select(0);
        }
    }

    /**
     * Does nothing when there are no FeatureIDE projects. If the provider resolves an active
     * project that is in the list, it is selected, replacing any earlier choice. Otherwise the
     * current selection stays, apart from the single-project auto-pick.
     */
    private void syncFeatureIdeProjectToActiveBpmnProject() {
        if (featureIdeProjects.isEmpty()) {
            return;
        }
        IProject bpmnProject = getSelectedBpmnProject();
        WorkspaceFeatureModelProvider.Resolution resolution = WorkspaceFeatureModelProvider.getInstance().resolve(bpmnProject);
        IProject resolved = resolution.activeProject();
        if (resolved != null) {
            int index = featureIdeProjects.indexOf(resolved);
            if (index >= 0) {
                featureIdeProjectCombo.select(index);
                return;
            }
        }
        if (featureIdeProjectCombo.getSelectionIndex() < 0 && featureIdeProjects.size() == 1) {
            featureIdeProjectCombo.select(0);
        }
    }

    /**
     * Everything is cleared first, so a missing or unreadable model leaves an empty table and an
     * error for validation. Rebuilding the rows also discards all previous check states.
     */
    private void reloadFeatureModelAndTable() {
        currentConcreteFeatures = List.of();
        currentFeatureModelError = null;
        featuresTable.removeAll();

        IProject featureProject = getSelectedFeatureIdeProject();
        if (featureProject != null) {
            IFile modelFile = featureProject.getFile(WorkspaceFeatureModelProvider.MODEL_FILE);
            IPath location = modelFile.getLocation();
            // getLocation returns null when the file has no local file-system location. This is
            // reported instead of attempting a read.
            if (location == null) {
                currentFeatureModelError = "Cannot locate "
                    + featureProject.getName() + "/" + WorkspaceFeatureModelProvider.MODEL_FILE
                    + " on disk.";
            } else {
                try {
                    FeatureModel model = WorkspaceFeatureModelProvider.getInstance().readModel(location.toPath());
                    currentConcreteFeatures = List.copyOf(model.concreteFeatures());
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING, "Failed to read feature model from " + featureProject.getName(), ex);
                    currentFeatureModelError = "Failed to read "
                        + featureProject.getName() + "/" + WorkspaceFeatureModelProvider.MODEL_FILE
                        + ": " + ex.getMessage();
                }
            }
        }

        for (String feature : currentConcreteFeatures) {
            TableItem item = new TableItem(featuresTable, SWT.NONE);
            item.setText(0, feature);
            item.setText(1, NOT_CREATED_MARKER);
        }
        // Select All and Clear are disabled when no features were loaded.
        boolean hasFeatures = !currentConcreteFeatures.isEmpty();
        selectAllButton.setEnabled(hasFeatures);
        clearAllButton.setEnabled(hasFeatures);
    }

    private void setAllFeaturesChecked(boolean checked) {
        for (TableItem item : featuresTable.getItems()) {
            item.setChecked(checked);
        }
        refreshPlannedFilesAndValidate();
    }

    /**
     * The name is normalized only when it passes validateBpmnFileName. The existence check for
     * src/bpmnvp is therefore skipped for invalid names, and bpmnExists stays false.
     */
    private void refreshPlannedFilesAndValidate() {
        IProject bpmnProject = getSelectedBpmnProject();
        IProject featureProject = getSelectedFeatureIdeProject();
        String rawName = diagramNameText.getText();
        String nameError = BpmnVpDiagramScaffold.validateBpmnFileName(rawName);
        String normalizedBpmn = nameError == null ? BpmnVpDiagramScaffold.normalizeBpmnFileName(rawName) : null;

        boolean bpmnExists = false;
        if (bpmnProject != null && normalizedBpmn != null) {
            IFile targetFile = bpmnProject.getFolder(BpmnVpDiagramScaffold.BPMNVP_FOLDER)
                .getFile(normalizedBpmn);
            bpmnExists = targetFile.exists();
        }

        // Mappings, the table column and the preview are refreshed before validation, so they stay
        // current even when the page is invalid.
        List<BpmnVpDiagramScaffold.PlannedMapping> plannedMappings = computePlannedMappings(bpmnProject, normalizedBpmn);
        updateTableMappingColumn(plannedMappings);
        updatePreview(bpmnProject, featureProject, normalizedBpmn, plannedMappings);

        BpmnVpDiagramScaffold.ValidationInput input = new BpmnVpDiagramScaffold.ValidationInput(
            !openProjects.isEmpty(),
            bpmnProject == null ? null : bpmnProject.getName(),
            hasBpmnVpNature(bpmnProject),
            rawName,
            bpmnExists,
            !featureIdeProjects.isEmpty(),
            featureProject == null ? null : featureProject.getName(),
            currentFeatureModelError,
            currentConcreteFeatures.size());
        BpmnVpDiagramScaffold.ValidationResult result = BpmnVpDiagramScaffold.validate(input);

        if (!result.isValid()) {
            // Don't show an error for a name the user has not typed yet
            boolean onlyPristineEmptyName = !diagramNameTouched
                && (rawName == null || rawName.isBlank())
                && bpmnProject != null
                && featureProject != null
                && currentFeatureModelError == null;
            if (onlyPristineEmptyName) {
                setErrorMessage(null);
                setMessage(PAGE_DESCRIPTION, IMessageProvider.NONE);
            } else {
                setErrorMessage(result.errorMessage());
            }
            setPageComplete(false);
            return;
        }

        // A valid result may still carry a warning. It is shown at WARNING level and the page is
        // complete anyway.
        setErrorMessage(null);
        if (result.warningMessage() != null) {
            setMessage(result.warningMessage(), IMessageProvider.WARNING);
        } else {
            setMessage(PAGE_DESCRIPTION, IMessageProvider.NONE);
        }
        setPageComplete(true);
    }

    /**
     * Returns empty without touching the file system when nothing is checked. When the name is
     * invalid, the placeholder Diagram.bpmn2 is used so checked rows still show a planned file
     * name. The names already present in the mapping folder go to planMappings alongside it.
     */
    private List<BpmnVpDiagramScaffold.PlannedMapping> computePlannedMappings(IProject bpmnProject, String normalizedBpmn) {
        List<String> selected = getSelectedFeatures();
        if (selected.isEmpty()) {
            return List.of();
        }
        String effectiveBpmnName = normalizedBpmn != null ? normalizedBpmn : "Diagram.bpmn2";
        return BpmnVpDiagramScaffold.planMappings(effectiveBpmnName, selected, existingMappingFileNames(bpmnProject));
    }

    /**
     * Feature names are the keys; if one appears twice, the later mapping wins. An unchecked row
     * shows the marker even if a mapping exists for it.
     */
    private void updateTableMappingColumn(List<BpmnVpDiagramScaffold.PlannedMapping> plannedMappings) {
        Map<String, String> byFeature = new HashMap<>();
        for (BpmnVpDiagramScaffold.PlannedMapping mapping : plannedMappings) {
            byFeature.put(mapping.featureName(), mapping.fileName());
        }
        for (TableItem item : featuresTable.getItems()) {
            String feature = item.getText(0);
            String plannedFile = item.getChecked() ? byFeature.get(feature) : null;
            item.setText(1, plannedFile == null
                ? NOT_CREATED_MARKER
                : BpmnVpDiagramScaffold.MAPPING_FOLDER + "/" + plannedFile);
        }
    }

    /**
     * The first line always shows the diagram path and type, with placeholders for a missing
     * project or invalid name. For example, project Shop with name Order gives "•
     * Shop/src/bpmnvp/Order.bpmn2 (Process)". The binding line follows when a FeatureIDE project
     * is chosen, then one line per planned mapping.
     */
    private void updatePreview(IProject bpmnProject, IProject featureProject,
        String normalizedBpmn, List<BpmnVpDiagramScaffold.PlannedMapping> plannedMappings) {
        StringBuilder preview = new StringBuilder();
        String projectPrefix = bpmnProject == null ? "<project>" : bpmnProject.getName();
        String diagramFile = normalizedBpmn == null
            ? "<Diagram>.bpmn2"
            : normalizedBpmn;
        String diagramTypeLabel = getSelectedDiagramType() == ModelUtil.Bpmn2DiagramType.COLLABORATION
            ? "Collaboration"
            : "Process";
        preview.append("• ").append(projectPrefix).append('/').append(BpmnVpDiagramScaffold.BPMNVP_FOLDER)
            .append('/').append(diagramFile).append(" (").append(diagramTypeLabel).append(')');
        if (featureProject != null) {
            preview.append("\n• FeatureIDE binding: ").append(featureProject.getName()).append('/')
                .append(WorkspaceFeatureModelProvider.MODEL_FILE);
        }
        for (BpmnVpDiagramScaffold.PlannedMapping mapping : plannedMappings) {
            preview.append("\n• ").append(projectPrefix).append('/')
                .append(BpmnVpDiagramScaffold.MAPPING_FOLDER).append('/').append(mapping.fileName())
                .append("  (feature: \"").append(mapping.featureName())
                .append("\", targetBPMN: \"").append(diagramFile).append("\")");
        }
        previewText.setText(preview.toString());
    }

    /**
     * Safe to call before createControl and with no selection. Any index outside openProjects
     * yields null.
     */
    IProject getSelectedBpmnProject() {
        int index = bpmnProjectCombo == null ? -1 : bpmnProjectCombo.getSelectionIndex();
        return index >= 0 && index < openProjects.size() ? openProjects.get(index) : null;
    }

    /**
     * Mirrors getSelectedBpmnProject for the FeatureIDE combo and list.
     */
    IProject getSelectedFeatureIdeProject() {
        int index = featureIdeProjectCombo == null ? -1 : featureIdeProjectCombo.getSelectionIndex();
        return index >= 0 && index < featureIdeProjects.size() ? featureIdeProjects.get(index) : null;
    }

    /**
     * Normalizes the raw text without running validateBpmnFileName first, unlike
     * refreshPlannedFilesAndValidate.
     */
    String getNormalizedBpmnFileName() {
        return BpmnVpDiagramScaffold.normalizeBpmnFileName(diagramNameText.getText());
    }

    /**
     * Returns PROCESS when the collaboration radio does not exist yet or is not selected.
     */
    ModelUtil.Bpmn2DiagramType getSelectedDiagramType() {
        return collaborationRadio != null && collaborationRadio.getSelection()
            ? ModelUtil.Bpmn2DiagramType.COLLABORATION
            : ModelUtil.Bpmn2DiagramType.PROCESS;
    }

    /**
     * Recomputed from the current widgets rather than cached. The existing-file listing therefore
     * reflects the folder at the time of the call.
     */
    List<BpmnVpDiagramScaffold.PlannedMapping> getPlannedMappings() {
        return computePlannedMappings(getSelectedBpmnProject(), getNormalizedBpmnFileName());
    }

    /**
     * Returns an empty list when the table is absent or disposed. Calls after the page is gone
     * therefore plan no mappings.
     */
    private List<String> getSelectedFeatures() {
        List<String> selected = new ArrayList<>();
        if (featuresTable == null || featuresTable.isDisposed()) {
            return selected;
        }
        for (TableItem item : featuresTable.getItems()) {
            if (item.getChecked()) {
                selected.add(item.getText(0));
            }
        }
        return selected;
    }

    /**
     * A null or closed project, or a missing folder, yields an empty set. Only files directly in
     * the folder count; subfolders are ignored.
     */
    private static Set<String> existingMappingFileNames(IProject bpmnProject) {
        if (bpmnProject == null || !bpmnProject.isOpen()) {
            return Set.of();
        }
        IFolder mappingFolder = bpmnProject.getFolder(BpmnVpDiagramScaffold.MAPPING_FOLDER);
        if (!mappingFolder.exists()) {
            return Set.of();
        }
        Set<String> names = new HashSet<>();
        try {
            for (IResource member : mappingFolder.members()) {
                if (member instanceof IFile) {
                    names.add(member.getName());
                }
            }
        } catch (CoreException ex) {
            LOGGER.log(Level.WARNING, "Failed to list existing mapping files in " + mappingFolder.getFullPath(), ex);
        }
        return names;
    }

    /**
     * Null, closed, or unqueryable projects all count as lacking the nature. Query failures are
     * logged only at FINE level.
     */
    private static boolean hasBpmnVpNature(IProject project) {
        if (project == null || !project.isOpen()) {
            return false;
        }
        try {
            return project.hasNature(BpmnVpDiagramScaffold.BPMNVP_NATURE_ID);
        } catch (CoreException ex) {
            LOGGER.log(Level.FINE, "Could not query nature for project " + project.getName(), ex);
            return false;
        }
    }

    /**
     * ResourcesPlugin.getWorkspace throws IllegalStateException when the workspace is unavailable.
     * That case becomes null, which populateProjects treats as no projects.
     */
    private static IWorkspaceRoot workspaceRoot() {
        try {
            return ResourcesPlugin.getWorkspace().getRoot();
        } catch (IllegalStateException ex) {
            LOGGER.log(Level.FINE, "Workspace root unavailable", ex);
            return null;
        }
    }

}
