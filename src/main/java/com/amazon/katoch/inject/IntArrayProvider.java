/*
 * Supplies int[] dependencies from the field-injected DrmStateManager's scheme IDs. The get method
 * delegates to fetchValues, so the provider must be built by the injector.
 */
package com.amazon.katoch.inject;

import com.google.inject.Inject;
import com.google.inject.Provider;

import com.amazon.katoch.helper.DrmStateManager;

/**
 * Each int[] injection calls DrmStateManager.getSchemeIds() again.
 */
class IntArrayProvider implements Provider<int[]> {

    @Inject
    private DrmStateManager drmStateManager;

    @Override
    public int[] get() {
        return fetchValues();
    }

    public int[] fetchValues() {
        return drmStateManager.getSchemeIds();
    }
}
