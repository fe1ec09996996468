/*
 * Checks that the runtime starts this plug-in's bundle from its manifest, and that the activator's
 * static instance and context appear when the bundle starts and clear when it stops.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import id.ac.ui.cs.prices.bpmn.vp.modeler.example.EclipseRuntime;
import id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class ActivatorTest {

    @Test
    void runtimeStartsAndStopsTheBundleFromItsManifest() throws Exception {
        HostFixture.start();
        Bundle bundle = EclipseRuntime.bundle(Activator.PLUGIN_ID);
        assertEquals(Bundle.ACTIVE, bundle.getState());
        assertSame(bundle, Activator.getDefault().getBundle());
        assertSame(bundle, Activator.getContext().getBundle());

        // Stopping must clear both statics; starting the same bundle again must bring back an
        // instance bound to it.
        bundle.stop();
        assertNull(Activator.getDefault());
        assertNull(Activator.getContext());
        bundle.start();
        assertSame(bundle, Activator.getDefault().getBundle());
    }
}
