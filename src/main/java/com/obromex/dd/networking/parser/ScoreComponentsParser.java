/*
 * Builds a DetailWrapper from the components.day_time block of a score response. ScoreValuesParser
 * scans its values list, and DayTimeRangeParser turns a chosen entry's day and time ranges into a
 * DetailRecord. An entry whose score is below one fills the first record, and one scoring exactly
 * one fills the second.
 */
package com.obromex.dd.networking.parser;

import com.obromex.dd.networking.JsonStringList;
import com.obromex.dd.networking.model.details.DetailRecord;
import com.obromex.dd.networking.model.details.DetailWrapper;
import com.obromex.dd.networking.model.details.DeviceDetails;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreComponentsParser {

    public static DetailWrapper parse(JSONObject o) {
        DetailWrapper wrapper = new DetailWrapper();
        // Both "components" and its "day_time" child are expected to be present objects.
        wrapper.setDetails(ScoreValuesParser.parse(o.optJSONObject("components").optJSONObject("day_time")));
        return wrapper;
    }

    static class ScoreValuesParser {

        public static DeviceDetails parse(JSONObject o) {
            DeviceDetails details = new DeviceDetails();
            JSONArray js = new JsonStringList(o.optJSONArray("values"));
            // a full score fills the second range, a lower score the first
            for (int i = 0; i < js.length(); i++) {
                double t = js.optJSONObject(i).optDouble("score");
                // Later matches overwrite earlier ones. For example, scores [0.5, 1.0, 0.8] set
                // second from index 1 and first from index 2. A score above 1, or a missing one
                // (NaN), sets neither.
                if (t == 1.0)
                    details.setSecond(DayTimeRangeParser.parse(js.optJSONObject(i)));
                if (t < 1.0)
                    details.setFirst(DayTimeRangeParser.parse(js.optJSONObject(i)));
            }
            return details;
        }

        static class DayTimeRangeParser {
            public static DetailRecord parse(JSONObject o) {
                DetailRecord record = new DetailRecord();
                // day.from and day.to become title and subtitle, time.from and time.to become
                // value and label; both objects are expected in each entry.
                JSONObject o1 = o.optJSONObject("day");
                record.setTitle(o1.optString("from"));
                record.setSubtitle(o1.optString("to"));
                JSONObject o2 = o.optJSONObject("time");
                record.setValue(o2.optString("from"));
                record.setLabel(o2.optString("to"));
                return record;
            }
        }
    }
}
