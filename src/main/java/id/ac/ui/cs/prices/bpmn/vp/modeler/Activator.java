/*
 * Keeps the running plugin instance and its OSGi bundle context in static fields so other code can
 * reach them without holding a reference. start publishes both after the superclass has
 * initialised, and stop clears both before the superclass shuts down. The two getters only read
 * whatever is currently stored, so they return null before activation and after shutdown.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * ─── Activator ────────────────────────────────────────────────────────────────
 *
 * Plugin lifecycle manager for <b>bpmn.vp.modeler</b>.
 *
 * <h2>Plugin Identity</h2>
 * <ul>
 *   <li>Plugin ID  : {@value #PLUGIN_ID}</li>
 * </ul>
 *
 */
public class Activator extends AbstractUIPlugin {
	
	// ─────────────────────────────────────────────────────────────────────────────
    // Constants
    // ─────────────────────────────────────────────────────────────────────────────

    /** The identifier of this plugin. */
    public static final String PLUGIN_ID = "bpmn.vp.modeler"; //$NON-NLS-1$
	
	// ─────────────────────────────────────────────────────────────────────────────
    // Fields
    // ─────────────────────────────────────────────────────────────────────────────

    /** The OSGi bundle context, non-null while the plugin is active. */
    private static BundleContext context;
    /**
     * Set by start and cleared by stop, so it is non-null only while the plugin is active; callers
     * such as the feature model provider check getDefault for null before logging through it.
     */
    private static Activator      plugin;
    
    // ─────────────────────────────────────────────────────────────────────────────
    // Accessor
    // ─────────────────────────────────────────────────────────────────────────────
    
    /**
     * Returns the current OSGi bundle context.
     *
     * @return the bundle context, or {@code null} if the plugin has already stopped
     */
    public static BundleContext getContext() {
        return context;
    }
    
    // ─────────────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────────────────────────
    
    /**
     * Called by the Eclipse runtime when the plugin is activated.
     *
     * <p>The bundle context is stored in {@link #context} for later access via
     * {@link #getContext()}, and this instance becomes the default plugin.</p>
     *
     * @param bundleContext the OSGi context for this bundle
     * @throws Exception if any initialisation step fails
     */
    @Override
    public void start(BundleContext bundleContext) throws Exception {
        // The superclass start runs first so the instance is fully initialised before the static
        // fields expose it.
        super.start(bundleContext);
        context = bundleContext;
        plugin  = this;
    }
    
    /**
     * Called by the Eclipse runtime when the plugin is deactivated.
     *
     * <p>Clears {@link #context} and the default plugin instance.</p>
     *
     * @param bundleContext the OSGi context for this bundle
     * @throws Exception if any cleanup step fails
     */
    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        // The static references are cleared before the superclass stop, so getDefault stops
        // handing out a plugin that is shutting down.
        context = null;
        plugin  = null;
        super.stop(bundleContext);
    }

    /**
     * Returns the singleton plugin instance, or {@code null} if the plugin is
     * not yet started.
     *
     * @return the {@code Activator} instance, or {@code null}
     */
    public static Activator getDefault() {
        return plugin;
    }
    
    
}
