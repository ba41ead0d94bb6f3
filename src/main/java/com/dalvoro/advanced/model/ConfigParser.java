/*
 * Turns a JSON config string into an AppConfig, copying the top-level flags and strings and
 * turning each element of the "data" array into a PromoItem. Any JSONException or
 * NullPointerException during parsing makes it return null, so callers must handle a null result.
 */
package com.dalvoro.advanced.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser {
    public static AppConfig parseConfig(String jsonData) {
        try {
            JSONObject obj = new JSONObject(jsonData);
            AppConfig conf = new AppConfig();
            // Each getBoolean or getString throws JSONException when its key is missing, so every
            // key read here is required; note the keys "package" and "inads" differ from the
            // setter names.
            conf.setAds(obj.getBoolean("ads"));
            conf.setEmu(obj.getBoolean("emu"));
            conf.setUpdate(obj.getBoolean("update"));
            conf.setPackageName(obj.getString("package"));
            conf.setUrl(obj.getString("url"));
            conf.setVersion(obj.getString("version"));
            conf.setInAds(obj.getBoolean("inads"));

            JSONArray data = obj.getJSONArray("data");
            if (data == null) {
                return conf;
            }
            ArrayList<PromoItem> items = new ArrayList<PromoItem>();
            // Builds promos in array order; an empty array gives an empty, non-null list.
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                PromoItem promo = new PromoItem();
                promo.setId(item.getInt("id"));
                promo.setTitle(item.getString("title"));
                promo.setPackageName(item.getString("package"));
                promo.setDescription(item.getString("desc"));
                promo.setImage(item.getString("image"));
                promo.setIcon(item.getString("icon"));
                items.add(promo);
            }
            conf.setPromos(items);
            return conf;
        } catch (JSONException e) {
        }catch (NullPointerException ex){

        }
        // Reached only after one of the catches, and any partly built config is dropped.
        return null;
    }
}
