/*
 * Decides whether moving from a current version to a target version crosses a gate, using ordered
 * version ranges read from a per-asset JSON file. isGated reads the file into a string and parses
 * it with the injected Gson. It skips past the range holding the current version, then checks only
 * the later ranges against the target. A read failure is only logged; the empty string then parses
 * to null ranges, and the result is false.
 */
package com.amazon.katoch.gating;

import android.content.Context;

import com.amazon.katoch.KatochLog;
import com.amazon.katoch.provisioning.GateRange;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;

@Singleton
public class GatingChecker {

    private final Gson gson;

    @Inject
    public GatingChecker(Gson gson) {
        this.gson = gson;
    }


    /**
     * Both versions are first rounded down to a multiple of 100, e.g. 1299 becomes 1200, so
     * versions within one hundred compare equal. Returns false when no ranges parse or when no
     * later range decides the result.
     */
    public boolean isGated(Context context, String assetFile, int currentVersion, int targetVersion) {
        // round down both to 100s to normalize them
        targetVersion = targetVersion - (targetVersion % 100);
        currentVersion = currentVersion - (currentVersion % 100);
        String gateInfo;
        StringBuilder sb = new StringBuilder(128);
        BufferedReader br = null;
        try {

            br = new BufferedReader(new InputStreamReader(context.getAssets().open(assetFile + "_gatinginfo.json"), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            KatochLog.error("2", "2.1 " + e.toString() + " for dt "  + assetFile);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    KatochLog.error("2", "2.2 " + e);
                }
            }
        }

        gateInfo = sb.toString();
        Type listType = new TypeToken<List<GateRange>>() {
        }.getType();

        List<GateRange> ranges = gson.fromJson(gateInfo, listType);

        if (ranges != null) {
            Iterator<GateRange> iterator = ranges.iterator();
            // skip ahead past the range that holds the current version
            while (iterator.hasNext()) {
                GateRange curRange = iterator.next();
                // If no range holds the current version, this loop drains the iterator and the
                // second loop never runs, so the result is false.
                if (curRange.getStartVersion() <= currentVersion && curRange.getEndVersion() >= currentVersion) {
                    break;
                }
            }

            // only the remaining ranges are checked against the target version
            while (iterator.hasNext()) {
                GateRange gr = iterator.next();
                // A later range that contains the target decides the result by its own gate flag,
                // whether gated or open.
                if (gr.getStartVersion() <= targetVersion && gr.getEndVersion() >= targetVersion) {
                    return gr.isGate();
                } else  if (gr.getEndVersion() <= targetVersion && gr.isGate()) {
                    return true;
                }
            }
        }
        return false;

    }
}
