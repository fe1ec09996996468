/*
 * Registers the BPMN-VP rule editor as a property section. It shows the section only for
 * selections whose business object BpmnVpExtensionAccess supports, and builds a
 * BpmnVpDetailComposite for either host style.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.ui;

import id.ac.ui.cs.prices.bpmn.vp.modeler.model.BpmnVpExtensionAccess;

import org.eclipse.bpmn2.modeler.core.merrimac.clad.AbstractBpmn2PropertySection;
import org.eclipse.bpmn2.modeler.core.merrimac.clad.AbstractDetailComposite;
import org.eclipse.bpmn2.modeler.core.utils.BusinessObjectUtil;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Property section hosting the BPMN-VP rule editor; {@link #appliesTo} narrows on the
 * resolved business object via {@link BpmnVpExtensionAccess#isSupportedElement}.
 */
public class BpmnVpPropertySection extends AbstractBpmn2PropertySection {

	@Override
	protected AbstractDetailComposite createSectionRoot() {
		// Section-hosted composite, sharing this section's toolkit.
		return new BpmnVpDetailComposite(this);
	}

	@Override
	public AbstractDetailComposite createSectionRoot(Composite parent, int style) {
		// Standalone composite, which owns and disposes its own toolkit.
		return new BpmnVpDetailComposite(parent, style);
	}

	@Override
	public EObject getBusinessObjectForSelection(ISelection selection) {
		EObject bo = BusinessObjectUtil.getBusinessObjectForSelection(selection);
		// Unsupported objects map to null, which the supported-element check in appliesTo then
		// rejects.
		return BpmnVpExtensionAccess.isSupportedElement(bo) ? bo : null;
	}

	@Override
	public boolean appliesTo(IWorkbenchPart part, ISelection selection) {
		if (!super.appliesTo(part, selection)) {
			return false;
		}
		return BpmnVpExtensionAccess.isSupportedElement(getBusinessObjectForSelection(selection));
	}

	/**
	 * Lets the section take the property view's extra vertical space.
	 */
	@Override
	public boolean shouldUseExtraSpace() {
		return true;
	}
}
