/*
 * Reads a phase's display and flow settings from an optional primitive and keeps defaults for any
 * missing key: visible is true, ETA clearing and the picker flag are false, and metadata is an
 * empty vector. A null source keeps every default, and the getters return the stored values.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GPhaseConfig;

class PhaseConfig implements GPhaseConfig {

    public PhaseConfig(GPrimitive source) {
        if (null != source) {
            // Each boolean key is read only when it is present, so an absent key keeps the field
            // initializer's default.
            if (source.hasKey(StaticStrings.str("visible"))) {
                _visible = source.getBool(StaticStrings.str("visible"));
            }
            if (source.hasKey(StaticStrings.str("clear_eta"))) {
                _clearEta = source.getBool(StaticStrings.str("clear_eta"));
            }
            if (source.hasKey(StaticStrings.str("picker_enabled"))) {
                _enabledInFlow = source.getBool(StaticStrings.str("picker_enabled"));
            }
            // Unlike the booleans, metadata is fetched without a hasKey check, and only a non-null
            // value replaces the empty default vector.
            GPrimitive metadata = source.get(StaticStrings.str("metadata"));
            if (null != metadata) {
                _metadata = metadata.getArray();
            }
        }
    }

    public boolean isVisible() {
        return _visible;
    }

    public boolean shouldClearEta() {
        return _clearEta;
    }

    public boolean enabledInFlow() {
        return _enabledInFlow;
    }

    public GArray<GPrimitive> getMetadata() {
        return _metadata;
    }

    private boolean _visible = true;
    private boolean _clearEta = false;
    private boolean _enabledInFlow = false;
    private GArray<GPrimitive> _metadata = new GVector<GPrimitive>();
}
