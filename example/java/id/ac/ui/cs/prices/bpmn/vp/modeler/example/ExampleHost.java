/*
 * The example host: does the part of Eclipse and BPMN2 Modeler that this plug-in needs, and no
 * more. It boots the runtime with the workspace under target/, makes the given folders (by default
 * the sample projects beside it) open workspace projects, runs the workbench, then either
 *   wizard                     opens the "New BPMN-VP Diagram" wizard, created from this bundle's
 *                              plugin.xml registration, with the first project selected; or
 *   diagram PROJECT/PATH.bpmn2 opens that diagram with an editing domain: a list of its elements
 *                              stands for the editor's canvas, and selecting one shows the BPMN-VP
 *                              property section registered in plugin.xml, as the properties view
 *                              would; Save writes the file, Undo and Redo walk the command stack.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.bpmn2.BaseElement;
import org.eclipse.bpmn2.Bpmn2Package;
import org.eclipse.bpmn2.FlowElement;
import org.eclipse.bpmn2.modeler.core.merrimac.clad.AbstractBpmn2PropertySection;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public final class ExampleHost {

    public static final String WIZARD_ID = "bpmn.vp.modeler.wizard.newBpmnVpDiagram";
    public static final String SECTION_ID = "bpmn.vp.modeler.section";
    /** The contributor id under which plugin.xml registers the property tab. */
    public static final String PROPERTY_CONTRIBUTOR = "org.eclipse.bpmn2.modeler.ui.PropertyContributor";

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !List.of("wizard", "diagram").contains(args[0])
                || args[0].equals("diagram") && args.length < 2) {
            System.err.println("usage: wizard [FOLDER...] | diagram PROJECT/PATH.bpmn2 [FOLDER...]");
            System.exit(2);
        }
        boolean wizard = args[0].equals("wizard");
        List<Path> folders = new ArrayList<>();
        for (int i = wizard ? 1 : 2; i < args.length; i++) {
            folders.add(Path.of(args[i]));
        }
        if (folders.isEmpty()) {
            try (Stream<Path> samples = Files.list(Path.of("example", "projects"))) {
                folders.addAll(samples.filter(Files::isDirectory).sorted().toList());
            }
        }

        EclipseRuntime.start(Path.of("target", "example-runtime"));
        List<IProject> projects = new ArrayList<>();
        for (Path folder : folders) {
            projects.add(EclipseRuntime.openProject(folder));
        }
        Display display = PlatformUI.createDisplay();
        EclipseRuntime.runWorkbench(display, () -> {
            try {
                Shell shell = wizard
                        ? openWizard(new Shell(display), new StructuredSelection(projects.get(0))).getShell()
                        : new DiagramView(display, loadDiagram(args[1])).shell();
                shell.addDisposeListener(e -> PlatformUI.getWorkbench().close());
                shell.open();
            } catch (CoreException ex) {
                throw new IllegalStateException(ex);
            }
        });
        System.exit(0);
    }

    /** Creates the wizard from its plugin.xml registration and opens it, without blocking, in a dialog. */
    public static WizardDialog openWizard(Shell parent, IStructuredSelection selection) throws CoreException {
        INewWizard wizard = (INewWizard) EclipseRuntime
                .registration("org.eclipse.ui.newWizards", "id", WIZARD_ID)
                .createExecutableExtension("class");
        wizard.init(PlatformUI.getWorkbench(), selection);
        WizardDialog dialog = new WizardDialog(parent, wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        parent.addDisposeListener(e -> dialog.close());
        dialog.getShell().addDisposeListener(e -> parent.dispose());
        return dialog;
    }

    /** Loads a workspace diagram (PROJECT/PATH) into a resource set with an editing domain. */
    public static Resource loadDiagram(String workspacePath) {
        // Loading the metamodel registers it and its .bpmn2 resource factory, as its plug-in would.
        Bpmn2Package.eINSTANCE.getName();
        ResourceSetImpl resourceSet = new ResourceSetImpl();
        new TransactionalEditingDomain(resourceSet);
        return resourceSet.getResource(URI.createPlatformResourceURI(workspacePath, true), true);
    }

    /** The editor's part: the elements of a diagram beside the BPMN-VP property section. */
    public static final class DiagramView {
        private final Shell shell;
        private final Resource resource;
        private final List<BaseElement> elements = new ArrayList<>();
        private final org.eclipse.swt.widgets.List elementList;
        private final AbstractBpmn2PropertySection section;
        private final Label noTab;

        public DiagramView(Display display, Resource resource) throws CoreException {
            this.resource = resource;
            shell = new Shell(display);
            shell.setText(resource.getURI().toPlatformString(true) + " - BPMN-VP example host");
            shell.setSize(1100, 560);
            shell.setLayout(new GridLayout(1, false));

            SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
            sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            elementList = new org.eclipse.swt.widgets.List(sash, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
            resource.getAllContents().forEachRemaining(object -> {
                if (object instanceof BaseElement element) {
                    elements.add(element);
                    elementList.add(label(element));
                }
            });
            Composite properties = new Composite(sash, SWT.NONE);
            properties.setLayout(new GridLayout(1, false));
            noTab = new Label(properties, SWT.WRAP);
            noTab.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            Composite sectionParent = new Composite(properties, SWT.NONE);
            sectionParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            sectionParent.setLayout(new FillLayout());
            sash.setWeights(1, 3);

            section = (AbstractBpmn2PropertySection) EclipseRuntime
                    .registration("org.eclipse.ui.views.properties.tabbed.propertySections", "id", SECTION_ID)
                    .createExecutableExtension("class");
            TabbedPropertySheetWidgetFactory widgetFactory = new TabbedPropertySheetWidgetFactory();
            section.createControls(sectionParent, new TabbedPropertySheetPage(() -> PROPERTY_CONTRIBUTOR) {
                @Override
                public TabbedPropertySheetWidgetFactory getWidgetFactory() {
                    return widgetFactory;
                }
            });
            shell.addDisposeListener(e -> {
                section.dispose();
                widgetFactory.dispose();
            });
            elementList.addListener(SWT.Selection, e -> select(elementList.getSelectionIndex()));

            Composite buttons = new Composite(shell, SWT.NONE);
            buttons.setLayout(new FillLayout());
            button(buttons, "Save", () -> {
                try {
                    resource.save(null);
                } catch (java.io.IOException ex) {
                    noTab.setText("Save failed: " + ex.getMessage());
                }
            });
            button(buttons, "Undo", () -> domain().getCommandStack().undo());
            button(buttons, "Redo", () -> domain().getCommandStack().redo());
            select(-1);
        }

        public Shell shell() {
            return shell;
        }

        public List<BaseElement> elements() {
            return elements;
        }

        /** Selects the element as a click in the list would: the section shows only where it applies. */
        public void select(int index) {
            elementList.setSelection(index);
            StructuredSelection selection = index < 0 ? StructuredSelection.EMPTY : new StructuredSelection(elements.get(index));
            boolean applies = section.appliesTo(null, selection);
            section.setInput(null, applies ? selection : StructuredSelection.EMPTY);
            section.refresh();
            noTab.setText(applies ? "BPMN-VP" : index < 0 ? "Select an element."
                    : "The BPMN-VP tab does not apply to " + label(elements.get(index)) + ".");
            shell.layout(true, true);
        }

        private TransactionalEditingDomain domain() {
            return org.eclipse.emf.transaction.util.TransactionUtil.getEditingDomain(resource.getContents().get(0));
        }

        private static void button(Composite parent, String text, Runnable action) {
            Button button = new Button(parent, SWT.PUSH);
            button.setText(text);
            button.addListener(SWT.Selection, e -> action.run());
        }

        private static String label(EObject element) {
            String name = element instanceof FlowElement flow && flow.getName() != null ? " " + flow.getName() : "";
            return element.eClass().getName() + name + " (" + ((BaseElement) element).getId() + ")";
        }
    }
}
