package com.altania.e1.Impressora.Utilidades;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.altania.e1.Impressora.Config.dsImpressora;

import java.util.Map;

public final class Utilidades {

    /**
     * @return Informações do modelo, ou null se não for suportado
     */
    public static dsImpressora.infoHW getPrinterInfo(String modelo) {
        return (modelo == null) ? null : dsImpressora.MODELOS.get(modelo);
    }

    /**
     * @return Modelo suportado com o VID/PID do dispositivo, ou null
     */
    public static String isAltaniaPrinter(UsbDevice dev) {
        if (dev == null)
            return null;
        for (Map.Entry<String, dsImpressora.infoHW> modelo : dsImpressora.MODELOS.entrySet()) {
            if (dev.getVendorId() == modelo.getValue().VID && dev.getProductId() == modelo.getValue().PID)
                return modelo.getKey();
        }
        return null;
    }

    /**
     * @return true se o dispositivo tem uma interface da classe impressora (7)
     */
    public static boolean isPrinter(UsbDevice dev) {
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            if (dev.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)
                return true;
        }
        return false;
    }

    /**
     * @return true se o dispositivo é do modelo informado
     */
    public static boolean isCurrentPrinter(UsbDevice dev, String modelo) {
        dsImpressora.infoHW info = getPrinterInfo(modelo);
        return info != null && dev != null && dev.getVendorId() == info.VID && dev.getProductId() == info.PID;
    }
}
