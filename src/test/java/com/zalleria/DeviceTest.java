package com.zalleria;

import org.junit.After;
import org.junit.Before;

import standins.StandIns;

/** A test on the device: the stand-in servers run, install permissions are granted and the app's bound services answer. */
public abstract class DeviceTest {

    protected StandIns standIns;

    @Before
    public void startDevice() throws Exception {
        standIns = StandIns.startAll();
        Device.grantInstallPermissions();
        Device.provideBoundServices();
    }

    @After
    public void stopServers() {
        standIns.stop();
    }
}
