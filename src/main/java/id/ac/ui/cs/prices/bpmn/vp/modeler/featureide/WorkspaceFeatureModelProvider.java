/*
 * Finds the workspace project that supplies the model.uvl feature model for a BPMN project, and
 * loads that model. resolve lists the open projects that contain model.uvl and picks one in this
 * order: the saved binding, the BPMN project itself, then the only candidate. It then reads the
 * chosen file through a cache keyed by normalized path. bindProject writes the binding that
 * findSavedBinding later reads. One shared instance holds the cache and the fallback name, so
 * every caller sees the same state.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.featureide;

import id.ac.ui.cs.prices.bpmn.vp.modeler.Activator;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide.FeatureModel;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide.UvlModelReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

public final class WorkspaceFeatureModelProvider {

    public static final String MODEL_FILE = "model.uvl";
    /**
     * Only the bound project's name is stored under this key, so the binding stops matching once
     * that project is renamed, closed or loses its model.uvl.
     */
    static final QualifiedName BOUND_FEATURE_PROJECT_KEY =
            new QualifiedName(Activator.PLUGIN_ID, "featureIdeProject");

    private static final Logger LOGGER = Logger.getLogger(WorkspaceFeatureModelProvider.class.getName());
    private static final WorkspaceFeatureModelProvider INSTANCE = new WorkspaceFeatureModelProvider();

    private final UvlModelReader reader = new UvlModelReader();
    /**
     * Entries are removed only by clearCache. Keying by the absolute normalized path makes
     * different spellings of one file share a single entry.
     */
    private final Map<Path, CachedModel> cache = new ConcurrentHashMap<>();
    /**
     * Written by bindProject and read by findSavedBinding when there is no open BPMN project; one
     * in-memory value serves all such cases.
     */
    private volatile String fallbackProjectName;

    public static WorkspaceFeatureModelProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null for a null object or for one not contained in a resource; otherwise it
     * delegates to the resource overload.
     */
    public IProject projectFor(EObject eObject) {
        return eObject == null || eObject.eResource() == null
                ? null
                : projectFor(eObject.eResource());
    }

    public IProject projectFor(Resource resource) {
        if (resource == null || resource.getURI() == null) {
            return null;
        }

        IWorkspaceRoot root = workspaceRoot();
        if (root == null) {
            return null;
        }

        URI emfUri = resource.getURI();
        // getFile only builds a handle, so the project is returned whether or not the file exists.
        if (emfUri.isPlatformResource()) {
            String resourcePath = emfUri.toPlatformString(true);
            if (resourcePath != null) {
                IFile file = root.getFile(new org.eclipse.core.runtime.Path(resourcePath));
                return file.getProject();
            }
        }

        // File URIs are matched against workspace locations. If several workspace files share the
        // location, the first match decides the project; if none match, the result is null.
        if (emfUri.isFile()) {
            String fileString = emfUri.toFileString();
            if (fileString != null) {
                java.net.URI locationUri = Path.of(fileString).toUri();
                IFile[] files = root.findFilesForLocationURI(locationUri);
                if (files.length > 0) {
                    return files[0].getProject();
                }
            }
        }

        return null;
    }

    public List<IProject> discoverFeatureIdeProjects() {
        IWorkspaceRoot root = workspaceRoot();
        if (root == null) {
            return List.of();
        }

        List<IProject> projects = new ArrayList<>();
        for (IProject project : root.getProjects()) {
            if (hasModelUvl(project)) {
                projects.add(project);
            }
        }
        return List.copyOf(projects);
    }

    public Resolution resolve(IProject bpmnProject) {
        List<IProject> available = discoverFeatureIdeProjects();
        // With no candidates, multipleUnbound stays false, so callers can tell "nothing to choose"
        // apart from "must choose one".
        if (available.isEmpty()) {
            return new Resolution(null, available, null, false, null);
        }

        // For example, with projects A and B both holding model.uvl and no binding, BPMN project A
        // resolves to itself. A BPMN project C without model.uvl gets a null active project and
        // multipleUnbound true.
        IProject active = findSavedBinding(bpmnProject, available);
        if (active == null && bpmnProject != null && hasModelUvl(bpmnProject)) {
            active = bpmnProject;
        }

        if (active == null && available.size() == 1) {
            active = available.get(0);
        }
        if (active == null) {
            return new Resolution(null, available, null, true, null);
        }

        IFile modelFile = active.getFile(MODEL_FILE);
        // A null location means the file has no local path to read, so this is reported as an
        // error instead of being read.
        IPath location = modelFile.getLocation();
        if (location == null) {
            return new Resolution(active, available, null, false,
                    "Cannot locate " + active.getName() + "/" + MODEL_FILE + " on disk.");
        }

        try {
            // Passing the workspace modification stamp makes the cache drop an entry when Eclipse
            // records a change, even if the file time did not move.
            FeatureModel model = readModel(location.toPath(), modelFile.getModificationStamp());
            return new Resolution(active, available, model, false, null);
        } catch (IOException ex) {
            String message = "Failed to read " + active.getName() + "/" + MODEL_FILE + ": " + ex.getMessage();
            LOGGER.log(Level.WARNING, message, ex);
            // The failure is always logged through java.util.logging, and also to the Eclipse log
            // while the plugin is active. It is then returned in the Resolution rather than
            // thrown.
            Activator plugin = Activator.getDefault();
            if (plugin != null) {
                plugin.getLog().log(Status.warning(message, ex));
            }
            return new Resolution(active, available, null, false, message);
        }
    }

    public void bindProject(IProject bpmnProject, IProject featureIdeProject) throws CoreException {
        String name = featureIdeProject == null ? null : featureIdeProject.getName();
        // With no open BPMN project, the binding is kept only in memory. A null featureIdeProject
        // stores null, which findSavedBinding treats as unbound.
        if (bpmnProject == null || !bpmnProject.isOpen()) {
            fallbackProjectName = name;
            return;
        }
        bpmnProject.setPersistentProperty(BOUND_FEATURE_PROJECT_KEY, name);
    }

    public FeatureModel readModel(Path uvlPath) throws IOException {
        // The stamp -1 only matches entries stored with -1. For example, after resolve caches
        // stamp 5, this call misses, re-reads the file and replaces the entry.
        return readModel(uvlPath, -1L);
    }

    FeatureModel readModel(Path uvlPath, long eclipseStamp) throws IOException {
        Path normalizedPath = uvlPath.toAbsolutePath().normalize();
        // This throws if the file is gone before the cache is consulted, so a deleted file never
        // yields a cached model.
        FileTime lastModified = Files.getLastModifiedTime(normalizedPath);
        CachedModel cached = cache.get(normalizedPath);
        // Reuse the cached model only while both the workspace stamp and the file time are unchanged.
        if (cached != null
                && cached.stamp() == eclipseStamp
                && cached.lastModified().equals(lastModified)) {
            return cached.model();
        }

        FeatureModel model = reader.read(normalizedPath);
        // Two threads that miss the cache at the same time both parse the file, and the later put
        // replaces the earlier entry.
        cache.put(normalizedPath, new CachedModel(eclipseStamp, lastModified, model));
        return model;
    }

    public void clearCache() {
        cache.clear();
    }

    private IProject findSavedBinding(IProject bpmnProject, List<IProject> available) {
        String savedName = null;
        if (bpmnProject != null && bpmnProject.isOpen()) {
            try {
                // On failure savedName stays null, so resolution falls through to the other rules
                // instead of failing.
                savedName = bpmnProject.getPersistentProperty(BOUND_FEATURE_PROJECT_KEY);
            } catch (CoreException ex) {
                String message = "Failed to read persisted FeatureIDE binding for project "
                        + bpmnProject.getName();
                LOGGER.log(Level.WARNING, message, ex);
                Activator plugin = Activator.getDefault();
                if (plugin != null) {
                    plugin.getLog().log(Status.warning(message, ex));
                }
            }
        } else {
            savedName = fallbackProjectName;
        }

        // Blank names count as unbound. A name missing from available also returns null, letting
        // resolve try its next rule.
        if (savedName == null || savedName.isBlank()) {
            return null;
        }
        for (IProject project : available) {
            if (savedName.equals(project.getName())) {
                return project;
            }
        }
        return null;
    }

    private static boolean hasModelUvl(IProject project) {
        return project != null && project.isOpen() && project.getFile(MODEL_FILE).exists();
    }

    private static IWorkspaceRoot workspaceRoot() {
        try {
            return ResourcesPlugin.getWorkspace().getRoot();
        } catch (IllegalStateException ex) {
            LOGGER.log(Level.FINE, "Eclipse workspace is not initialized; returning null workspace root", ex);
            return null;
        }
    }

    private record CachedModel(long stamp, FileTime lastModified, FeatureModel model) {
    }

    public record Resolution(
            IProject activeProject,
            List<IProject> availableProjects,
            FeatureModel featureModel,
            boolean multipleUnbound,
            String errorMessage) {

        /**
         * Returns an empty set when no model was loaded, so callers can use the result without a
         * null check.
         */
        public Set<String> concreteFeatures() {
            return featureModel == null ? Set.of() : featureModel.concreteFeatures();
        }

        public Set<String> abstractFeatures() {
            return featureModel == null ? Set.of() : featureModel.abstractFeatures();
        }

        public boolean hasLoadedModel() {
            return featureModel != null;
        }
    }
}
