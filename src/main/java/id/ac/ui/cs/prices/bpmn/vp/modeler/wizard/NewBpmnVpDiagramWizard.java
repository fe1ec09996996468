/*
 * Eclipse new-resource wizard that gathers its choices from a single page and, on Finish, runs two
 * separate container operations. The first, a WorkspaceModifyOperation, creates src/bpmnvp, binds
 * the chosen FeatureIDE project to the BPMN-VP project and writes each planned mapping JSON file.
 * The second asks BPMN2DiagramCreator to create the empty diagram in that folder. If the second
 * operation fails or is interrupted, the mapping files written by the first are deleted; on
 * success the new diagram is selected and revealed. init must run before addPages so the page
 * receives the project taken from the selection.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.wizard;

import id.ac.ui.cs.prices.bpmn.vp.modeler.Activator;
import id.ac.ui.cs.prices.bpmn.vp.modeler.featureide.WorkspaceFeatureModelProvider;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.bpmn2.modeler.core.preferences.Bpmn2Preferences;
import org.eclipse.bpmn2.modeler.core.runtime.TargetRuntime;
import org.eclipse.bpmn2.modeler.core.utils.ModelUtil;
import org.eclipse.bpmn2.modeler.ui.wizards.BPMN2DiagramCreator;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * "New BPMN-VP Diagram" — creates an empty BPMN-VP diagram under {@code src/bpmnvp/}
 * and generates one {@code feature_to_bpmnvp} JSON stub per selected concrete feature.
 * No BPMN nodes are copied.
 */
public class NewBpmnVpDiagramWizard extends Wizard implements INewWizard {

    /**
     * java.util.logging output, used for the namespace fallback, for failures and for cleanup
     * problems.
     */
    private static final Logger LOGGER =
            Logger.getLogger(NewBpmnVpDiagramWizard.class.getName());

    private static final String WIZARD_TITLE = "New BPMN-VP Diagram";

    /**
     * Stays null if init was never called; performFinish checks for that before revealing the
     * file.
     */
    private IWorkbench workbench;
    /**
     * Project of the first selected element, or null, passed to the page as its starting choice.
     */
    private IProject initialProject;
    private NewBpmnVpDiagramWizardPage mainPage;

    public NewBpmnVpDiagramWizard() {
        setWindowTitle(WIZARD_TITLE);
        // Needed because performFinish runs both operations through getContainer().run.
        setNeedsProgressMonitor(true);
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.workbench = workbench;
        this.initialProject = projectFromSelection(selection);
    }

    @Override
    public void addPages() {
        super.addPages();
        mainPage = new NewBpmnVpDiagramWizardPage(initialProject);
        addPage(mainPage);
    }

    @Override
    public boolean performFinish() {
        // All page values are read here, before either operation is forked off the UI thread, and
        // captured as finals for the runnables.
        final IProject bpmnProject = mainPage.getSelectedBpmnProject();
        final IProject featureIdeProject = mainPage.getSelectedFeatureIdeProject();
        final String bpmnFileName = mainPage.getNormalizedBpmnFileName();
        final ModelUtil.Bpmn2DiagramType diagramType = mainPage.getSelectedDiagramType();
        final List<BpmnVpDiagramScaffold.PlannedMapping> plannedMappings = mainPage.getPlannedMappings();

        // Filled by the first operation, so that a failed mapping or diagram creation can delete
        // exactly the mapping files that were written.
        final List<IFile> createdMappingFiles = new ArrayList<>();

        WorkspaceModifyOperation scaffoldOperation = new WorkspaceModifyOperation() {
            @Override
            protected void execute(IProgressMonitor monitor) throws CoreException {
                // One unit for the folder, one for the project binding and one per mapping; three
                // mappings give 5 units.
                int totalWork = 2 + plannedMappings.size();
                SubMonitor subMonitor =
                        SubMonitor.convert(monitor, "Scaffolding BPMN-VP resources", totalWork);

                // 1) Ensure the BPMN-VP folder and bind the FeatureIDE project.
                IFolder bpmnvpFolder = bpmnProject.getFolder(BpmnVpDiagramScaffold.BPMNVP_FOLDER);
                ensureFolder(bpmnvpFolder, subMonitor.split(1));
                WorkspaceFeatureModelProvider.getInstance()
                        .bindProject(bpmnProject, featureIdeProject);
                subMonitor.worked(1);

                // 2) Write mapping stubs.
                if (!plannedMappings.isEmpty()) {
                    IFolder mappingFolder = bpmnProject.getFolder(BpmnVpDiagramScaffold.MAPPING_FOLDER);
                    // Passes a null monitor, so creating the mapping folder is not counted in the
                    // progress.
                    ensureFolder(mappingFolder, null);
                    for (BpmnVpDiagramScaffold.PlannedMapping mapping : plannedMappings) {
                        IFile mappingFile = mappingFolder.getFile(mapping.fileName());
                        byte[] bytes = mapping.jsonContent().getBytes(StandardCharsets.UTF_8);
                        // force is false; create throws CoreException if the file already exists,
                        // which stops the remaining mappings.
                        mappingFile.create(new ByteArrayInputStream(bytes), false,
                                subMonitor.split(1));
                        createdMappingFiles.add(mappingFile);
                    }
                }
            }
        };

        try {
            // Forked and not cancelable.
            getContainer().run(true, false, scaffoldOperation);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when the exception was caught.
            Thread.currentThread().interrupt();
            return false;
        } catch (InvocationTargetException ex) {
            cleanupCreatedMappings(createdMappingFiles);
            reportFailure(bpmnFileName, ex);
            return false;
        }

        // 3) Create the actual empty .bpmn2 outside the WorkspaceModifyOperation.
        IRunnableWithProgress createDiagramOperation = monitor -> {
            try {
                IFolder bpmnvpFolder = bpmnProject.getFolder(BpmnVpDiagramScaffold.BPMNVP_FOLDER);
                // Produces a path such as /Project/src/bpmnvp/Order.bpmn2; passing true to
                // createPlatformResourceURI percent-encodes it.
                IPath fullPath = bpmnvpFolder.getFullPath().append(bpmnFileName);
                URI modelUri = URI.createPlatformResourceURI(fullPath.toString(), true);
                String targetNamespace = resolveTargetNamespace(bpmnProject, diagramType);
                BPMN2DiagramCreator.createDiagram(modelUri, diagramType, targetNamespace);
            } catch (CoreException ex) {
                // Wrapping lets a CoreException reach the InvocationTargetException handler below.
                throw new InvocationTargetException(ex);
            } finally {
                monitor.done();
            }
        };

        try {
            getContainer().run(true, false, createDiagramOperation);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Only the mapping files are removed; the folders and the project binding made by the
            // first operation stay.
            cleanupCreatedMappings(createdMappingFiles);
            return false;
        } catch (InvocationTargetException ex) {
            cleanupCreatedMappings(createdMappingFiles);
            reportFailure(bpmnFileName, ex);
            return false;
        }

        IFile bpmnFile = bpmnProject.getFolder(BpmnVpDiagramScaffold.BPMNVP_FOLDER)
                .getFile(bpmnFileName);
        IWorkbenchWindow window = workbench == null ? null : workbench.getActiveWorkbenchWindow();
        // Reveals the file only when a window is available and the file really exists.
        if (window != null && bpmnFile.exists()) {
            BasicNewResourceWizard.selectAndReveal(bpmnFile, window);
        }
        return true;
    }

