package com.fensatec;

import org.json.JSONObject;

/**
 * A plugin that also receives the analysis events FNAnalysis fans out.
 */
public interface IAnalysisProvider extends IFNPlugin {
    void onLogEvent(int eventId, JSONObject parameters);
    void onADVideoButtonShow(String placement);
    void onADVideoPlayStart(String adNetwork, String placement);
    void onADVideoPlayComplete(String adNetwork, String placement);
}
