/*
 * Starts a broker from MqttAirConnectionTest, a UnitStandIn that publishes over MQTT, and the
 * bound services under Robolectric, then checks that status frames reach the AirStatus given to
 * UnitAirClient. The static helpers idleUntil, bindable and openLogin are also used by
 * UnitAirServerTest. Both services are registered through bindable before openLogin, because the
 * login screen binds them while it starts up.
 */
package app.landenor.AirSystem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import app.landenor.landenor_denki_air_con.Core2019AccessLoginFirstState;
import app.landenor.libs.AirStatus;
import app.landenor.libs.MqttAirConnectionTest;
import app.landenor.standin.UnitStandIn;
import io.moquette.broker.Server;

/** The MQTT status listener that the login screen binds: each status frame of the selected unit updates it. */
@RunWith(RobolectricTestRunner.class)
public class MQTTserviceTest {

    /**
     * Polls for at most 8 seconds, running the main looper and then sleeping 20 ms each round so
     * background threads can move on; on timeout it just returns, so callers assert the value
     * afterwards.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The service the system creates when the app binds to it (Robolectric only hands out its binder). */
    static <T extends android.app.Service> ServiceController<T> bindable(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(type);
        // Robolectric answers a bind to this Intent with the given binder, so the app gets this
        // controller's instance; onBind(null) runs on that instance before create() is called.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), controller.get().onBind(null));
        return controller;
    }

    /** The login screen as MainActivity opens it. */
    static Core2019AccessLoginFirstState openLogin() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(Core2019AccessLoginFirstState.class,
                new Intent(app, Core2019AccessLoginFirstState.class)).setup().get();
    }

    @Test
    public void eachStatusFromTheBrokerUpdatesTheSelectedUnit() throws Exception {
        Server broker = MqttAirConnectionTest.startBroker();
        UnitStandIn unit = new UnitStandIn("SN0050", "Lobby", "0000", 9);
        unit.startMqtt();
        bindable(UnitAirClient.class).create();
        ServiceController<MQTTservice> mqtt = bindable(MQTTservice.class);
        openLogin();
        // Binding is done during the screen's setup: the static field holds the same instance the
        // controller built.
        assertEquals(mqtt.get(), Core2019AccessLoginFirstState.mqttService);
        // onCreate runs only now, after the screen has bound the service.
        mqtt.create();
        final AirStatus air = new AirStatus();
        air.identity.serial = "SN0050";
        try {
            // Selects the AirStatus whose serial matches the unit, so frames from SN0050 are
            // applied to it.
            UnitAirClient.setAirInfo(air);
            idleUntil(() -> air.energyB.getSlot2() == 50);
            assertEquals(50, air.energyB.getSlot2());
            // Changing register 0x1002 on the unit must show up as slot 2 of energyB, which checks
            // the register-to-field mapping from end to end.
            unit.setRegister(0x1002, 60);
            idleUntil(() -> air.energyB.getSlot2() == 60);
            assertEquals(60, air.energyB.getSlot2());
        } finally {
            mqtt.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            // Clears the static selection so later tests in the same JVM do not update this
            // AirStatus.
            UnitAirClient.setAirInfo(null);
            unit.close();
            broker.stopServer();
        }
    }
}
