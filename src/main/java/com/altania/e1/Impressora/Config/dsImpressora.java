/*
 * Maps each supported model name to its id and USB vendor and product ids. Utilidades looks up a
 * model by name, or finds the name whose ids match a device.
 */
package com.altania.e1.Impressora.Config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Modelos de impressora suportados, com a identificação USB de cada um
 */
public final class dsImpressora {

    public static final class infoHW {
        public final int id;
        public final int VID;
        public final int PID;

        public infoHW(int id, int VID, int PID) {
            this.id = id;
            this.VID = VID;
            this.PID = PID;
        }
    }

    public static final Map<String, infoHW> MODELOS;

    static {
        // Insertion order is kept, so a device is matched against T58, T80 and T80-S in that
        // order. The map is then wrapped so it cannot be modified.
        Map<String, infoHW> modelos = new LinkedHashMap<>();
        modelos.put("T58", new infoHW(1, 0x0416, 0x5011));
        modelos.put("T80", new infoHW(2, 0x0416, 0x5012));
        modelos.put("T80-S", new infoHW(3, 0x0483, 0x5743));
        MODELOS = Collections.unmodifiableMap(modelos);
    }
}
