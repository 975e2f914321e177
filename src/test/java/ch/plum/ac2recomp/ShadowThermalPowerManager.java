package ch.plum.ac2recomp;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.Executor;

/** Robolectric shadows only the one-argument thermal listener call;
 *  MainActivity registers with an executor. */
@Implements(PowerManager.class)
public class ShadowThermalPowerManager extends ShadowPowerManager {
    @Implementation
    protected void addThermalStatusListener(Executor executor,
            PowerManager.OnThermalStatusChangedListener listener) {
        addThermalStatusListener(listener);
    }
}
