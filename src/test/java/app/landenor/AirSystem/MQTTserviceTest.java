package app.landenor.AirSystem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;


import app.landenor.libs.AirStatus;
import app.landenor.libs.MqttAirConnectionTest;
import app.landenor.standin.UnitStandIn;
import io.moquette.broker.Server;

/** The MQTT status listener: each status frame of the selected unit updates it. */
@RunWith(RobolectricTestRunner.class)
public class MQTTserviceTest {

    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void eachStatusFromTheBrokerUpdatesTheSelectedUnit() throws Exception {
        Server broker = MqttAirConnectionTest.startBroker();
        UnitStandIn unit = new UnitStandIn("SN0050", "Lobby", "0000", 9);
        unit.startMqtt();
        final AirStatus air = new AirStatus();
        air.identity.serial = "SN0050";
        UnitAirClient.setAirInfo(air);
        ServiceController<MQTTservice> controller = Robolectric.buildService(MQTTservice.class).create().startCommand(0, 1);
        try {
            idleUntil(() -> air.energyB.getSlot2() == 50);
            assertEquals(50, air.energyB.getSlot2());
            unit.setRegister(0x1002, 60);
            idleUntil(() -> air.energyB.getSlot2() == 60);
            assertEquals(60, air.energyB.getSlot2());
        } finally {
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            UnitAirClient.setAirInfo(null);
            unit.close();
            broker.stopServer();
        }
    }
}
