/*
 * Shows and edits the BPMN-VP rules attached to one selected BPMN element, alongside the
 * FeatureIDE feature model those rules refer to. createBindings builds the header, warning banner
 * and rules table only for supported elements, then reloadAll fills them from the element and from
 * the workspace resolution. Add, edit and remove write through BpmnVpExtensionAccess and then
 * rebuild the table from the element. Rule rows are addressed by index, so row i of the table,
 * displayedRules.get(i) and the element's i-th stored rule must stay in step. Refresh and
 * model-change callbacks reload later on the display thread and re-check disposal first.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.ui;

import id.ac.ui.cs.prices.bpmn.vp.modeler.Activator;
import id.ac.ui.cs.prices.bpmn.vp.modeler.featureide.WorkspaceFeatureModelProvider;
import id.ac.ui.cs.prices.bpmn.vp.modeler.model.BpmnVpExtensionAccess;
import id.ac.ui.cs.prices.bpmn.vp.modeler.model.BpmnVpRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.bpmn2.BaseElement;
import org.eclipse.bpmn2.Group;
import org.eclipse.bpmn2.modeler.core.merrimac.clad.AbstractBpmn2PropertySection;
import org.eclipse.bpmn2.modeler.core.merrimac.clad.AbstractDetailComposite;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The "BPMN-VP" contents of the Properties tab.
 *
 * <p>Layout: a "Feature Model:" header row (current {@code model.uvl} source + "Change..."
 * button) above the per-element rules table + Add/Edit/Remove buttons; a warning banner
 * (between the two) shows only when {@link #collectElementWarnings()} reports problems with
 * {@link #displayedRules}, and collapses/expands automatically as the selection's rules change.
 */
public class BpmnVpDetailComposite extends AbstractDetailComposite {

	private static final Logger LOGGER = Logger.getLogger(BpmnVpDetailComposite.class.getName());

	/** Whether this composite disposes {@link #toolkit} itself (standalone host) or leaves it
	 * to the owning property section. */
	private final boolean ownsToolkit;

	/**
	 * Null whenever the bound object is unsupported or the composite is disposed; every reload
	 * path and callback returns early on null.
	 */
	private BaseElement currentElement;
	/**
	 * Re-resolved by reloadFeatureModel before each dialog opens, so dialogs and
	 * collectElementWarnings see the current workspace state.
	 */
	private WorkspaceFeatureModelProvider.Resolution currentResolution;
	/** Snapshot of the element's rules, in display order (see {@link #reloadRulesTable()}); empty
	 * when nothing is selected. */
	private List<BpmnVpRule> displayedRules = List.of();

	private Label modelStatusLabel;
	private Button changeModelButton;
	private Label warningLabel;
	private Table rulesTable;
	private Button addButton;
	private Button editButton;
	private Button removeButton;

	/** Standard {@link BpmnVpPropertySection} host - shares the section's toolkit (do not dispose). */
	public BpmnVpDetailComposite(AbstractBpmn2PropertySection section) {
		super(section);
		ownsToolkit = false;
	}

	/** Standalone host without a property section; owns and disposes its own {@link #toolkit}. */
	public BpmnVpDetailComposite(Composite parent, int style) {
		super(parent, style);
		ownsToolkit = true;
	}

	@Override
	protected void cleanBindings() {
		// Nulling the widget references turns the null-or-disposed guards in the reload methods
		// into no-ops until createBindings builds new widgets.
		modelStatusLabel = null;
		changeModelButton = null;
		warningLabel = null;
		rulesTable = null;
		addButton = null;
		editButton = null;
		removeButton = null;
		displayedRules = List.of();
		super.cleanBindings();
	}

	@Override
	public void dispose() {
		// Only a standalone host frees the toolkit here; with a property section
		// host the section owns the shared toolkit.
		FormToolkit ownedToolkit = ownsToolkit ? this.toolkit : null;
		// Cleared before super.dispose() so that asyncExec reloads already queued find
		// currentElement null and skip.
		currentElement = null;
		currentResolution = null;
		displayedRules = List.of();
		super.dispose();
		// The toolkit is freed only after super.dispose() has torn down the widgets it created.
		if (ownedToolkit != null) {
			ownedToolkit.dispose();
		}
	}

	@Override
	public void createBindings(EObject be) {
		// Unsupported objects get no widgets and a null currentElement, so refresh and
		// resourceSetChanged do nothing for them.
		if (be instanceof BaseElement element && BpmnVpExtensionAccess.isSupportedElement(element)) {
			currentElement = element;
			Composite container = toolkit.createComposite(this, SWT.NONE);
			// Spans three columns of the host's grid and takes all spare space in both directions.
			container.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1));
			GridLayout gl = new GridLayout(1, false);
			gl.marginWidth = 6;
			gl.marginHeight = 6;
			gl.verticalSpacing = 8;
			container.setLayout(gl);

