/*
 * Checks that the About page shows the app version, the connected reader's name and the firmware
 * the reader announced. A reader is connected to a BluConService through the shared connectReader
 * helper. Two notification packets are then passed into the service's GATT callback as if the
 * reader had sent them. Only after that is the main activity built and About chosen from the
 * navigation drawer, so the page opens on state the service already holds.
 */
package com.ralrobex.linkblucon.connect;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.service.BluConService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class AboutFragmentTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aboutShowsVersionReaderAndFirmware() {
        BluConService service = Robolectric.buildService(BluConService.class).create().get();
        // Names the device so the page has a name to show; the returned shadow gives direct access
        // to the app's GATT callback.
        ShadowBluetoothGatt gatt = HelpFragmentTest.connectReader(service, "BLU00042");
        BluetoothGattCharacteristic data = service.bluetoothGatt.getService(BluConService.BLUCON_SERVICE_UUID)
                .getCharacteristic(BluConService.DATA_CHARACTERISTIC_UUID);
        // The reader wakes up with firmware 1.2, then sends a reading of 90 mg/dL.
        for (byte[] packet : new byte[][]{{(byte) 0xcb, 0x01, (byte) 0xaa, 0x01, 0x02}, {(byte) 0x8b, (byte) 0xb0, 0x00, 0x5a, 0x00, 0x1c, 0x20}}) {
            data.setValue(packet);
            // Calls the callback as an incoming notification would, and idle() lets each packet's
            // posted work finish before the next packet.
            gatt.getGattCallback().onCharacteristicChanged(service.bluetoothGatt, data);
            TestSupport.idle();
        }
        // The activity is built only after both packets, so the reader is already connected when
        // the page opens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about_us, 0);
        TestSupport.idle();
        assertEquals("App version: 3.0.3", ((TextView) main.findViewById(R.id.aboutAppVersion)).getText().toString());
        assertEquals("Connected BluCon: BLU00042", ((TextView) main.findViewById(R.id.aboutBluConName)).getText().toString());
        assertEquals("BluCon firmware: 1.2", ((TextView) main.findViewById(R.id.aboutBluConFwVersion)).getText().toString());
    }
}
