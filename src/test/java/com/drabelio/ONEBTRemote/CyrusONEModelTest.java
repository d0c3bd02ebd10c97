/*
 * Feeds raw reply frames to a CyrusONEModel and checks the input, serial number and software
 * version it reads from them.
 */
package com.drabelio.ONEBTRemote;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The rules CyrusONEModel reads replies by.
 */
@RunWith(RobolectricTestRunner.class)
public class CyrusONEModelTest {

    private CyrusONEModel model;

    @Before
    public void newModel() {
        // The model broadcasts through the manager the control screen makes.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // A new model per test, so replies in one test cannot shape the next.
        model = new CyrusONEModel();
    }

    @Test
    public void inputDigitsAreReadInTheSetOfTheDacReply() {
        model.processPeripheralData("@+I16%".getBytes());
        assertEquals(CyrusONEModel.oneInputs.AV, model.getInput());

        // After this reply the same input reply reads as a different input, so what the model has
        // already seen decides the result.
        model.processPeripheralData("@+D11%".getBytes());
        model.processPeripheralData("@+I16%".getBytes());
        assertEquals(CyrusONEModel.oneInputs.AUX6_1D, model.getInput());
    }

    @Test
    public void serialAndSoftwareReplies() {
        model.processPeripheralData("@+S0%".getBytes());
        // The first serial reply must give the model's error text, the second a real serial
        // number.
        assertEquals("Error!", model.getSerialNumber());
        model.processPeripheralData("@+S5AB123%".getBytes());
        assertEquals("AB123", model.getSerialNumber());

        model.processPeripheralData("@+T212%".getBytes());
        assertEquals("1.2", model.getSoftwareVersion());
    }
}
