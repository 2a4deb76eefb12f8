/*
 * Tests the two helper stores on a host from StartApp.prepareHost(false). FileObjectStore writes
 * objects to app files and reads back only objects it framed itself and only as the requested
 * type. Otherwise it answers null. PreferenceStore keeps one serialized StateRequest per JobType
 * under the shared "stateContext" key.
 */
package com.amazon.katoch.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.katoch.KatochApplication;
import com.amazon.katoch.example.StartApp;
import com.amazon.katoch.states.JobType;
import com.amazon.katoch.states.StateHandler.StateRequest;
import com.google.gson.Gson;
import com.google.inject.Injector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    @Test
    public void fileObjectStoreReadsOnlyFramedObjectsOfTheAskedTypeFromFilesThatExist() throws Exception {
        KatochApplication app = (KatochApplication) StartApp.prepareHost(false);
        FileObjectStore store = app.getInjector().getInstance(FileObjectStore.class);

        assertTrue(store.saveObject("items", new String[] {"a", "b"}));
        assertArrayEquals(new String[] {"a", "b"}, store.loadObject("items", String[].class));
        // A second save under the same name replaces the first, so only {"c"} is read back.
        assertTrue(store.saveObject("items", new String[] {"c"}));
        assertArrayEquals(new String[] {"c"}, store.loadObject("items", String[].class));
        // A name that was never saved loads as null.
        assertNull(store.loadObject("other", String[].class));

        // After a delete, loading the same name gives null just like a name never saved.
        assertTrue(store.deleteFile("items"));
        assertNull(store.loadObject("items", String[].class));

        // Written with a plain ObjectOutputStream, this file lacks the store's framing: loadObject
        // rejects it even though its second object is a String[].
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("unframed", Context.MODE_PRIVATE))) {
            out.writeObject("no header");
            out.writeObject(new String[] {"a"});
        }
        assertNull(store.loadObject("unframed", String[].class));

        // An Integer saved and then asked for as a String gives null, not the wrong type.
        assertTrue(store.saveObject("integer", 5));
        assertNull(store.loadObject("integer", String.class));
    }

    @Test
    public void preferenceStoreKeepsOneStatePerJobAndDropsTheMapWithTheLast() {
        Injector injector = ((KatochApplication) StartApp.prepareHost(false)).getInjector();
        PreferenceStore store = injector.getInstance(PreferenceStore.class);
        Gson gson = new Gson();

        // Two puts for PROVISION keep only the later, so the count is 2 (PROVISION and DEBUG) and
        // PROVISION's state code is 3, not 2.
        store.putState(gson.toJson(new StateRequest(2, JobType.PROVISION)), JobType.PROVISION);
        store.putState(gson.toJson(new StateRequest(11, JobType.DEBUG)), JobType.DEBUG);
        store.putState(gson.toJson(new StateRequest(3, JobType.PROVISION)), JobType.PROVISION);
        assertEquals(2, store.getStateCount());
        assertEquals(3, store.getStateBundle(JobType.PROVISION).getStateCode());
        assertEquals(JobType.DEBUG, store.getStateBundle(JobType.DEBUG).getScope());

        // The shared "stateContext" key stays while any job still has a state and goes once the
        // last one is cleared.
        store.clearState(JobType.PROVISION);
        assertNull(store.getStateBundle(JobType.PROVISION));
        assertTrue(store.hasKey("stateContext"));
        store.clearState(JobType.DEBUG);
        assertFalse(store.hasKey("stateContext"));
        assertEquals(0, store.getStateCount());
    }
}
