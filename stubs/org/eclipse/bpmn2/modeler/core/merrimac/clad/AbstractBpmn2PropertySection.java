/*
 * Stand-in for BPMN2 Modeler's property section base, the host program that no registry serves;
 * written from the callers in this project. It sits on the real tabbed-properties section: a host
 * calls createControls and setInput as the tabbed property framework does, and the section builds
 * its root composite once and hands it the business object of each selection.
 */
package org.eclipse.bpmn2.modeler.core.merrimac.clad;

import org.eclipse.bpmn2.modeler.core.utils.BusinessObjectUtil;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public abstract class AbstractBpmn2PropertySection extends AbstractPropertySection {

    private Composite parent;
    private AbstractDetailComposite sectionRoot;

    /** The root composite of this section, built in the composite that createControls was given. */
    protected abstract AbstractDetailComposite createSectionRoot();

    /** A root composite for a host without a property section. */
    public abstract AbstractDetailComposite createSectionRoot(Composite parent, int style);

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage page) {
        super.createControls(parent, page);
        this.parent = parent;
    }

    Composite getParent() {
        return parent;
    }

    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
        super.setInput(part, selection);
        if (sectionRoot == null || sectionRoot.isDisposed()) {
            sectionRoot = createSectionRoot();
        }
        sectionRoot.setBusinessObject(getBusinessObjectForSelection(selection));
    }

    public EObject getBusinessObjectForSelection(ISelection selection) {
        return BusinessObjectUtil.getBusinessObjectForSelection(selection);
    }

    /** Whether the tab shows for the selection: only when it has a business object. */
    public boolean appliesTo(IWorkbenchPart part, ISelection selection) {
        return getBusinessObjectForSelection(selection) != null;
    }

    @Override
    public void refresh() {
        if (sectionRoot != null && !sectionRoot.isDisposed()) {
            sectionRoot.refresh();
        }
    }

    /** Reflows the section after its contents changed size. */
    public void layout() {
        if (parent != null && !parent.isDisposed()) {
            parent.layout(true, true);
        }
    }

    @Override
    public void dispose() {
        if (sectionRoot != null) {
            sectionRoot.dispose();
        }
        super.dispose();
    }
}
