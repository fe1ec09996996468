/*
 * Stand-in for BPMN2 Modeler's detail composite base, the host program that no registry serves;
 * written from the callers in this project. Given a business object it clears the old bindings
 * and calls createBindings; it listens to the object's editing domain so that resourceSetChanged
 * follows every change, and stops listening when disposed. Its toolkit is the section's widget
 * factory, or its own for the parent/style constructor.
 */
package org.eclipse.bpmn2.modeler.core.merrimac.clad;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListener;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class AbstractDetailComposite extends Composite implements ResourceSetListener {

    protected FormToolkit toolkit;
    /** Null for the parent/style constructor. */
    protected AbstractBpmn2PropertySection propertySection;
    private TransactionalEditingDomain domain;

    public AbstractDetailComposite(AbstractBpmn2PropertySection section) {
        this(section.getParent(), SWT.NONE, section.getWidgetFactory(), section);
    }

    public AbstractDetailComposite(Composite parent, int style) {
        this(parent, style, new FormToolkit(parent.getDisplay()), null);
    }

    private AbstractDetailComposite(Composite parent, int style, FormToolkit toolkit,
            AbstractBpmn2PropertySection section) {
        super(parent, style);
        this.toolkit = toolkit;
        this.propertySection = section;
        toolkit.adapt(this);
        setLayout(new GridLayout(3, false));
    }

    public abstract void createBindings(EObject be);

    public void setBusinessObject(EObject object) {
        cleanBindings();
        listenTo(TransactionUtil.getEditingDomain(object));
        if (object != null) {
            createBindings(object);
        }
        layout(true, true);
    }

    protected void cleanBindings() {
        for (Control child : getChildren()) {
            child.dispose();
        }
    }

    public void refresh() {
    }

    @Override
    public void resourceSetChanged(ResourceSetChangeEvent event) {
    }

    /** The editor that the section shows properties for, or null. */
    public IEditorPart getDiagramEditor() {
        return propertySection != null && propertySection.getPart() instanceof IEditorPart editor ? editor : null;
    }

    @Override
    public void dispose() {
        listenTo(null);
        super.dispose();
    }

    private void listenTo(TransactionalEditingDomain newDomain) {
        if (domain != null) {
            domain.removeResourceSetListener(this);
        }
        domain = newDomain;
        if (domain != null) {
            domain.addResourceSetListener(this);
        }
    }
}
