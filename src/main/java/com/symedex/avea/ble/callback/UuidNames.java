/*
 * Holds two fixed maps from UUID strings to display names, one for services and one for
 * characteristics, filled once by the static initializer. The two getters only read the maps, so
 * they stay as loaded for the life of the process.
 */
package com.symedex.avea.ble.callback;

import java.util.HashMap;
import java.util.Map;

/**
 * Readable names of the lamp's services and characteristics for log text, looked up by lower-case
 * UUID string. An unknown UUID is named by itself.
 */
final class UuidNames {

    private static final Map<String, String> services = new HashMap<>();
    private static final Map<String, String> characteristics = new HashMap<>();

    static {
        services.put("49b89f83-d6c1-45c8-b2c0-3c75ac966ee4", "Control Service");
        services.put("7dfd374b-b4a9-4ad0-a09b-cbc4d05f8e1b", "Write Service");
        services.put("2b9464b9-2064-4355-ac1c-8e5fe7e0d240", "Read Service");
        services.put("fddb759e-4000-4e80-9f49-124caf9b815e", "Notify Service");

        characteristics.put("6c05a318-fadb-48e9-9b9d-373fd0a13d8f", "Control Characteristic");
        characteristics.put("b4e656dd-d4eb-49ee-a418-649ec72970e0", "Write Characteristic");
        characteristics.put("33c61bf3-4ea6-41b4-8245-798acc345ee3", "Read Characteristic");
        characteristics.put("ed5bb68e-0f6b-4e5d-846f-b5d56311f90c", "Notify Characteristic");
        characteristics.put("02731d42-4c5b-4759-bb12-d5b1f73362b3", "Secondary Characteristic");
    }

    private UuidNames() {
    }

    /**
     * A null uuid finds no entry and comes back as null.
     */
    static String getServiceName(String uuid) {
        String name = services.get(uuid);
        return name != null ? name : uuid;
    }

    /**
     * Matching is exact string equality, so the upper-case form
     * "6C05A318-FADB-48E9-9B9D-373FD0A13D8F" finds no entry and is returned unchanged.
     */
    static String getCharacteristicName(String uuid) {
        String name = characteristics.get(uuid);
        return name != null ? name : uuid;
    }
}
