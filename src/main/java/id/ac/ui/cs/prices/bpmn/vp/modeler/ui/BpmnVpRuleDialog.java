/*
 * Shows a resizable modal dialog that collects one BPMN-VP rule for a BPMN element and returns it
 * as a BpmnVpRule once OK is pressed. The constructor records which element is being edited and
 * builds label-to-id maps from the element itself and its same-pool nodes. createDialogArea then
 * builds the widgets and hooks every edit to validateInput. validateInput sends blocking errors
 * through the static validateRuleInput, which disables OK, and sends non-blocking advice through
 * computeWarning. okPressed turns the shown labels back into ids and stores the rule that getRule
 * returns. Connector and accepts widgets exist only for FlowNode elements, so those fields stay
 * null otherwise and the helpers check for null. The static helpers use no dialog state.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.ui;

import static id.ac.ui.cs.prices.bpmn.vp.modeler.model.BpmnVpExtensionAccess.isStandaloneStartOrEndEvent;
import static id.ac.ui.cs.prices.bpmn.vp.modeler.model.BpmnVpRule.VALID_PRESENCES;
import static id.ac.ui.cs.prices.bpmn.vp.modeler.model.BpmnVpRule.hasForbiddenOptionDelimiter;

import id.ac.ui.cs.prices.bpmn.vp.modeler.featureide.WorkspaceFeatureModelProvider.Resolution;
import id.ac.ui.cs.prices.bpmn.vp.modeler.model.BpmnVpExtensionAccess.FlowNodeOption;
import id.ac.ui.cs.prices.bpmn.vp.modeler.model.BpmnVpRule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.bpmn2.BaseElement;
import org.eclipse.bpmn2.FlowElement;
import org.eclipse.bpmn2.FlowNode;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * Modal dialog for adding or editing a BPMN-VP variability rule on any BaseElement.
 */
public class BpmnVpRuleDialog extends TitleAreaDialog {

    /**
     * First item of the presence combo; selectedPresence maps it to null, meaning the rule sets no
     * presence.
     */
    private static final String PRESENCE_NONE = "(none)";
    /**
     * Lowest value the priority spinner allows and the starting priority for a new rule.
     */
    static final int DEFAULT_MIN_PRIORITY = 0;
    /**
     * Spinner ceiling, raised in createDialogArea when the initial rule's priority is larger.
     */
    private static final int DEFAULT_MAX_PRIORITY = 1_000_000;

    private final BaseElement element;
    private final String elementId;
    /**
     * This element as a pickable option; null when the element has no non-blank id. It is the
     * value auto-filled into the connector option.
     */
    private final FlowNodeOption selfOption;
    private final boolean isFlowNode;
    private final boolean isStartOrEnd;
    private final BpmnVpRule initialRule;
    private final Resolution featureResolution;
    /**
     * Immutable copy that feeds the connector-target items, the accepts items and siblingNodeIds.
     */
    private final List<FlowNodeOption> samePoolTargets;
    private final List<String> definedOptionIds;
    /**
     * Ids of same-pool nodes; computeWarning warns about a connector target that is not in this
     * set.
     */
    private final Set<String> siblingNodeIds = new LinkedHashSet<>();
    /**
     * Turns a displayed combo label back into its id. The element's own entry goes in first, so a
     * same-pool node with the same label replaces it.
     */
    private final Map<String, String> nodeLabelToId = new LinkedHashMap<>();
    private final Map<String, String> nodeIdToLabel = new LinkedHashMap<>();
    /**
     * Ids committed with Add, in order and without duplicates; acceptsList shows exactly these,
     * index for index.
     */
    private final List<String> acceptedIds = new ArrayList<>();

    private Combo featureCombo;
    private Spinner prioritySpinner;
    private Combo presenceCombo;
    private Combo connectorTargetCombo;
    private Combo connectorOptionCombo;
    private Combo acceptsNodeCombo;
    private Button addAcceptsButton;
    private org.eclipse.swt.widgets.List acceptsList;
    private Button removeAcceptsButton;
    /**
     * True while the connector option holds this element's id because the dialog filled it in, not
     * the user; only then does clearing the target also clear the option.
     */
    private boolean connectorOptionAutoFilled;
    /**
     * Set during dialog-driven option edits so that the option's modify listener does not treat
     * them as user edits.
     */
    private boolean updatingOptionProgrammatically;

    /**
     * Stays null until OK is pressed, so getRule returns null after Cancel.
     */
    private BpmnVpRule result;