    private static String resolveTargetNamespace(
            IProject project, ModelUtil.Bpmn2DiagramType diagramType) {
        try {
            // Prefers the namespace from the project's target runtime extension; a null or blank
            // answer, or any RuntimeException, leads to the fallback.
            TargetRuntime runtime = Bpmn2Preferences.getInstance(project).getRuntime();
            if (runtime != null && runtime.getRuntimeExtension() != null) {
                String namespace = runtime.getRuntimeExtension().getTargetNamespace(diagramType);
                if (namespace != null && !namespace.isBlank()) {
                    return namespace;
                }
            }
        } catch (RuntimeException ex) {
            LOGGER.log(Level.FINE, "Falling back to default BPMN target namespace", ex);
        }
        // The fallback suffix is built from the diagram type's toString.
        return BpmnVpDiagramScaffold.fallbackTargetNamespace(diagramType.toString());
    }

    /**
     * Creates missing parent folders first, recursively; the recursion stops at the project, since
     * a project is not an IFolder. Two work units: one for the parent, one for this folder.
     */
    private static void ensureFolder(IFolder folder, IProgressMonitor monitor)
            throws CoreException {
        if (folder.exists()) {
            return;
        }
        SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
        IContainer parent = folder.getParent();
        if (parent instanceof IFolder parentFolder && !parentFolder.exists()) {
            ensureFolder(parentFolder, subMonitor.split(1));
        } else {
            subMonitor.worked(1);
        }
        folder.create(false, true, subMonitor.split(1));
    }

    private static void cleanupCreatedMappings(List<IFile> createdMappingFiles) {
        // Deletes with force; a failure is logged and the next file is still tried.
        for (IFile file : createdMappingFiles) {
            try {
                if (file.exists()) {
                    file.delete(true, null);
                }
            } catch (CoreException ex) {
                LOGGER.log(Level.WARNING,
                        "Failed to clean up mapping file " + file.getFullPath(), ex);
            }
        }
    }

    private void reportFailure(String bpmnFileName, InvocationTargetException ex) {
        // Reports the wrapped cause when there is one, otherwise the wrapper itself.
        Throwable target = ex.getTargetException() != null ? ex.getTargetException() : ex;
        String logMessage = "Failed to create BPMN-VP diagram " + bpmnFileName;
        LOGGER.log(Level.SEVERE, logMessage, target);

        // Activator.getDefault can return null, in which case the failure goes only to the
        // java.util.logging logger.
        Activator plugin = Activator.getDefault();
        if (plugin != null) {
            plugin.getLog().log(Status.error(logMessage, target));
        }

        // Shows the exception message, or the exception's simple class name when the message is
        // missing or blank.
        String detail = target.getMessage() != null && !target.getMessage().isBlank()
                ? target.getMessage() : target.getClass().getSimpleName();
        MessageDialog.openError(getShell(), WIZARD_TITLE,
                "Could not create BPMN-VP diagram \"" + bpmnFileName + "\":\n" + detail);
    }

    private static IProject projectFromSelection(IStructuredSelection selection) {
        // Returns null for an empty selection or when the first element does not adapt to
        // IResource.
        if (selection == null || selection.isEmpty()) {
            return null;
        }
        IResource resource = Adapters.adapt(selection.getFirstElement(), IResource.class);
        return resource == null ? null : resource.getProject();
    }
}