			// Creation order sets the top-to-bottom layout: header, then banner, then table.
			// reloadAll must come last because its steps return early while the widgets are still
			// null.
			createFeatureModelHeader(container);
			createWarningBanner(container);
			createRulesTableArea(container);
			reloadAll();
		} else {
			currentElement = null;
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		if (isDisposed() || currentElement == null) {
			return;
		}
		Display display = getDisplay();
		if (display != null && !display.isDisposed()) {
			// Deferred to the UI thread; the runnable re-checks disposal because the composite can
			// be disposed or unbound before it runs.
			display.asyncExec(() -> {
				if (!isDisposed() && currentElement != null) {
					reloadAll();
				}
			});
		}
	}

	@Override
	public void resourceSetChanged(ResourceSetChangeEvent event) {
		super.resourceSetChanged(event);
		// A null event is ignored rather than scanned.
		if (isDisposed() || currentElement == null || event == null) {
			return;
		}
		// Only refresh this section when our element (or a descendant - the rule list
		// is reached through the ExtensionAttributeValue value) actually changed;
		// unrelated edits elsewhere in the model need no rules-table reload.
		if (affectsCurrentElement(event)) {
			// Only the rules table is rebuilt here; the feature-model header keeps its last
			// resolution until reloadAll or a dialog re-resolves it.
			Display display = getDisplay();
			if (display != null && !display.isDisposed()) {
				display.asyncExec(() -> {
					if (!isDisposed() && currentElement != null) {
						reloadRulesTable();
					}
				});
			}
		}
	}

	private void createFeatureModelHeader(Composite parent) {
		Composite header = toolkit.createComposite(parent, SWT.NONE);
		header.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		GridLayout gl = new GridLayout(3, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.horizontalSpacing = 8;
		header.setLayout(gl);

		toolkit.createLabel(header, "Feature Model:");
		// Wrapping lets the longer error and hint messages fit the section's width.
		modelStatusLabel = toolkit.createLabel(header, "", SWT.WRAP);
		modelStatusLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		changeModelButton = toolkit.createButton(header, "Change...", SWT.PUSH);
		changeModelButton.setLayoutData(new GridData(SWT.RIGHT, GridData.CENTER, false, false));
		changeModelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				chooseFeatureModelProject();
			}
		});
	}

	private void createWarningBanner(Composite parent) {
		warningLabel = toolkit.createLabel(parent, "", SWT.WRAP);
		GridData gd = new GridData(GridData.FILL, GridData.CENTER, true, false);
		// Excluded and hidden together, the banner takes no space; updateWarningBanner always
		// toggles both flags as a pair.
		gd.exclude = true;
		warningLabel.setLayoutData(gd);
		warningLabel.setVisible(false);
		warningLabel.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
	}

	private void createRulesTableArea(Composite parent) {
		Composite body = toolkit.createComposite(parent, SWT.NONE);
		body.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.horizontalSpacing = 8;
		body.setLayout(gl);

		rulesTable = toolkit.createTable(body,
				SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData rulesData = new GridData(GridData.FILL, GridData.FILL, true, true);
		// A fixed height hint keeps the table a usable size even when it has few rows.
		rulesData.heightHint = 150;
		rulesTable.setLayoutData(rulesData);
		rulesTable.setHeaderVisible(true);
		rulesTable.setLinesVisible(true);
		// Column order must match the array order in reloadRulesTable's item.setText call.
		addColumn(rulesTable, "Feature", 170);
		addColumn(rulesTable, "Priority", 65);
		addColumn(rulesTable, "Presence", 85);
		addColumn(rulesTable, "Connector", 190);
		addColumn(rulesTable, "Accepts", 190);
		rulesTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateButtonEnablement();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				editSelectedRule();
			}
		});

		Composite buttons = toolkit.createComposite(body, SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));
		GridLayout bgl = new GridLayout(1, false);
		bgl.marginWidth = 0;
		bgl.marginHeight = 0;
		bgl.verticalSpacing = 6;
		buttons.setLayout(bgl);

		// Add stays enabled at all times; updateButtonEnablement toggles only Edit and Remove.
		addButton = createActionButton(buttons, "Add...", this::addRule);
		editButton = createActionButton(buttons, "Edit...", this::editSelectedRule);
		removeButton = createActionButton(buttons, "Remove", this::removeSelectedRule);
	}

	private Button createActionButton(Composite parent, String label, Runnable action) {
		Button button = toolkit.createButton(parent, label, SWT.PUSH);
		GridData gd = new GridData(GridData.FILL, GridData.CENTER, true, false);
		gd.widthHint = 84;
		button.setLayoutData(gd);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				action.run();
			}
		});
		return button;
	}

	private static void addColumn(Table table, String title, int width) {
		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText(title);
		column.setWidth(width);
	}

	private void reloadAll() {
		reloadFeatureModel();
		reloadRulesTable();
	}

	private void reloadFeatureModel() {
		// Returns silently when the header was never built or has been cleaned up.
		if (modelStatusLabel == null || modelStatusLabel.isDisposed()) {
			return;
		}
		IProject bpmnProject = activeBpmnProject();
		currentResolution = WorkspaceFeatureModelProvider.getInstance().resolve(bpmnProject);

		// Precedence order: an error message wins, then a loaded model with an active project,
		// then several unbound projects, then the no-project hint. Example: 3 concrete features in
		// project P shows "P/model.uvl (3 concrete features)"; a count of 1 uses the singular
		// form.
		if (currentResolution.errorMessage() != null) {
			modelStatusLabel.setText(currentResolution.errorMessage());
		} else if (currentResolution.activeProject() != null && currentResolution.hasLoadedModel()) {
			int count = currentResolution.concreteFeatures().size();
			String suffix = count == 1 ? "1 concrete feature" : count + " concrete features";
			modelStatusLabel.setText(
					currentResolution.activeProject().getName() + "/" + WorkspaceFeatureModelProvider.MODEL_FILE
						+ " (" + suffix + ")");
		} else if (currentResolution.multipleUnbound()) {
			modelStatusLabel.setText("Multiple FeatureIDE projects found in workspace - click Change... to select one.");
		} else {
			modelStatusLabel.setText(
					"No FeatureIDE project (model.uvl) found in workspace - type feature names manually.");
		}
		if (changeModelButton != null && !changeModelButton.isDisposed()) {
			// Change... is enabled only when at least one project could be chosen.
			changeModelButton.setEnabled(!currentResolution.availableProjects().isEmpty());
		}
		// The status text length varies, so the header and the whole section are reflowed.
		modelStatusLabel.getParent().layout(true, true);
		relayoutSection();
	}

	private void reloadRulesTable() {
		if (rulesTable == null || rulesTable.isDisposed() || currentElement == null) {
			return;
		}
		// Read before removeAll clears it. It is restored only if still in range: with row 3
		// selected and the list shrunk from 4 to 3 rules, no row stays selected.
		int previousSelection = rulesTable.getSelectionIndex();
		// Snapshot in storage order; edit and remove pass the table index straight to the
		// element's rule list.
		displayedRules = BpmnVpExtensionAccess.readRules(currentElement);
		// Build the node label map once per rebuild, not once per row.
		Map<String, String> nodeIdToLabel = BpmnVpRuleDialog.buildNodeIdToLabelMap(BpmnVpExtensionAccess.samePoolFlowNodes(currentElement));
		rulesTable.removeAll();
		for (BpmnVpRule rule : displayedRules) {
			TableItem item = new TableItem(rulesTable, SWT.NONE);
			// A null presence is shown as an empty cell; the other cells come from
			// BpmnVpRuleDialog formatting, resolving node ids to labels.
			item.setText(new String[] {
					rule.feature(),
					Integer.toString(rule.priority()),
					rule.presence() == null ? "" : rule.presence(),
					BpmnVpRuleDialog.formatConnectorSummary(rule, currentElement.getId(), nodeIdToLabel),
					BpmnVpRuleDialog.formatAcceptsSummary(rule, nodeIdToLabel)
			});
		}
		if (previousSelection >= 0 && previousSelection < displayedRules.size()) {
			rulesTable.select(previousSelection);
		}
		// The banner and buttons are refreshed on every rebuild because the rules and the
		// selection may both have changed.
		updateWarningBanner();
		updateButtonEnablement();
	}

	private void updateWarningBanner() {
		if (warningLabel == null || warningLabel.isDisposed() || currentElement == null) {
			return;
		}
		List<String> warnings = collectElementWarnings();
		// The cast relies on createWarningBanner having installed a GridData.
		GridData gd = (GridData) warningLabel.getLayoutData();
		if (warnings.isEmpty()) {
			warningLabel.setText("");
			warningLabel.setVisible(false);
			gd.exclude = true;
		} else {
			// All warnings go into one wrapped line, separated by spaces.
			warningLabel.setText("Warning: " + String.join(" ", warnings));
			warningLabel.setVisible(true);
			gd.exclude = false;
		}
		warningLabel.getParent().layout(true, true);
		relayoutSection();
	}

	/** Re-runs sizing for this composite and its host. */
	private void relayoutSection() {
		// Lay out this composite and all its descendants so changing a child's
		// visibility reflows sibling widgets, then let the host resize the section.
		layout(true, true);
		// Without a property section, which is the standalone case, the parent composite is laid
		// out instead.
		if (propertySection != null) {
			propertySection.layout();
		} else if (getParent() != null && !getParent().isDisposed()) {
			getParent().layout(true, true);
		}
	}

	/**
	 * Returns human-readable, specific reasons the currently selected element's rules look
	 * wrong - or the empty list if there is nothing to complain about.
	 */
	private List<String> collectElementWarnings() {
		List<String> warnings = new ArrayList<>();
		// These flags do not depend on the rule, so they are computed once for the whole loop.
		boolean standaloneStartOrEnd = BpmnVpExtensionAccess.isStandaloneStartOrEndEvent(currentElement);
		boolean selectionIsGroup = currentElement instanceof Group;
		boolean modelLoaded = currentResolution != null && currentResolution.hasLoadedModel();
		for (BpmnVpRule rule : displayedRules) {
			// A null presence is accepted; only a non-null value outside VALID_PRESENCES is
			// reported.
			if (rule.presence() != null && !BpmnVpRule.VALID_PRESENCES.contains(rule.presence())) {
				warnings.add("Rule \"" + rule.feature() + "\" has unrecognized presence \"" + rule.presence() + "\".");
			}
			if (standaloneStartOrEnd && ("exclude".equals(rule.presence()) || "skip".equals(rule.presence()))) {
				warnings.add("Rule \"" + rule.feature() + "\" sets " + rule.presence()
						+ " on a standalone " + currentElement.eClass().getName() + " (map the enclosing Group or SubProcess instead).");
			}
			// The Group check takes precedence: a Group with an incomplete connector gets only the
			// Group warning.
			if (selectionIsGroup && (rule.hasConnector() || !rule.accepts().isEmpty())) {
				warnings.add("Rule \"" + rule.feature() + "\" sets connector/accepts on a Group.");
			} else if (rule.hasConnector() && !rule.hasCompleteConnector()) {
				warnings.add("Rule \"" + rule.feature() + "\" has an incomplete connector (option and target are both required).");
			}
			// Feature names can be checked only against a loaded model; without one, typed names
			// pass unchecked.
			if (!modelLoaded) {
				continue;
			}
			// The abstract check comes first, so a name that is in neither set is reported as "not
			// in the active model.uvl".
			if (currentResolution.abstractFeatures().contains(rule.feature())) {
				warnings.add("Feature \"" + rule.feature() + "\" is abstract in model.uvl.");
			} else if (!currentResolution.concreteFeatures().contains(rule.feature())) {
				warnings.add("Feature \"" + rule.feature() + "\" is not in the active model.uvl.");
			}
		}
		return warnings;
	}

	private void updateButtonEnablement() {
		// A selection index of -1 means no row is selected, so Edit and Remove are disabled.
		boolean hasSelection = rulesTable != null && !rulesTable.isDisposed() && rulesTable.getSelectionIndex() >= 0;
		if (editButton != null && !editButton.isDisposed()) {
			editButton.setEnabled(hasSelection);
		}
		if (removeButton != null && !removeButton.isDisposed()) {
			removeButton.setEnabled(hasSelection);
		}
	}

	private void chooseFeatureModelProject() {
		// Re-resolves first so the project list reflects the workspace at the moment of the click.
		reloadFeatureModel();
		if (currentResolution == null || currentResolution.availableProjects().isEmpty()) {
			return;
		}
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Elements come only from availableProjects, so each one is an IProject.
				return ((IProject) element).getName();
			}
		});
		dialog.setTitle("Select FeatureIDE Project");
		dialog.setMessage("Choose the workspace project containing model.uvl:");
		dialog.setElements(currentResolution.availableProjects().toArray());
		if (currentResolution.activeProject() != null) {
			dialog.setInitialSelections(new Object[] { currentResolution.activeProject() });
		}
		dialog.setMultipleSelection(false);
		if (dialog.open() != Window.OK) {
			return;
		}
		Object selected = dialog.getFirstResult();
		if (selected instanceof IProject chosen) {
			try {
				// The choice is stored against the diagram's project. reloadAll then redraws the
				// header and re-checks the rules against the newly chosen model.
				WorkspaceFeatureModelProvider.getInstance().bindProject(activeBpmnProject(), chosen);
				reloadAll();
			} catch (CoreException e) {
				LOGGER.log(Level.WARNING, "Failed to save FeatureIDE project selection: " + chosen.getName(), e);
				Activator plugin = Activator.getDefault();
				if (plugin != null) {
					plugin.getLog().log(Status.error("Failed to save FeatureIDE project selection: " + chosen.getName(), e));
				}
				MessageDialog.openError(getShell(), "BPMN-VP", "Failed to save FeatureIDE project selection: " + e.getMessage());
			}
		}
	}

	private void addRule() {
		if (currentElement == null) {
			return;
		}
		reloadFeatureModel();
		// Passing null as the existing rule puts the dialog in create mode.
		BpmnVpRuleDialog dialog = new BpmnVpRuleDialog(getShell(), currentElement, null, currentResolution,
				BpmnVpExtensionAccess.samePoolFlowNodes(currentElement),
				BpmnVpExtensionAccess.definedOptionIds(currentElement));
		// Cancel or a null result leaves the element untouched.
		if (dialog.open() != Window.OK || dialog.getRule() == null) {
			return;
		}
		BpmnVpExtensionAccess.addRule(currentElement, dialog.getRule());
		reloadRulesTable();
	}

	private void editSelectedRule() {
		if (currentElement == null || rulesTable == null || rulesTable.isDisposed()) {
			return;
		}
		int index = rulesTable.getSelectionIndex();
		// Bounds are checked against the snapshot, because that snapshot is what the row index
		// maps to.
		if (index < 0 || index >= displayedRules.size()) {
			return;
		}
		reloadFeatureModel();
		BpmnVpRuleDialog dialog = new BpmnVpRuleDialog(getShell(), currentElement, displayedRules.get(index), currentResolution,
				BpmnVpExtensionAccess.samePoolFlowNodes(currentElement),
				BpmnVpExtensionAccess.definedOptionIds(currentElement));
		if (dialog.open() != Window.OK || dialog.getRule() == null) {
			return;
		}
		// Overwrites the rule at the same position, so the row order does not change.
		BpmnVpExtensionAccess.replaceRule(currentElement, index, dialog.getRule());
		reloadRulesTable();
		// Selects the edited row again and refreshes the buttons; the bounds check covers a list
		// that has shrunk meanwhile.
		if (index < rulesTable.getItemCount()) {
			rulesTable.select(index);
			updateButtonEnablement();
		}
	}

	private void removeSelectedRule() {
		if (currentElement == null || rulesTable == null || rulesTable.isDisposed()) {
			return;
		}
		int index = rulesTable.getSelectionIndex();
		if (index < 0 || index >= displayedRules.size()) {
			return;
		}
		// After the rebuild, the old index selects the rule that moved into its place. Removing
		// the last row leaves nothing selected.
		BpmnVpExtensionAccess.removeRule(currentElement, index);
		reloadRulesTable();
	}

	/** Best-effort project containing the BPMN diagram: first the selected element's resource
	 * (see {@link WorkspaceFeatureModelProvider#projectFor(EObject)}), then the open diagram
	 * editor's {@link IEditorInput}. */
	private IProject activeBpmnProject() {
		IProject fromResource = WorkspaceFeatureModelProvider.getInstance().projectFor(currentElement);
		if (fromResource != null) {
			return fromResource;
		}
		if (getDiagramEditor() != null) {
			IEditorInput input = getDiagramEditor().getEditorInput();
			if (input != null) {
				// Inputs that do not adapt to a workspace file yield null here.
				IFile file = input.getAdapter(IFile.class);
				if (file != null) {
					return file.getProject();
				}
			}
		}
		// Null when neither the resource nor the editor input yields a project.
		return null;
	}

	/** {@code true} when {@code event} notified {@link #currentElement} itself, or an EObject
	 * contained underneath it (e.g. the {@code ExtensionAttributeValue.value} that hosts
	 * the rule list). */
	private boolean affectsCurrentElement(ResourceSetChangeEvent event) {
		for (Notification notification : event.getNotifications()) {
			Object notifier = notification.getNotifier();
			if (notifier == currentElement) {
				return true;
			}
			// isAncestor covers changes nested anywhere inside the element, such as the rule
			// list's container; the first match ends the scan.
			if (notifier instanceof EObject eObj && EcoreUtil.isAncestor(currentElement, eObj)) {
				return true;
			}
		}
		return false;
	}
}
