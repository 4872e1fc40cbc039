/*
 * Robolectric tests of ConUSB's USB printer connection: startup through the androidx.startup
 * provider, permission broadcasts, attach and detach, opening by model, writing and reading, and
 * the CH34x driver's baud-rate control writes. ShadowPrinterConnection supplies fake USB devices
 * and routes their transfers to a PrinterStandIn, whose received bytes, status and control writes
 * the tests check. Each test begins from static state cleared in setUp, drives the code with
 * start, broadcast and grant, and reads the result from Conexao, ConUSB and the latest toast.
 */
package com.altania.e1.Comunicacao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.altania.e1.Balanca.drivers.driverCH34x;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import stubs.PrinterStandIn;
import stubs.ShadowPrinterConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterConnection.class)
public class ConUSBTest {
    /**
     * A 3 in the fourth argument gives a device without a printer interface and false in the fifth
     * one without endpoints, as deniedPermissionAndUnusableDevicesOpenNothing shows.
     */
    private final UsbDevice printer = ShadowPrinterConnection.device("T80", 0x0416, 0x5012, 7, true);
    private final UsbDevice mouse = ShadowPrinterConnection.device("mouse", 0x046D, 0xC077, 3, true);
    private Application app;
    private UsbManager usb;
    private PrinterStandIn standIn;

    @Before
    public void setUp() throws Exception {
        // Static state outlives a test in Robolectric's sandbox: start each test as a new process
        reset(ConUSB.class, "initialized", false);
        // Clearing AppInitializer's instance makes the startup provider run its initializers again
        // in each test instead of reusing the previous test's.
        reset(AppInitializer.class, "sInstance", null);
        ConUSB.setModeloConectado(null);
        Conexao.cleanConnection(true);
        standIn = ShadowPrinterConnection.printer = new PrinterStandIn();
        // The connections the shadow opened; grantedPermissionOpensAndInitializesThePrinter checks
        // there is just one.
        ShadowPrinterConnection.open.clear();
        app = RuntimeEnvironment.getApplication();
        usb = app.getSystemService(UsbManager.class);
    }

    /**
     * Sets a private static field by reflection; the null receiver works only because the field is
     * static.
     */
    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The host's start: androidx.startup's provider reads the manifest and calls ConUSB.create */
    private void start(UsbDevice... attached) {
        for (UsbDevice device : attached)
            shadowOf(usb).addOrUpdateUsbDevice(device, true);
        // Creating the provider under this authority runs its onCreate, and with it ConUSB.create.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.altania.e1.androidx-startup");
    }

    private void broadcast(String action, UsbDevice device, boolean granted) {
        // setPackage makes the broadcast explicit to this app; the extras carry the device and the
        // permission result the way UsbManager sends them.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Receivers run on the main looper, so idling it delivers the broadcast before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grant(UsbDevice device, boolean granted) {
        broadcast("com.altania.e1.USB_PERMISSION", device, granted);
    }

    @Test
    public void startupAsksPermissionForTheAttachedPrinterOnce() {
        start(mouse, printer);
        assertEquals("T80", ConUSB.getModeloConectado());
        assertEquals("Dispositivo detectado: T80", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Conexao.getTipo());
        // After the startup run, another create returns null, so permission is not asked twice.
        assertNull(new ConUSB().create(app));
    }