    public BpmnVpRuleDialog(Shell parentShell, BaseElement element, BpmnVpRule initialRule,
            Resolution featureResolution, List<FlowNodeOption> samePoolTargets) {
        // Delegates with no extension-defined option ids, so the option and accepts combos list
        // only this element and same-pool nodes.
        this(parentShell, element, initialRule, featureResolution, samePoolTargets, List.of());
    }

    public BpmnVpRuleDialog(Shell parentShell, BaseElement element, BpmnVpRule initialRule,
            Resolution featureResolution, List<FlowNodeOption> samePoolTargets, List<String> definedOptionIds) {
        super(parentShell);
        this.element = element;
        // Blank ids are stored as null, so an element with an empty id gets no selfOption and is
        // never auto-filled.
        this.elementId = trimToNull(element == null ? null : element.getId());
        String elementName = element instanceof FlowElement flowElement
                ? trimToNull(flowElement.getName())
                : null;
        this.selfOption = elementId == null
                ? null
                : new FlowNodeOption(elementId, elementName);
        this.isFlowNode = element instanceof FlowNode;
        this.isStartOrEnd = isStandaloneStartOrEndEvent(element);
        this.initialRule = initialRule;
        this.featureResolution = featureResolution;
        this.samePoolTargets = samePoolTargets == null ? List.of() : List.copyOf(samePoolTargets);
        this.definedOptionIds = definedOptionIds == null ? List.of() : List.copyOf(definedOptionIds);
        if (selfOption != null) {
            nodeLabelToId.put(selfOption.displayLabel(), selfOption.id());
            nodeIdToLabel.put(selfOption.id(), selfOption.displayLabel());
        }
        for (FlowNodeOption option : this.samePoolTargets) {
            siblingNodeIds.add(option.id());
            String label = option.displayLabel();
            nodeLabelToId.put(label, option.id());
            nodeIdToLabel.put(option.id(), label);
        }
        // An edited rule whose option already equals this element's id counts as auto-filled, so
        // clearing its target also clears the option.
        this.connectorOptionAutoFilled = initialRule != null
                && initialRule.connectorOption() != null
                && initialRule.connectorOption().equals(elementId);
        // Copies the initial accepts in first-seen order, skipping repeats, so acceptsList indexes
        // line up with acceptedIds.
        if (initialRule != null) {
            for (String accepted : initialRule.accepts()) {
                if (!acceptedIds.contains(accepted)) {
                    acceptedIds.add(accepted);
                }
            }
        }
        setHelpAvailable(false);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(initialRule == null ? "Add BPMN-VP Rule" : "Edit BPMN-VP Rule");
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        setTitle(initialRule == null ? "Add BPMN-VP Variability Rule" : "Edit BPMN-VP Variability Rule");
        // The information message names the element type, plus its name and id when present; a
        // warning later replaces it.
        setMessage(defaultMessage(), IMessageProvider.INFORMATION);

        Composite form = new Composite(area, SWT.NONE);
        form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 12;
        layout.marginHeight = 10;
        layout.verticalSpacing = 8;
        layout.horizontalSpacing = 10;
        form.setLayout(layout);

        // One listener shared by plain fields; connector and accepts controls add their own extra
        // steps before validating.
        ModifyListener validator = e -> validateInput();

        Label featureLabel = new Label(form, SWT.NONE);
        featureLabel.setText("Feature:");
        // Editable drop-down, so a feature missing from the model can still be typed;
        // computeWarning flags it but does not block it.
        featureCombo = new Combo(form, SWT.DROP_DOWN);
        featureCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        if (featureResolution != null) {
            for (String feature : featureResolution.concreteFeatures()) {
                featureCombo.add(feature);
            }
        }
        // Initial text is set before the listener is attached, so validation does not run while
        // later widgets, which validateInput reads, are still unbuilt.
        if (initialRule != null) {
            featureCombo.setText(initialRule.feature());
        }
        featureCombo.addModifyListener(validator);

        Label priorityLabel = new Label(form, SWT.NONE);
        priorityLabel.setText("Priority:");
        prioritySpinner = new Spinner(form, SWT.BORDER);
        int initialPriority = initialRule == null ? DEFAULT_MIN_PRIORITY : initialRule.priority();
        prioritySpinner.setMinimum(DEFAULT_MIN_PRIORITY);
        // Keeps an existing priority from being clamped: with an initial priority of 2,000,000 the
        // maximum becomes 2,000,000 instead of 1,000,000.
        prioritySpinner.setMaximum(Math.max(DEFAULT_MAX_PRIORITY, initialPriority));
        prioritySpinner.setIncrement(1);
        prioritySpinner.setPageIncrement(10);
        // A negative stored priority is shown as 0.
        prioritySpinner.setSelection(Math.max(DEFAULT_MIN_PRIORITY, initialPriority));
        prioritySpinner.addModifyListener(validator);
        prioritySpinner.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        Label presenceLabel = new Label(form, SWT.NONE);
        presenceLabel.setText("Presence:");
        // Read-only, so the text is always one of the items, including any unknown presence added
        // by selectInitialPresence.
        presenceCombo = new Combo(form, SWT.DROP_DOWN | SWT.READ_ONLY);
        presenceCombo.setItems(new String[] { PRESENCE_NONE, "include", "exclude", "skip" });
        presenceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        selectInitialPresence();
        presenceCombo.addModifyListener(validator);

        if (isStartOrEnd) {
            // Empty label that fills the first grid column, so the hint lines up under the inputs
            // in the second column.
            Label spacer = new Label(form, SWT.NONE);
            Label hint = new Label(form, SWT.WRAP);
            hint.setText("Standalone StartEvent/EndEvent cannot be excluded or skipped; "
                    + "map the enclosing process fragment (Group) or SubProcess instead.");
            GridData hintData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            hintData.widthHint = 360;
            hint.setLayoutData(hintData);
        }

        if (isFlowNode) {
            Label connectorTargetLabel = new Label(form, SWT.NONE);
            connectorTargetLabel.setText("Connector target:");
            connectorTargetCombo = new Combo(form, SWT.DROP_DOWN);
            connectorTargetCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // Blank first item means no connector target.
            connectorTargetCombo.add("");
            for (FlowNodeOption option : samePoolTargets) {
                connectorTargetCombo.add(option.displayLabel());
            }
            if (initialRule != null && initialRule.connectorTarget() != null) {
                // A known id is shown by its label; an id outside the maps is shown raw.
                connectorTargetCombo.setText(displayLabel(initialRule.connectorTarget(), nodeIdToLabel));
            }
            // Syncs the option before validating, so picking only a target is checked with the
            // auto-filled option already in place; otherwise the both-or-neither rule would report
            // an error until the option updates.
            connectorTargetCombo.addModifyListener(e -> {
                syncAutoFilledConnectorOption();
                validateInput();
            });

            Label connectorOptionLabel = new Label(form, SWT.NONE);
            connectorOptionLabel.setText("Connector option:");
            connectorOptionCombo = new Combo(form, SWT.DROP_DOWN);
            connectorOptionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            List<String> optionItems = buildConnectorOptionItems(selfOption, definedOptionIds, nodeIdToLabel);
            connectorOptionCombo.setItems(optionItems.toArray(new String[0]));
            if (initialRule != null && initialRule.connectorOption() != null) {
                connectorOptionCombo.setText(displayLabel(initialRule.connectorOption(), nodeIdToLabel));
            }
            connectorOptionCombo.addModifyListener(e -> {
                // Any user edit of the option drops the auto-filled mark, so a value the user
                // typed is kept when the target is later cleared.
                if (!updatingOptionProgrammatically) {
                    connectorOptionAutoFilled = false;
                }
                validateInput();
            });

            Label spacer = new Label(form, SWT.NONE);
            Label optionHint = new Label(form, SWT.WRAP);
            optionHint.setText("Auto-fills with this node when a target is chosen; "
                    + "pick an existing BPMN2 option or type a new ID.");
            GridData optionHintData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            optionHintData.widthHint = 360;
            optionHint.setLayoutData(optionHintData);

            Label acceptsLabel = new Label(form, SWT.NONE);
            acceptsLabel.setText("Accepts:");
            acceptsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
            Composite acceptsArea = new Composite(form, SWT.NONE);
            acceptsArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            GridLayout acceptsLayout = new GridLayout(2, false);
            acceptsLayout.marginWidth = 0;
            acceptsLayout.marginHeight = 0;
            acceptsLayout.horizontalSpacing = 6;
            acceptsLayout.verticalSpacing = 6;
            acceptsArea.setLayout(acceptsLayout);

            // Editable, so a new option id can be typed as well as picked; its text is validated
            // on each keystroke.
            acceptsNodeCombo = new Combo(acceptsArea, SWT.DROP_DOWN);
            acceptsNodeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            acceptsNodeCombo.addModifyListener(validator);

            addAcceptsButton = new Button(acceptsArea, SWT.PUSH);
            addAcceptsButton.setText("Add");
            GridData addBtnData = new GridData(SWT.FILL, SWT.CENTER, false, false);
            addBtnData.widthHint = 72;
            addAcceptsButton.setLayoutData(addBtnData);
            addAcceptsButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    addSelectedAcceptsNode();
                }
            });

            // Single selection, because removeSelectedAcceptsNode works on one selection index.
            acceptsList = new org.eclipse.swt.widgets.List(acceptsArea,
                    SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
            GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
            listData.heightHint = 72;
            acceptsList.setLayoutData(listData);
            acceptsList.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    updateAcceptsButtons();
                }
            });

            removeAcceptsButton = new Button(acceptsArea, SWT.PUSH);
            removeAcceptsButton.setText("Remove");
            GridData removeBtnData = new GridData(SWT.FILL, SWT.TOP, false, false);
            removeBtnData.widthHint = 72;
            removeAcceptsButton.setLayoutData(removeBtnData);
            removeAcceptsButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    removeSelectedAcceptsNode();
                }
            });

            // Fills the list from the initial rule's accepts and fills the combo with the nodes
            // not yet accepted.
            refreshAcceptsControls("");

            Label acceptsSpacer = new Label(form, SWT.NONE);
            Label acceptsHint = new Label(form, SWT.WRAP);
            acceptsHint.setText("Pick an existing BPMN2 option or same-pool node, "
                    + "or type a new option ID (use Add for multiple).");
            GridData acceptsHintData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            acceptsHintData.widthHint = 360;
            acceptsHint.setLayoutData(acceptsHintData);
        }

        return area;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Control bar = super.createButtonBar(parent);
        // Runs once the OK button exists, so a new rule with no feature opens with OK disabled and
        // an error shown.
        validateInput();
        return bar;
    }

    @Override
    protected void okPressed() {
        // OK is enabled only when validateRuleInput found no error, so these values have already
        // passed its checks.
        String feature = featureCombo.getText().trim();
        int priority = prioritySpinner.getSelection();
        String presence = selectedPresence();
        String connOption = isFlowNode ? resolveConnectorOptionId() : null;
        String connTarget = isFlowNode ? resolveConnectorTargetId() : null;
        // Accepts text that was typed but never added with Add is still saved, because it is
        // merged here.
        List<String> accepts = isFlowNode
                ? mergeAccepts(acceptedIds, acceptsNodeCombo.getText(), nodeLabelToId)
                : List.of();
        // Null presence, option and target mean the rule leaves those parts unset; a non-flow node
        // always gets an empty accepts list.
        result = new BpmnVpRule(feature, priority, presence, connOption, connTarget, accepts);
        super.okPressed();
    }

    public BpmnVpRule getRule() {
        return result;
    }

    /**
     * A presence not among the fixed items is appended and selected so the stored value is kept;
     * validateRuleInput still rejects it unless VALID_PRESENCES contains it.
     */
    private void selectInitialPresence() {
        if (initialRule == null || initialRule.presence() == null) {
            presenceCombo.select(0);
            return;
        }
        int idx = presenceCombo.indexOf(initialRule.presence());
        if (idx >= 0) {
            presenceCombo.select(idx);
        } else {
            presenceCombo.add(initialRule.presence());
            presenceCombo.select(presenceCombo.getItemCount() - 1);
        }
    }

    private String selectedPresence() {
        String text = presenceCombo.getText();
        // The none item and blank text both mean no presence.
        if (PRESENCE_NONE.equals(text) || text.isBlank()) {
            return null;
        }
        return text;
    }

    private String resolveConnectorTargetId() {
        // Null for non-flow nodes, whose connector widgets are never created.
        if (connectorTargetCombo == null) {
            return null;
        }
        return resolveNodeId(connectorTargetCombo.getText(), nodeLabelToId);
    }

    private String resolveConnectorOptionId() {
        if (connectorOptionCombo == null) {
            return null;
        }
        // Because nodeLabelToId holds this element's label, the auto-filled self label resolves
        // back to elementId.
        return resolveNodeId(connectorOptionCombo.getText(), nodeLabelToId);
    }

    /**
     * Choosing a target while the option is blank fills in this element and marks it auto-filled.
     * Clearing the target clears the option only when it is still that auto-filled self id.
     * Example: pick target Task_2, the option becomes this element; clear Task_2, the option
     * empties. An option the user typed is never changed here.
     */
    private void syncAutoFilledConnectorOption() {
        if (connectorOptionCombo == null || connectorOptionCombo.isDisposed()) {
            return;
        }
        String target = resolveConnectorTargetId();
        String currentOption = resolveConnectorOptionId();
        if (target != null && currentOption == null && selfOption != null) {
            setConnectorOptionText(selfOption.displayLabel());
            connectorOptionAutoFilled = true;
        } else if (target == null
                && connectorOptionAutoFilled
                && elementId != null
                && elementId.equals(currentOption)) {
            setConnectorOptionText("");
            connectorOptionAutoFilled = false;
        }
    }

    private void setConnectorOptionText(String text) {
        // The modify listener fires inside setText; the flag makes it keep
        // connectorOptionAutoFilled as the caller sets it.
        updatingOptionProgrammatically = true;
        try {
            connectorOptionCombo.setText(text);
        } finally {
            // Reset in finally so a failure cannot leave later user edits looking dialog-driven.
            updatingOptionProgrammatically = false;
        }
    }

    private void addSelectedAcceptsNode() {
        if (acceptsNodeCombo == null) {
            return;
        }
        // Turns a picked label into its id; typed text not found in the map is used as the id
        // after trimming.
        String candidate = resolveNodeId(acceptsNodeCombo.getText(), nodeLabelToId);
        // Blank, duplicate and delimiter-bearing ids are ignored without a message;
        // updateAcceptsButtons disables Add in the same cases.
        if (candidate == null || acceptedIds.contains(candidate) || hasForbiddenOptionDelimiter(candidate)) {
            return;
        }
        acceptedIds.add(candidate);
        // Clears the combo and removes the new id from its items, so the same id cannot be picked
        // twice.
        refreshAcceptsControls("");
        validateInput();
    }

    private void removeSelectedAcceptsNode() {
        if (acceptsList == null) {
            return;
        }
        int index = acceptsList.getSelectionIndex();
        // The list index equals the acceptedIds index, because refreshAcceptsControls builds the
        // list items from acceptedIds in order.
        if (index < 0 || index >= acceptedIds.size()) {
            return;
        }
        // Kept because refreshing rebuilds the combo items and then resets its text.
        String preservedComboText = acceptsNodeCombo == null ? "" : acceptsNodeCombo.getText();
        acceptedIds.remove(index);
        refreshAcceptsControls(preservedComboText);
        if (!acceptedIds.isEmpty()) {
            // Selects the neighbour of the removed row: removing index 2 of three leaves two rows
            // and selects index 1.
            acceptsList.select(Math.min(index, acceptedIds.size() - 1));
        }
        validateInput();
    }

    /**
     * Rebuilds the list labels and the combo items from acceptedIds, then sets comboText again,
     * since setItems replaces the combo contents.
     */
    private void refreshAcceptsControls(String comboText) {
        if (acceptsList != null && !acceptsList.isDisposed()) {
            String[] items = new String[acceptedIds.size()];
            for (int i = 0; i < acceptedIds.size(); i++) {
                items[i] = displayLabel(acceptedIds.get(i), nodeIdToLabel);
            }
            acceptsList.setItems(items);
        }
        if (acceptsNodeCombo != null && !acceptsNodeCombo.isDisposed()) {
            // Leaves out ids already accepted and this element itself.
            List<String> available = buildAcceptsOptionItems(definedOptionIds, samePoolTargets, acceptedIds,
                    elementId, nodeIdToLabel);
            acceptsNodeCombo.setItems(available.toArray(new String[0]));
            acceptsNodeCombo.setText(comboText == null ? "" : comboText);
        }
        updateAcceptsButtons();
    }

    private void updateAcceptsButtons() {
        if (addAcceptsButton != null && !addAcceptsButton.isDisposed() && acceptsNodeCombo != null) {
            // Add is enabled under the same rules addSelectedAcceptsNode uses to accept or ignore
            // the typed value.
            String pending = resolveNodeId(acceptsNodeCombo.getText(), nodeLabelToId);
            boolean canAdd = pending != null
                    && !acceptedIds.contains(pending)
                    && !hasForbiddenOptionDelimiter(pending);
            addAcceptsButton.setEnabled(canAdd);
        }
        if (removeAcceptsButton != null && !removeAcceptsButton.isDisposed() && acceptsList != null) {
            // Remove is enabled only while a row is selected.
            removeAcceptsButton.setEnabled(acceptsList.getSelectionIndex() >= 0);
        }
    }

    private void validateInput() {
        // Also runs from the accepts combo listener, which keeps Add's state in step with what is
        // typed.
        updateAcceptsButtons();
        String feature = featureCombo.getText().trim();
        // Controls that were never built are read as defaults: 0 priority, null connector text,
        // empty pending accepts.
        int priority = prioritySpinner == null ? DEFAULT_MIN_PRIORITY : prioritySpinner.getSelection();
        String presence = selectedPresence();
        String rawOption = connectorOptionCombo == null ? null : connectorOptionCombo.getText();
        String rawTarget = connectorTargetCombo == null ? null : connectorTargetCombo.getText();
        String pendingRawAccepts = acceptsNodeCombo == null ? "" : acceptsNodeCombo.getText();

        // Errors come first: any error disables OK and hides warnings, so only one message shows
        // at a time.
        String error = validateRuleInput(isFlowNode, feature, priority, presence,
                rawOption, rawTarget, acceptedIds, pendingRawAccepts, nodeLabelToId);
        if (error != null) {
            setValidationError(error);
            return;
        }

        setErrorMessage(null);
        setOkEnabled(true);
        // Runs only on valid input; warnings leave OK enabled.
        String warning = computeWarning(feature, presence);
        if (warning != null) {
            setMessage(warning, IMessageProvider.WARNING);
        } else {
            setMessage(defaultMessage(), IMessageProvider.INFORMATION);
        }
    }

    /**
     * Returns an error message, or null when valid.
     * UI-overridable rules (unknown abstract feature, cross-subprocess target) are not errors here.
     */
    static String validateRuleInput(boolean isFlowNode, String rawFeature, int priority, String presence,
            String rawConnectorOption, String rawConnectorTarget, List<String> acceptedIds,
            String pendingRawAccepts, Map<String, String> labelToId) {
        // Trimmed here as well, so a feature of only spaces is rejected as missing.
        String feature = rawFeature == null ? "" : rawFeature.trim();
        if (feature.isEmpty()) {
            return "Feature name is required.";
        }
        if (priority < 0) {
            return "Priority must be 0 or greater.";
        }
        // Presence must be null or one of VALID_PRESENCES; this catches an unknown value kept by
        // selectInitialPresence.
        if (presence != null && !VALID_PRESENCES.contains(presence)) {
            return "Invalid presence \"" + presence + "\". Choose include, exclude, skip, or (none).";
        }
        if (isFlowNode) {
            String option = resolveNodeId(rawConnectorOption, labelToId);
            String target = resolveNodeId(rawConnectorTarget, labelToId);
            // Exactly one side set is an error. For example, option Task_1 with a blank target
            // fails, while both blank passes.
            if ((option == null) != (target == null)) {
                return "Connector requires both an option and a target.";
            }
            // option or target may be null here when no connector is set.
            if (hasForbiddenOptionDelimiter(option)) {
                return "Connector option may only contain letters, digits, '.', '_', and '-' "
                        + "(no whitespace or special characters).";
            }
            if (hasForbiddenOptionDelimiter(target)) {
                return "Connector target may only contain letters, digits, '.', '_', and '-' "
                        + "(no whitespace or special characters).";
            }
            // The typed accepts value is checked too, because okPressed saves it even when Add was
            // not pressed.
            String pendingAcceptsId = resolveNodeId(pendingRawAccepts, labelToId);
            if (hasForbiddenOptionDelimiter(pendingAcceptsId)) {
                return "Accepts value may only contain letters, digits, '.', '_', and '-' "
                        + "(no whitespace or special characters; use Add for multiple entries).";
            }
            if (acceptedIds != null) {
                for (String existing : acceptedIds) {
                    if (hasForbiddenOptionDelimiter(existing)) {
                        return "Accepts value \"" + existing + "\" may only contain letters, digits, '.', '_', and '-' "
                                + "(no whitespace or special characters).";
                    }
                }
            }
            // Typed-but-not-added accepts text counts toward the at-least-one requirement,
            // matching what okPressed saves.
            List<String> accepts = mergeAccepts(acceptedIds, pendingRawAccepts, labelToId);
            if (presence == null && option == null && target == null && accepts.isEmpty()) {
                return "Specify at least one of presence, connector, or accepts.";
            }
        } else if (presence == null) {
            return "Presence is required for Group rules.";
        }
        return null;
    }

    private String computeWarning(String feature, String presence) {
        // Checks run in order and only the first match is shown, so the start/end warning hides
        // any feature warning.
        if (isStartOrEnd && ("exclude".equals(presence) || "skip".equals(presence))) {
            return "Start and end events cannot be excluded or skipped on their own; "
                    + "map the enclosing process fragment (Group) or SubProcess instead.";
        }
        // Feature checks run only when a model is loaded; otherwise no feature is flagged.
        if (featureResolution != null && featureResolution.hasLoadedModel()) {
            if (featureResolution.abstractFeatures().contains(feature)) {
                return "\"" + feature + "\" is an abstract feature in model.uvl; "
                        + "only concrete features match during derivation.";
            }
            if (!featureResolution.concreteFeatures().contains(feature)) {
                return "\"" + feature + "\" is not a known concrete feature in the active model.uvl.";
            }
        }
        if (isFlowNode) {
            String targetId = resolveConnectorTargetId();
            // A typed target outside the same-pool nodes gives a warning, not an error, so it can
            // still be saved.
            if (targetId != null && !siblingNodeIds.contains(targetId)) {
                return "Connector target \"" + targetId
                        + "\" is not a sibling flow node in the same process/subprocess.";
            }
        }
        return null;
    }

    /**
     * Later options with the same id replace earlier labels; null input gives an empty mutable
     * map.
     */
    static Map<String, String> buildNodeIdToLabelMap(List<FlowNodeOption> options) {
        Map<String, String> map = new LinkedHashMap<>();
        if (options == null) {
            return map;
        }
        for (FlowNodeOption option : options) {
            map.put(option.id(), option.displayLabel());
        }
        return map;
    }

    /** Ordered connector-option combo items: blank, current element, then extension-defined options. */
    static List<String> buildConnectorOptionItems(FlowNodeOption selfOption, List<String> definedOptionIds,
            Map<String, String> idToLabel) {
        // seenIds keeps this element from appearing again among the defined ids. For example, self
        // Task_1 with defined [Task_1, " Task_1 ", Opt_A] gives blank, Task_1's label, then Opt_A.
        Set<String> seenIds = new LinkedHashSet<>();
        List<String> items = new ArrayList<>();
        items.add("");
        // A self option with a blank id is left out, so the list then starts with blank and the
        // defined ids.
        if (selfOption != null && trimToNull(selfOption.id()) != null) {
            seenIds.add(selfOption.id());
            items.add(selfOption.displayLabel());
        }
        if (definedOptionIds != null) {
            for (String rawId : definedOptionIds) {
                String optionId = trimToNull(rawId);
                if (optionId == null || !seenIds.add(optionId)) {
                    continue;
                }
                items.add(displayLabel(optionId, idToLabel));
            }
        }
        // Immutable, so callers cannot change the list they get back.
        return List.copyOf(items);
    }

    /** Ordered accepts-combo items: pick-list only; custom IDs are typed, not listed. */
    static List<String> buildAcceptsOptionItems(List<String> definedOptionIds,
            List<FlowNodeOption> samePoolTargets, List<String> alreadyAcceptedIds, String selfElementId,
            Map<String, String> idToLabel) {
        // Ids already accepted and this element are never offered, so Add cannot create duplicates
        // or refer to the element itself.
        Set<String> excluded = new LinkedHashSet<>();
        if (alreadyAcceptedIds != null) {
            excluded.addAll(alreadyAcceptedIds);
        }
        String normalizedSelfId = trimToNull(selfElementId);
        if (normalizedSelfId != null) {
            excluded.add(normalizedSelfId);
        }
        Set<String> seenIds = new LinkedHashSet<>();
        List<String> items = new ArrayList<>();
        items.add(""); // blank first option
        // Defined options come first; a same-pool node whose id is also defined appears once, at
        // its defined-option position.
        if (definedOptionIds != null) {
            for (String rawId : definedOptionIds) {
                String optionId = trimToNull(rawId);
                if (optionId == null || excluded.contains(optionId) || !seenIds.add(optionId)) {
                    continue;
                }
                items.add(displayLabel(optionId, idToLabel));
            }
        }
        if (samePoolTargets != null) {
            for (FlowNodeOption node : samePoolTargets) {
                // Node ids are not trimmed here, unlike defined ids, so they are matched exactly
                // as given.
                if (excluded.contains(node.id()) || !seenIds.add(node.id())) {
                    continue;
                }
                items.add(node.displayLabel());
            }
        }
        return List.copyOf(items);
    }

    /** Resolves a combo-selected label or raw typed value back to the canonical node id. */
    static String resolveNodeId(String rawText, Map<String, String> labelToId) {
        String trimmed = trimToNull(rawText);
        if (trimmed == null) {
            return null;
        }
        // A known label maps to its id; anything else comes back trimmed, so a typed new id passes
        // through unchanged.
        return labelToId == null ? trimmed : labelToId.getOrDefault(trimmed, trimmed);
    }

    /** Human-readable label for an id, falling back to the raw id. */
    static String displayLabel(String id, Map<String, String> idToLabel) {
        if (id == null) {
            return "";
        }
        // Unknown ids are shown as themselves; a null id shows as empty text.
        return idToLabel == null ? id : idToLabel.getOrDefault(id, id);
    }

    /** Merges the accepts list with any pending typed id not yet added via the Add button. */
    static List<String> mergeAccepts(List<String> selectedAccepts, String pendingRawInput,
            Map<String, String> labelToId) {
        // Trims and drops blank or repeated entries, then appends the pending id once. For
        // example, [A, " A ", B] with pending "C" gives [A, B, C].
        List<String> merged = new ArrayList<>();
        if (selectedAccepts != null) {
            for (String item : selectedAccepts) {
                String trimmed = trimToNull(item);
                if (trimmed != null && !merged.contains(trimmed)) {
                    merged.add(trimmed);
                }
            }
        }
        String pendingId = resolveNodeId(pendingRawInput, labelToId);
        if (pendingId != null && !merged.contains(pendingId)) {
            merged.add(pendingId);
        }
        return List.copyOf(merged);
    }

    /** Formats a connector as "option -> target", omitting the option when it is the element itself. */
    static String formatConnectorSummary(BpmnVpRule rule, String elementId, Map<String, String> idToLabel) {
        // Empty text when there is no rule or the rule reports no connector.
        if (rule == null || !rule.hasConnector()) {
            return "";
        }
        // A missing side shows as "?", so a half-set connector stays visible instead of
        // disappearing.
        String target = rule.connectorTarget() == null ? "?" : displayLabel(rule.connectorTarget(), idToLabel);
        String option = rule.connectorOption();
        String normalizedElementId = trimToNull(elementId);
        // When the option is the element itself only the target is shown. For example, option
        // Task_1 on element Task_1 with an unlabelled target Task_2 gives "-> Task_2".
        if (option != null && option.equals(normalizedElementId)) {
            return "-> " + target;
        }
        String optionLabel = option == null ? "?" : displayLabel(option, idToLabel);
        return optionLabel + " -> " + target;
    }

    /**
     * Shows accepted ids as labels, comma-separated, in the rule's order; empty text when there
     * are none.
     */
    static String formatAcceptsSummary(BpmnVpRule rule, Map<String, String> idToLabel) {
        if (rule == null || rule.accepts().isEmpty()) {
            return "";
        }
        List<String> labels = new ArrayList<>(rule.accepts().size());
        for (String id : rule.accepts()) {
            labels.add(displayLabel(id, idToLabel));
        }
        return String.join(", ", labels);
    }

    private void setValidationError(String message) {
        setErrorMessage(message);
        setOkEnabled(false);
    }

    private void setOkEnabled(boolean enabled) {
        // The OK button is null until the button bar exists, so this does nothing if called
        // earlier.
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null && !ok.isDisposed()) {
            ok.setEnabled(enabled);
        }
    }

    private String defaultMessage() {
        // Uses the element's model class name as the type shown to the user.
        String type = element.eClass().getName();
        String name = element instanceof FlowElement flowElement ? trimToNull(flowElement.getName()) : null;
        String id = trimToNull(element.getId());
        // Falls back from name and id, to id only, to type only.
        if (name != null && id != null) {
            return "Configure variability rule for " + type + " \"" + name + "\" (" + id + ").";
        }
        if (id != null) {
            return "Configure variability rule for " + type + " (" + id + ").";
        }
        return "Configure variability rule for " + type + ".";
    }

    /**
     * Treats null, empty and whitespace-only text alike, so the caller only has to test for null.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
