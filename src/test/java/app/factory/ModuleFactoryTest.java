/*
 * Checks that ModuleFactory is a single shared instance whose zzb returns a new Module on every
 * call, distinct also from one made by createModule.
 */
package app.factory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ModuleFactoryTest {

    @Test
    public void singleFactoryGivesFreshModules() {
        ModuleFactory factory = ModuleFactory.getInstance();
        assertSame(factory, ModuleFactory.getInstance());
        Module module = factory.zzb();
        assertNotNull(module);
        assertNotSame(module, factory.zzb());
        assertNotSame(module, ModuleFactory.createModule());
    }
}
