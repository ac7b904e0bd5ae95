/*
 * One parsed route, of which only the first leg is ever used. After parsing, postProcess must run
 * to give each step its number, last-step flag and containment polygon. After that,
 * findCurrentStep can match a device location to a step. Calling prepareToString supplies the
 * context and string resource that toString needs.
 */
package com.bellerio.notnav.directions;

import android.content.Context;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class Route {
    @Key("legs")
    public List<Leg> leg;

    @Key
    public ArrayList<String> warning;

    @Key
    public String summary;

    @Key
    public String copyrights;

    @Key
    public Bounds bounds;

    private Context mContext;

    private int mSummaryRid;

    /**
     * Must be called before toString, which reads both stored values.
     */
    public void prepareToString(Context context, int summaryRid) {
        this.mContext = context;
        this.mSummaryRid = summaryRid;
    }

    @Override
    public String toString() {
        Leg l = leg.get(0);
        // The format receives the summary, the leg's distance text and the step count minus one.
        // For example, a leg with 5 steps passes 4.
        return String.format(mContext.getResources().getString(mSummaryRid), summary, l.distance.text, l.step.size() - 1);
    }

    public String debug() {
        return leg != null ? "Legs: " + leg.size() + " " + leg.get(0).debug() : "null legs";
    }

    public ArrayList<String> stepsAsList() {
        Leg l = leg.get(0);
        ArrayList<String> rv = new ArrayList<String>();
        for (Step step : l.step) {
            rv.add(step.toString());
        }
        return rv;
    }

    /**
     * Numbers the steps 0 to n-1 and flags only the final one as last. Each step's polygon is
     * built here, so this must precede findCurrentStep.
     */
    public void postProcess() {
        Leg l = leg.get(0);
        int nSteps = l.step.size();
        int i = 0;
        for (Step step : l.step) {
            step.postProcess(i == nSteps - 1);
            step.stepNumber = i++;
        }
    }

    public Step findCurrentStep(android.location.Location loc, int s1) {
        Leg l = leg.get(0);
        List<Step> steps = l.step;
        // The search starts at index s1, so earlier steps are skipped. The first later step whose
        // polygon contains loc is returned, or null if none does.
        List<Step> partialSteps = steps.subList(s1, steps.size());
        for (Step s : partialSteps) {
            if (s.isInNextPoly(loc)) return s;
        }

        return null;
    }
}
