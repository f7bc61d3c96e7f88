/*
 * loadPak reads res_0.pak afresh; readEntry gives bytes for arrays.bin, and both readers give null
 * for a name the pak lacks.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResourceLoaderTest {
    @Test
    public void missingEntryIsNull() {
        ResourceLoader.loadPak("/res_0.pak");
        assertNotNull(ResourceLoader.readEntry("arrays.bin"));
        assertNull(ResourceLoader.readEntry("no_such_entry"));
        assertNull(ResourceLoader.loadResource("no_such_entry"));
    }
}