    @Test
    public void grantedPermissionOpensAndInitializesThePrinter() {
        start(printer);
        grant(printer, true);
        assertEquals(1, Conexao.getTipo());
        assertEquals(1, Conexao.getTipoExterna());
        assertEquals("T80", Conexao.getParam1());
        // Opening sends ESC @ first, so the printer's received bytes begin with 1B 40.
        assertEquals("1B 40", PrinterStandIn.hex(standIn.received()));
        assertEquals("Conexão USB aberta com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowPrinterConnection.open.size()); // the printer's, and no other
    }

    @Test
    public void deniedPermissionAndUnusableDevicesOpenNothing() {
        UsbDevice noInterface = ShadowPrinterConnection.device("T58", 0x0416, 0x5011, 3, true);
        UsbDevice noEndpoints = ShadowPrinterConnection.device("T58b", 0x0416, 0x5011, 7, false);
        start(noInterface);
        grant(noInterface, false);
        assertEquals("Permissão negada", ShadowToast.getTextOfLatestToast());
        // Granting after a denial still checks the device, and one with no printer interface is
        // not opened.
        grant(noInterface, true);
        assertEquals("Dispositivo não tem interface de impressora", ShadowToast.getTextOfLatestToast());
        grant(noEndpoints, true);
        assertEquals("Dispositivo não tem endpoints para E/S", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Conexao.getTipo());
        assertEquals(0, standIn.received().length);
    }

    @Test
    public void attachOpensASupportedPrinterAndIgnoresOthers() {
        start();
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, mouse, false);
        assertEquals("Nenhum dispositivo conectado", ConUSB.getModeloConectado());
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, printer, false);
        assertEquals("T80", ConUSB.getModeloConectado());
        grant(printer, true);
        assertEquals(1, Conexao.getTipo());
    }

    @Test
    public void detachOfTheConnectedPrinterClosesIt() {
        start(printer);
        grant(printer, true);
        // Detaching another device leaves the printer open; only the connected one closes it.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, mouse, false);
        assertEquals(1, Conexao.getTipo());
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, printer, false);
        assertEquals(0, Conexao.getTipo());
        assertEquals(0, Conexao.getTipoExterna());
        assertEquals("Nenhum dispositivo conectado", ConUSB.getModeloConectado());
        // With the printer closed, escrever writes nothing and returns -1.
        assertEquals(-1, ConUSB.escrever(new byte[]{1}));
    }

    @Test
    public void abrirAutoOpensTheFirstSupportedPrinter() {
        start();
        ConUSB.AbrirAuto();
        assertEquals("Nenhuma impressora USB Altania encontrada", ShadowToast.getTextOfLatestToast());
        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        ConUSB.AbrirAuto();
        assertEquals("T80", ConUSB.getModeloConectado());
    }

    @Test
    public void abrirReportsUnknownAndMissingModels() {
        start(printer);
        // abrir gives -3 for a model it does not know, -21 for a known model that is not attached,
        // and 0 once it opens the attached one.
        assertEquals(-3, ConUSB.abrir("X9"));
        assertEquals(-21, ConUSB.abrir("T58"));
        assertEquals(0, ConUSB.abrir("T80"));
        assertEquals("T80", ConUSB.getModeloConectado());
    }

    @Test
    public void writesReachThePrinterAndRepliesAreKept() {
        start(printer);
        grant(printer, true);
        // escrever returns the count written: the 3 bytes of DLE EOT 1.
        assertEquals(3, ConUSB.escrever(new byte[]{0x10, 0x04, 0x01}));
        assertEquals(1, ConUSB.ler(false));
        assertArrayEquals(new byte[]{0x12}, Conexao.getPrtData());
        standIn.status = PrinterStandIn.PAPER_OUT;
        ConUSB.escrever(new byte[]{0x10, 0x04, 0x01});
        assertEquals(1, ConUSB.ler(true)); // 72, dropped
        assertEquals(-1, ConUSB.ler(false)); // nothing to read: the transfer timed out
        // The dropped reply left the kept one as it was.
        assertArrayEquals(new byte[]{0x12}, Conexao.getPrtData());
        ConUSB.fechar();
        assertEquals(-1, ConUSB.escrever(new byte[]{1}));
        // All the printer got: ESC @ from opening, then the two status queries; the write after
        // fechar never arrived.
        assertEquals("1B 40 10 04 01 10 04 01", PrinterStandIn.hex(standIn.received()));
    }

    @Test
    public void ch34xBaudRateWritesTheThreeRegisters() throws IOException {
        driverCH34x driver = new driverCH34x();
        driver.setBaudRate(mouse, usb.openDevice(mouse), 9600);
        driver.setBaudRate(mouse, usb.openDevice(mouse), 921600);
        List<int[]> writes = standIn.controls;
        // Each write is recorded in order as request type, request, register and value: 9600 takes
        // the first three writes, 921600 the next two.
        assertArrayEquals(new int[]{0x40, 0x9a, 0x1312, 0xB282}, writes.get(0));
        assertArrayEquals(new int[]{0x40, 0x9a, 0x0F2C, 0x0C}, writes.get(1));
        assertArrayEquals(new int[]{0x40, 0x9a, 0x2518, 0xC3}, writes.get(2));
        assertArrayEquals(new int[]{0x40, 0x9a, 0x1312, 0xF387}, writes.get(3));
        assertArrayEquals(new int[]{0x40, 0x9a, 0x0F2C, 0x00}, writes.get(4));
        // A rate the driver cannot set throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> driver.setBaudRate(mouse, usb.openDevice(mouse), 40));
        // A control transfer returning -1 makes setBaudRate throw an IOException with the message
        // checked below.
        standIn.controlResult = -1;
        IOException e = assertThrows(IOException.class, () -> driver.setBaudRate(mouse, usb.openDevice(mouse), 9600));
        assertEquals("Erro ao configurar baud rate CH34x. #1", e.getMessage());
    }
}
