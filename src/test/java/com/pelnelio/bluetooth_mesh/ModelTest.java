/*
 * Checks Model's static table: getModelById finds built-in SIG models and gives null for unknown
 * ids. addNewModel registers an id only the first time and never replaces an existing entry,
 * whether that entry is built in or was added earlier.
 */
package com.pelnelio.bluetooth_mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ModelTest {

    @Test
    public void knowsSigModelsAndRegistersNewOnesOnce() {
        assertEquals("Generic OnOff Server", Model.getModelById(0x1000).name());
        assertEquals(0x1311, Model.getModelById(0x1311).id());
        // A vendor id not registered yet.
        assertNull(Model.getModelById(0x0A0B1234));

        Model.addNewModel(false, 0x0A0B1234, "Vendor Dimmer");
        Model.addNewModel(true, 0x0A0B1234, "Other");
        Model.addNewModel(false, 0x1000, "Replacement");
        assertEquals("Vendor Dimmer", Model.getModelById(0x0A0B1234).name());
        assertFalse(Model.getModelById(0x0A0B1234).isSigModel());
        assertEquals("Generic OnOff Server", Model.getModelById(0x1000).name());
    }
}
